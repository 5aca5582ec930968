package kd.sihc.soefam.business.application.external.constants;

/**
 * 通用表单id
 */
public interface HrCommonPageConstants {

    /**
     * 干部类别
     */
    String PAGE_HBSS_CADRECATEGORY = "hbss_cadrecategory";

    /**
     * 行政组织hr
     */
    String PAGE_HAOS_ADMINORGHR = "haos_adminorghrf7";


    /**
     * 职等hr
     */
    String PAGE_HBJM_JOBGRADEHR = "hbjm_jobgradehr";

    /**
     * 职务级别hr
     */
    String PAGE_HBJM_JOBLEVELHR = "hbjm_joblevelhr";

    /**
     * 标准职位
     */
    String PAGE_HBPM_STPOSITION = "hbpm_stposition";

    /**
     * 职位hr
     */
    String PAGE_HBPM_POSITIONHR = "hbpm_positionhrf7";

    /**
     * 职务hr
     */
    String PAGE_HBJM_JOBHR = "hbjm_jobhr";
}
