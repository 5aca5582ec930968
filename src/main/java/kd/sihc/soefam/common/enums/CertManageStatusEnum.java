/*
 * Pairs each manage status with the single letter stored in the field; getKey returns that letter.
 */
package kd.sihc.soefam.common.enums;

/**
 * Manage status of a certificate (managestatus).
 */
public enum CertManageStatusEnum {
    STATUS_SAVE("A"),
    STATUS_TOLENTOUT("B"),
    STATUS_TORETURN("C");

    /**
     * The stored letter, fixed per constant.
     */
    private final String key;

    CertManageStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
