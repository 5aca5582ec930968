/*
 * Reads soefam_concerttype records, either every enabled one or a single one by id. Each call
 * builds its own HRBaseServiceHelper and nothing is cached.
 */
package kd.sihc.soefam.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BaseDataQueryService {
    private static final Log LOG = LogFactory.getLog(BaseDataQueryService.class);

    public DynamicObject[] getAllConCertType(){
        //查询全部-启用的
        QFilter qFilter = new QFilter("enable", QCP.equals, "1");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soefam_concerttype");
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject getConCertTypeById(Long id){
        //按id查询
        QFilter qFilter = new QFilter("id", QCP.equals, id);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soefam_concerttype");
        // Returns one object for the id filter; the caller gets no list even if the filter matched
        // more.
        return serviceHelper.loadDynamicObject(new QFilter[]{qFilter});
    }
}
