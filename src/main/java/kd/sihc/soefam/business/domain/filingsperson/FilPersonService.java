/*
 * Saves, updates or deletes filing persons in batches through one static helper for the entity,
 * which all instances share.
 */
package kd.sihc.soefam.business.domain.filingsperson;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 备案人员Service: writes filing-person records (soefam_filingperbase).
 */
public class FilPersonService {
    /**
     * Shared by every instance, since it is static.
     */
    private static final HRBaseServiceHelper FILINGPERBASEHELPER = new HRBaseServiceHelper("soefam_filingperbase");

    /**
     * 保存备案人员，新建或已存在的记录
     */
    public void savePersonInfo(DynamicObject[] filPersons) {
        FILINGPERBASEHELPER.save(filPersons);
    }

    /**
     * 更新备案人员
     */
    public void updatePersonInfos(DynamicObject[] filPersons) {
        // Takes the whole array in a single call to the helper.
        FILINGPERBASEHELPER.update(filPersons);
    }

    /**
     * 按主键删除备案人员
     */
    public void delPersonInfos(Object[] pkIds) {
        // The array holds primary keys, not records.
        FILINGPERBASEHELPER.delete(pkIds);
    }
}
