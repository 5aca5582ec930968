/*
 * Checks whether any of the given employees already appears on another in-progress outbound
 * application of the given form type, and builds a localized rejection message if so.
 * FaApplyQueryService returns the conflicting bills. The person entries on each bill are scanned
 * to collect the names of the requested employees, and the number of every returned bill is
 * collected. As a side effect, the matched ids are removed from the caller's list.
 */
package kd.sihc.soefam.business.application.service.faapply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.common.constants.CommonOperationKeyConstants;
import kd.sihc.soefam.common.constants.certificate.CertificateConstants;
import kd.sihc.soefam.common.constants.ocr.OcrParamConstants;

public class FaapplyApplicationService implements OcrParamConstants, CommonOperationKeyConstants, CertificateConstants {

    private static final Log LOG = LogFactory.getLog(FaapplyApplicationService.class);
    private static final HRBaseServiceHelper CREDENTIALSTYPESERVICEHELPER = new HRBaseServiceHelper("hbss_credentialstype");


    /**
     * Returns null when the query finds no bill. Otherwise it returns the message, and the
     * caller's employeeIds list has been changed.
     */
    public String isExistOnBusAbrApplicant(List<Long> employeeIds, String applyFormType, Long currentBillId) {

        FaApplyQueryService faApplyQueryService = new FaApplyQueryService();
        DynamicObject[] existBills = faApplyQueryService.getExistOnBusAbrApplicant(employeeIds,applyFormType,currentBillId);
        if (existBills.length == 0) {
            return null;
        }
        StringBuilder nameStr = new StringBuilder();
        StringBuilder numberStr = new StringBuilder();
        List<Long> inProgressEmployeeIds = new ArrayList<>(existBills.length);
        for (DynamicObject existBill : existBills) {
            DynamicObjectCollection visPersonEntity = existBill.getDynamicObjectCollection("vispersonentity");
            for (DynamicObject visPerson : visPersonEntity) {

                // Entries without a visemployee give a null id and are skipped. Only ids in
                // employeeIds are collected, because a returned bill can also list other people.
                Long empId = (visPerson.get("visemployee") != null) ? visPerson.getDynamicObject("visemployee").getLong("id") : null;
                if(empId != null && employeeIds.contains(empId)) {
                    nameStr.append(visPerson.getDynamicObject("visemployee").getString("name"));
                    // Each name and bill number is followed by the separator "、", and the
                    // substrings below drop the last one. For example, "A、B、" becomes "A、B".
                    nameStr.append("、");
                    inProgressEmployeeIds.add(empId);
                }
            }
            // A bill number is appended once per bill, however many matching employees that bill
            // holds.
            numberStr.append(existBill.getString("billno"));
            numberStr.append("、");
        }

        // After this call the caller's list keeps only the employees without a conflicting bill.
        employeeIds.removeAll(inProgressEmployeeIds);
        return ResManager.loadKDString("%1$s当前已有进行中的因公出国（境）申请单“%2$s”，不能再次发起申请。", "FaapplyApplicationService_0", "sihc-soefam-business",
                nameStr.substring(0, nameStr.length()-1), numberStr.substring(0, numberStr.length()-1));

    }
}
