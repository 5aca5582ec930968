/*
 * Pairs each process status with the single letter stored in the field; getKey returns that
 * letter.
 */
package kd.sihc.soefam.common.enums;

/**
 * Process status of a foreign-affairs application (processstatus).
 */
public enum ForAffProcessStatusEnum {
    STATUS_WAITSUB("A"),
    STATUS_INPRO("C"),
    STATUS_COMP("D"),
    STATUS_TERM("E");

    /**
     * The stored letter, fixed per constant.
     */
    private final String key;

    ForAffProcessStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
