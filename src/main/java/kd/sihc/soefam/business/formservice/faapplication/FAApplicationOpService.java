/*
 * Static handlers run at the start of an operation transaction (save, submit, unsubmit, audit,
 * terminate) and change the bill entities in place before they are stored. There are two parallel
 * sets. The plain handlers work on the header company, adminorg, position and job fields and on a
 * single header filpermanage certificate. The OnBus handlers work on the rows of vispersonentity
 * and on each row's visfilpermanage certificate. Submit points references at current-dated or
 * source-version records, unsubmit points them back at boid values, and audit and terminate set
 * the final process status. All handlers share the two static service instances.
 */
package kd.sihc.soefam.business.formservice.faapplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.application.service.certificate.CertificateApplicationService;
import kd.sihc.soefam.business.domain.certificate.CertificateDomainService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.queryservice.NotGACApplyDomainService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.enums.ForAffProcessStatusEnum;

/**
 * 因公事项申请：保存、提交、撤销、审核、终结的操作处理
 */
public class FAApplicationOpService {

    /**
     * Fetched once when the class loads and shared by every handler. It creates lend-out
     * registrations and refreshes certificate management status.
     */
    private static final CertificateApplicationService CERTIFICATE_APPLICATION_SERVICE
            = ServiceFactory.getService(CertificateApplicationService.class);

    /**
     * Deletes a bill's lend-out registrations when no filing person is left on it.
     */
    private static final CertificateDomainService CERTIFICATE_DOMAIN_SERVICE
            = ServiceFactory.getService(CertificateDomainService.class);

    /**
     * Used only by submitSetEntity, to load the stored copy of a bill.
     */
    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE
            = ServiceFactory.getService(FaApplyQueryService.class);

