package kd.sihc.soefam.common.utils;

/**
 * 基础配置工具: reads the module's switches from the system properties.
 */
public class BaseDataConfigUtil {

    /**
     * 是否启用HR共享服务中心，读取系统参数 soefam.hrssc.open，默认不启用
     */
    public static boolean getOpenHrSsc() {
        return Boolean.parseBoolean(System.getProperty("soefam.hrssc.open", "false").trim());
    }
}
