package kd.sihc.soefam.common.enums;

/**
 * Filing status of a filing person (filingstatus).
 */
public enum FilingStatusEnum {
    UNREGISTERED("A"),
    RECORDED("B"),
    PEND_TERM_FILING("C");

    public final String code;

    FilingStatusEnum(String code) {
        this.code = code;
    }
}