    /**
     * Assumes at least one entity, since the status gate reads dataEntities[0]. A batch is handled
     * or skipped as a whole according to its first bill: only billstatus "A" or "G" goes on.
     */
    public static void saveBeginOpHandle(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        String billStatus = dataEntities[0].getString("billstatus");
        if (!"A".equals(billStatus)
                && !"G".equals(billStatus)) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            //处理流程处理状态
            String processStatus = dataEntity.getString("processstatus");
            // An in-process status is left alone, so saving during processing does not reset it.
            // Any other status, including null, becomes waiting-for-submit.
            if (!ForAffProcessStatusEnum.STATUS_INPRO.getKey().equals(processStatus)) {
                dataEntity.set("processstatus", ForAffProcessStatusEnum.STATUS_WAITSUB.getKey());
            }
        }
        //生成证件借出登记
        DynamicObject filPerManage = dataEntities[0].getDynamicObject("filpermanage");
        // The lend-out registration is made only for the first bill, and only when it has a
        // filpermanage certificate; without one, the bill's earlier registrations are deleted.
        if (filPerManage != null) {
            DynamicObjectCollection concertTypes = dataEntities[0].getDynamicObjectCollection("concerttype");
            // Each concerttype row holds its selected base data in fbasedataid. For example, two
            // selected types give a two-element array.
            List<DynamicObject> concertTypeList = concertTypes.stream().map(concertType -> concertType.getDynamicObject("fbasedataid")).collect(Collectors.toList());
            CERTIFICATE_APPLICATION_SERVICE.generateToLentOutReg(dataEntities[0], concertTypeList.toArray(new DynamicObject[0]), new DynamicObject[]{filPerManage});
        } else {
            CERTIFICATE_DOMAIN_SERVICE.delToLentOutReg(dataEntities[0].getLong("id"));
        }
    }

    /**
     * 提交时，若已存单据的签证流程分录行数与当前单据不同，则用已存单据的分录覆盖当前分录
     *
     * @param args 事件
     */
    public static void submitSetEntity(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // An empty batch is a no-op.
        if (dataEntities.length > 0) {
            // Returns null when no stored bill matches the id. In that case the current rows are
            // kept.
            DynamicObject storedBill = FA_APPLY_QUERY_SERVICE.getFaBillById(dataEntities[0].getLong("id"));
            if (storedBill != null) {
                DynamicObjectCollection visaProcessRows = dataEntities[0].getDynamicObjectCollection("visaprocessentity");
                DynamicObjectCollection storedVisaProcessRows = storedBill.getDynamicObjectCollection("visaprocessentity");
                // For example, 3 stored rows and 2 current rows means the current rows are
                // replaced by the 3 stored ones. A stored bill with 0 rows never overwrites. Equal
                // row counts keep the current rows even when their content differs.
                if (storedVisaProcessRows.size() != 0 && visaProcessRows.size() != storedVisaProcessRows.size()) {
                    visaProcessRows.clear();
                    // Reads the same stored collection again, which is equivalent to
                    // storedVisaProcessRows.
                    visaProcessRows.addAll(storedBill.getDynamicObjectCollection("visaprocessentity"));
                }
            }
        }
    }


    /**
     * Works in two passes. The first gathers ids from all bills so each reference type needs one
     * batch query. The second swaps each reference for the record returned for today's date and
     * marks the bill as submitted.
     */
    public static void submitBeginOpHandle(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        //所属公司
        List<Long> companyIdList = new ArrayList<>(10);
        //行政组织
        List<Long> adminOrgIdList = new ArrayList<>(10);
        //任职岗位
        List<Long> positionIdList = new ArrayList<>(10);
        //任职职务
        List<Long> jobIdList = new ArrayList<>(10);
        for (DynamicObject dataEntity : dataEntities) {
            //收集【所属公司】、【行政组织】、【任职岗位】、【任职职务】的id，用于查询当前版本数据
            DynamicObject company = dataEntity.getDynamicObject("company");
            if (company != null) {
                companyIdList.add(company.getLong("id"));
            }
            DynamicObject adminOrg = dataEntity.getDynamicObject("adminorg");
            if (adminOrg != null) {
                adminOrgIdList.add(adminOrg.getLong("id"));
            }
            DynamicObject position = dataEntity.getDynamicObject("position");
            if (position != null) {
                positionIdList.add(position.getLong("id"));
            }
            DynamicObject job = dataEntity.getDynamicObject("job");
            if (job != null) {
                jobIdList.add(job.getLong("id"));
            }
        }
        //查询组织基本信息
        Map<Long, DynamicObject> companyInfo = HrmpExternalService.adminOrgInfoQuery(companyIdList, new Date());
        Map<Long, DynamicObject> adminOrgInfo = HrmpExternalService.adminOrgInfoQuery(adminOrgIdList, new Date());

        //查询岗位历史
        HrApiResponse<Map<String, Object>> positionInfo = HrmpExternalService.queryPositionHis(positionIdList, new Date());
        //查询职务历史
        List<DynamicObject> jobDos = HrmpExternalService.queryJobHisByBoIds(jobIdList, new Date());
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject company = dataEntity.getDynamicObject("company");
            if (company != null) {
                // If the query result has no entry for this id, get returns null and the field is
                // set to null.
                DynamicObject currentCompany = companyInfo.get(company.getLong("id"));
                dataEntity.set("company", currentCompany);
            }

            DynamicObject adminOrg = dataEntity.getDynamicObject("adminorg");
            if (adminOrg != null) {
                DynamicObject currentAdminOrg = adminOrgInfo.get(adminOrg.getLong("id"));
                dataEntity.set("adminorg", currentAdminOrg);
            }

            DynamicObject position = dataEntity.getDynamicObject("position");
            // Position is replaced only when the history call reports success. On failure or
            // missing data, the original reference stays.
            if (position != null && positionInfo.isSuccess()) {
                Map<String, Object> dataMap = positionInfo.getData();
                if (dataMap != null) {
                    // The bill's position id is compared with each history row's boid. If several
                    // rows match, the loop does not stop, so the last match wins.
                    List<DynamicObject> hisDataList = (List<DynamicObject>) dataMap.get("hisdata");
                    if (hisDataList != null) {
                        for (DynamicObject hisData : hisDataList) {
                            long boId = hisData.getLong("boid");
                            if (position.getLong("id") == boId) {
                                dataEntity.set("position", hisData);
                            }
                        }
                    }
                }
            }
            DynamicObject job = dataEntity.getDynamicObject("job");
            if (job != null) {
                // Same matching as position, but with no success check. jobDos is iterated
                // directly.
                for (DynamicObject hisData : jobDos) {
                    long boId = hisData.getLong("boid");
                    if (job.getLong("id") == boId) {
                        dataEntity.set("job", hisData);
                    }
                }
            }
            //处理流程处理状态
            dataEntity.set("processstatus", ForAffProcessStatusEnum.STATUS_INPRO.getKey());
            //处理流程提交时间
            dataEntity.set("submittime", new Date());

            //材料模板替换为来源版本
            DynamicObjectCollection faMaterialEntity = dataEntity.getDynamicObjectCollection("famaterialentity");
            for (DynamicObject dynamicObject : faMaterialEntity) {
                // The path reads sourcevid through the template reference. A value of 0 leaves the
                // template as it is. For example, a sourcevid of 1001 makes the row reference id
                // 1001.
                long sourceVid = dynamicObject.getLong("famaterialtpl.sourcevid");
                if (sourceVid != 0) {
                    dynamicObject.set("famaterialtpl", sourceVid);
                }
            }
        }

        //生成证件借出登记
        DynamicObject filPerManage = dataEntities[0].getDynamicObject("filpermanage");
        if (filPerManage != null) {
            DynamicObjectCollection concertTypes = dataEntities[0].getDynamicObjectCollection("concerttype");
            List<DynamicObject> concertTypeList = concertTypes.stream().map(concertType -> concertType.getDynamicObject("fbasedataid")).collect(Collectors.toList());
            CERTIFICATE_APPLICATION_SERVICE.generateToLentOutReg(dataEntities[0], concertTypeList.toArray(new DynamicObject[0]), new DynamicObject[]{filPerManage});
        } else {
            CERTIFICATE_DOMAIN_SERVICE.delToLentOutReg(dataEntities[0].getLong("id"));
        }
    }


    /**
     * Reverses submit. Each header reference becomes its boid, which is the value that
     * submitBeginOpHandle later matches against history rows. The status returns to
     * waiting-for-submit.
     */
    public static void unSubmitBeginOpHandle(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            //撤销时，记录赋值为Boid
            DynamicObject company = dataEntity.getDynamicObject("company");
            if (company != null) {
                dataEntity.set("company", company.getLong("boid"));
            }
            DynamicObject adminOrg = dataEntity.getDynamicObject("adminorg");
            if (adminOrg != null) {
                dataEntity.set("adminorg", adminOrg.getLong("boid"));
            }
            DynamicObject position = dataEntity.getDynamicObject("position");
            if (position != null) {
                dataEntity.set("position", position.getLong("boid"));
            }
            DynamicObject job = dataEntity.getDynamicObject("job");
            if (job != null) {
                dataEntity.set("job", job.getLong("boid"));
            }
            //处理流程处理状态
            dataEntity.set("processstatus", ForAffProcessStatusEnum.STATUS_WAITSUB.getKey());
        }
    }


    /**
     * Marks each bill complete and copies the header company, adminorg, position and job onto the
     * first vispersonentity row. get(0) requires that collection to have at least one row.
     */
    public static void auditBeginOpHandle(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            //处理流程处理状态
            dataEntity.set("processstatus", ForAffProcessStatusEnum.STATUS_COMP.getKey());
            //将人员分录首行的所属公司、行政组织、任职岗位、任职职务设置为单据中所提交的值
            DynamicObjectCollection visPersonEntity = dataEntity.getDynamicObjectCollection("vispersonentity");
            visPersonEntity.get(0).set("affcompany", dataEntity.getDynamicObject("company"));
            visPersonEntity.get(0).set("inorg", dataEntity.getDynamicObject("adminorg"));
            visPersonEntity.get(0).set("inposition", dataEntity.getDynamicObject("position"));
            visPersonEntity.get(0).set("injob", dataEntity.getDynamicObject("job"));
        }

        // Refreshing runs in a separate loop, so every bill in the batch is already marked
        // complete before any certificate status refresh starts.
        for (DynamicObject dataEntity : dataEntities) {
            //刷新证件管理状态
            CERTIFICATE_APPLICATION_SERVICE.initCertificateManageStatus("fa_apply", dataEntity);
        }
    }

    /**
     * Uses the same first-bill gate on "A" or "G" as saveBeginOpHandle. The registration is built
     * from the person rows' certificates rather than the header filpermanage.
     */
    public static void saveOnBusBeginOpHandle(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        String billStatus = dataEntities[0].getString("billstatus");
        if (!"A".equals(billStatus)
                && !"G".equals(billStatus)) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            //处理流程处理状态
            String processStatus = dataEntity.getString("processstatus");
            if (!ForAffProcessStatusEnum.STATUS_INPRO.getKey().equals(processStatus)) {
                dataEntity.set("processstatus", ForAffProcessStatusEnum.STATUS_WAITSUB.getKey());//选择待提交
            }
        }
        //生成证件借出登记
        saveToLentOutReg(dataEntities);
    }


    /**
     * Has no billstatus gate. Every bill is first marked in-process and timestamped, then its
     * references are rewritten.
     */
    public static void submitOnBusBeginOpHandle(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            //处理流程处理状态
            dataEntity.set("processstatus", ForAffProcessStatusEnum.STATUS_INPRO.getKey());
            //处理流程提交时间
            dataEntity.set("submittime", new Date());
        }
        for (DynamicObject dataEnt : dataEntities) {
            //材料模板替换为来源版本
            DynamicObjectCollection faMaterialEntity = dataEnt.getDynamicObjectCollection("famaterialentity");
            // Uses the same template swap as submitBeginOpHandle: a zero sourcevid keeps the
            // current template.
            for (DynamicObject dynamicObject : faMaterialEntity) {
                long sourceVid = dynamicObject.getLong("famaterialtpl.sourcevid");
                if (sourceVid != 0) {
                    dynamicObject.set("famaterialtpl", sourceVid);
                }
            }

            //人员分录中的组织、岗位、职务等引用替换为来源版本id
            DynamicObjectCollection dynObjColl = dataEnt.getDynamicObjectCollection("vispersonentity");
            // Each of the four row references moves to its source version id when it has a
            // non-zero one. References without one stay unchanged.
            for (DynamicObject dynObj : dynObjColl) {
                setFieldVidValue("affcompany", dynObj);
                setFieldVidValue("inorg", dynObj);
                setFieldVidValue("inposition", dynObj);
                setFieldVidValue("injob", dynObj);
            }
        }
        //生成证件借出登记
        saveToLentOutReg(dataEntities);
    }


    /**
     * Reverses submitOnBusBeginOpHandle row by row. Each non-null row reference becomes its boid,
     * and header fields are not touched.
     */
    public static void unSubmitOnBusBeginOpHandle(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection dynObjCollEntity = dataEntity.getDynamicObjectCollection("vispersonentity");
            for (DynamicObject dynEntity : dynObjCollEntity) {
                //撤销时，记录赋值为Boid
                DynamicObject company = dynEntity.getDynamicObject("affcompany");
                if (company != null) {
                    dynEntity.set("affcompany", company.getLong("boid"));
                }
                DynamicObject adminOrg = dynEntity.getDynamicObject("inorg");
                if (adminOrg != null) {
                    dynEntity.set("inorg", adminOrg.getLong("boid"));
                }
                DynamicObject position = dynEntity.getDynamicObject("inposition");
                if (position != null) {
                    dynEntity.set("inposition", position.getLong("boid"));
                }
                DynamicObject job = dynEntity.getDynamicObject("injob");
                if (job != null) {
                    dynEntity.set("injob", job.getLong("boid"));
                }
            }
            //处理流程处理状态
            dataEntity.set("processstatus", ForAffProcessStatusEnum.STATUS_WAITSUB.getKey());
        }
    }

    /**
     * Unlike auditBeginOpHandle, nothing is copied onto the person rows. Only the status and
     * certificate refresh run, in two loops so all statuses are set first.
     */
    public static void auditOnBusBeginOpHandle(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            //处理流程处理状态
            dataEntity.set("processstatus", ForAffProcessStatusEnum.STATUS_COMP.getKey());
        }
        for (DynamicObject dataEntity : dataEntities) {
            //刷新证件管理状态
            CERTIFICATE_APPLICATION_SERVICE.initCertificateManageStatus("fa_apply", dataEntity);
        }
    }

    /**
     * The caller must put a Base64-serialized entity in the option variable "terDataEntity". Its
     * reason id and instruction are copied onto every bill in the batch.
     */
    public static void terProcessBeginOpHandle(BeginOperationTransactionArgs args, OperateOption option) {
        String terDataEntityStr = option.getVariableValue("terDataEntity");
        DynamicObject terDataEntity = (DynamicObject) SerializationUtils.deSerializeFromBase64(terDataEntityStr);
        DynamicObject[] dataEntities = args.getDataEntities();
        String billStatus = dataEntities[0].getString("billstatus");
        for (DynamicObject dataEntity : dataEntities) {
            //终结原因
            dataEntity.set("terapplyreason", terDataEntity.getLong("terapplyreason.id"));
            // 终结说明
            dataEntity.set("terinstruction", terDataEntity.getString("terinstruction"));
            //操作人
            dataEntity.set("operator", UserServiceHelper.getCurrentUserId());
            //操作日期
            dataEntity.set("operationdate", new Date());
            //处理状态
            dataEntity.set("processstatus", ForAffProcessStatusEnum.STATUS_TERM.getKey());
            //单据状态
            dataEntity.set("billstatus", "F");
        }

        //终结操作
        NotGACApplyDomainService.HRBASESERVICEHELPER.update(dataEntities);
        if ("C".equals(billStatus)) {
            //终结后刷新证件管理状态
            CERTIFICATE_APPLICATION_SERVICE.initCertificateManageStatus("fa_over", dataEntities[0]);
        }
    }


    /**
     * 根据人员分录中的证件生成证件借出登记
     *
     * @param dataEntities 单据数据
     */
    private static void saveToLentOutReg(DynamicObject[] dataEntities) {
        // Collects the non-null visfilpermanage certificates from the first bill's person rows,
        // keeping duplicates. For example, 3 rows with one empty give 2 certificates. When every
        // row is empty, no registration is generated and the bill's earlier ones are deleted.
        DynamicObjectCollection dynObjColl = dataEntities[0].getDynamicObjectCollection("vispersonentity");
        List<DynamicObject> filPerManages = new ArrayList<>(dynObjColl.size());
        for (DynamicObject dyn : dynObjColl) {
            DynamicObject filPerManage = dyn.getDynamicObject("visfilpermanage");
            if (filPerManage != null) {
                filPerManages.add(filPerManage);
            }
        }
        if (filPerManages.size() > 0) {
            // Concert types come from the first bill's multi-select rows, as in the header-based
            // handlers.
            DynamicObjectCollection concertTypes = dataEntities[0].getDynamicObjectCollection("concerttype");
            List<DynamicObject> concertTypeList = concertTypes.stream().map(concertType -> concertType.getDynamicObject("fbasedataid")).collect(Collectors.toList());
            CERTIFICATE_APPLICATION_SERVICE.generateToLentOutReg(dataEntities[0], concertTypeList.toArray(new DynamicObject[0]), filPerManages.toArray(new DynamicObject[0]));
        } else {
            CERTIFICATE_DOMAIN_SERVICE.delToLentOutReg(dataEntities[0].getLong("id"));
        }
    }


    /**
     * 若引用字段有非零的来源版本id，则将字段值替换为该id
     *
     * @param fieldNum 属性变量名称
     * @param dynObj   人员分录数据
     */
    private static void setFieldVidValue(String fieldNum, DynamicObject dynObj) {
        // Rewrites the reference only when it exists, has a non-null sourcevid, and that value is
        // non-zero. The reference object is then replaced by the raw id, for example affcompany
        // with sourcevid 2002 becomes 2002.
        DynamicObject dynamicObject = dynObj.getDynamicObject(fieldNum);
        if (dynamicObject != null && dynamicObject.get("sourcevid") != null) {
            Long sourceVid = dynamicObject.getLong("sourcevid");
            if (sourceVid != 0) {
                dynObj.set(fieldNum, sourceVid);
            }
        }
    }
}
