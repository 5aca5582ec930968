package kd.sihc.soefam.business.domain.license;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.license.PersonLicenseServer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 人员许可校验Service: asks the person-licence server whether the listed persons are licensed for
 * the entity, and tells the user through the view when it refuses.
 */
public class LicenseService {
    private static final Log LOG = LogFactory.getLog(LicenseService.class);

    /**
     * 校验人员许可
     *
     * @param view            表单视图
     * @param globalPersonIds 人员id
     * @param entityNumber    实体编码
     * @param opName          操作名称
     * @return 许可校验是否通过
     */
    public boolean isValidateSecurity(IFormView view, List<Long> globalPersonIds, String entityNumber, String opName) {
        boolean licensed = PersonLicenseServer.checkPersons("soefam", entityNumber, globalPersonIds);
        LOG.info("LicenseService.isValidateSecurity entityNumber:{}, globalPersonIds:{}, licensed:{}",
                entityNumber, globalPersonIds, licensed);
        if (!licensed) {
            view.showErrorNotification(ResManager.loadKDString("人员许可校验未通过，无法%s。",
                    "LicenseService_0", "sihc-soefam-business", opName));
        }
        return licensed;
    }
}
