/*
 * Pairs each stock status with the single letter stored in the field; getKey returns that letter.
 */
package kd.sihc.soefam.common.enums;

/**
 * Stock status of a certificate (stockstatus).
 */
public enum CertStockStatusEnum {
    STATUS_NOTIN("A"),
    STATUS_IN("B"),
    STATUS_TOOUT("C"),
    STATUS_OUT("D");

    /**
     * The stored letter, fixed per constant.
     */
    private final String key;

    CertStockStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
