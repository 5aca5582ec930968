package kd.sihc.soefam.common.enums;

/**
 * Certificate reminder kinds, keyed by their reminder operation, with the label that prefixes the
 * certificate count on the reminder page.
 */
public enum MesReminderFlagNameEnum {
    INSTORE_REMIND("instoreremin", "待入库"),
    RECEIVE_REMIND("recremain", "待领用"),
    RETURN_REMIND("returnremain", "待归还"),
    REPLACE_REMIND("repremain", "待换发"),
    OUT_REMIND("outremain", "待出库");

    private final String key;
    private final String desc;

    MesReminderFlagNameEnum(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public static MesReminderFlagNameEnum valueByKey(String key) {
        for (MesReminderFlagNameEnum value : values()) {
            if (value.key.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
