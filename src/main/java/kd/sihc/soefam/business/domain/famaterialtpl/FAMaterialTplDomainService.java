/*
 * Returns the enabled, audited (status "C"), current-version templates of soefam_famaterialtpl
 * that the given organization may use under base data control. Results come newest modification
 * first, and only templates whose assapply text contains applyType are kept.
 */
package kd.sihc.soefam.business.domain.famaterialtpl;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FAMaterialTplDomainService {

    private  static  final HRBaseServiceHelper FAMATERIALTPLSERVICEHELPER =
            new  HRBaseServiceHelper("soefam_famaterialtpl");

    /**
     * 根据组织和业务类型获取定义的模板
     */
    public static List<DynamicObject> getFAMaterialTplByOrgAndType(final Long orgId, final String applyType) {
        //按最后修改时间倒序排序
        QFilter commonFilter =  new QFilter("iscurrentversion","=","1");
        commonFilter.and(new QFilter("datastatus","=","1"));
        commonFilter.and("status","=","C");
        commonFilter.and(new QFilter("enable","=","1"));
        // Restricts the query to templates the organization can use under the base data control
        // rules of soefam_famaterialtpl.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(
                "soefam_famaterialtpl", orgId);
        DynamicObject[] fAMaterialTpls =
                FAMATERIALTPLSERVICEHELPER.query("id,assapply,ismustupload,modifytime",
                        commonFilter.and(orgFilter).toArray(),"modifytime desc");
        // The match is a substring test on assapply, so one template can serve several apply
        // types. The stream filter keeps the query's modifytime-descending order.
        return Arrays.stream(fAMaterialTpls).filter(fAMaterialTpl ->
                fAMaterialTpl.getString("assapply").contains(applyType)).collect(Collectors.toList());
    }



}
