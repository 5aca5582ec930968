/*
 * Builds the show parameters for the dialogs and pick lists used in filing-person management, and
 * carries out the add operations behind them. Pick lists combine fixed status conditions with the
 * user's organization permissions and a data rule from HrmpExternalService, so only records the
 * user may see are offered. The add methods look up which selected ids already exist and save the
 * rest through the application service. They then tell the user the outcome and write an operation
 * log. getPartSuccessMsg and addPartSucLogInfo share one message template whose four placeholders
 * are filled in the same order. The entry-filling methods read company, department, position and
 * job either from a filing-person record's own fields or from its position relation, and fall back
 * to a separate cadre lookup for the category.
 */
package kd.sihc.soefam.business.formservice;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.infrastructure.client.IEmpCadreWrapperService;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.application.service.filingsperson.FilPersonApplicationService;
import kd.sihc.soefam.business.domain.filingspersonmg.FilPersonMgDomainService;
import kd.sihc.soefam.business.domain.license.LicenseService;
import kd.sihc.soefam.business.queryservice.FilPersonQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonConstants;
import kd.sihc.soefam.common.utils.PermissionUtils;

/**
 * Holds no per-instance state, only static service handles, and implements FilPersonConstants so
 * those constants are usable here without qualification.
 */
public class FilPersonListFormService implements FilPersonConstants {

    private static Log LOG = LogFactory.getLog(FilPersonListFormService.class);

    /**
     * Service handles are resolved once when the class loads and are shared by every call.
     */
    private static final FilPersonQueryService FIL_PERSON_QUERY_SERVICE = ServiceFactory.getService(FilPersonQueryService.class);
    private static final FilPersonApplicationService FIL_PERSON_APPLICATION_SERVICE = ServiceFactory.getService(FilPersonApplicationService.class);

    private static final LicenseService LICENSE_SERVICE = ServiceFactory.getService(LicenseService.class);
    private static final FilPersonMgDomainService PERSON_MG_DOMAIN_SERVICE = FilPersonMgDomainService.init();
    private static final FilPersonListFormService FIL_PERSON_LIST_FORM_SERVICE = ServiceFactory.getService(FilPersonListFormService.class);

    /**
     * Returns a modal descriptor for the form pageNum. It passes the selected ids under the custom
     * key id and the entity number under entityId, and closeCallBack fires when the form closes.
     */
    public FormShowParameter getFormShowParameter(String pageNum, CloseCallBack closeCallBack, List<Long> selectIds, String entityId) {
        // 显示参数对象
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(pageNum);
        showParameter.setCloseCallBack(closeCallBack);
        // 弹出页面
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 自定义参数，ID
        showParameter.setCustomParam("id", selectIds);
        showParameter.setCustomParam("entityId", entityId);

        return showParameter;
    }

    /**
     * Produces the same settings as getFormShowParameter: a modal form, selectIds under id and
     * entityId under entityId.
     */
    public FormShowParameter getModPersonFormShowParameter(String pageNum, CloseCallBack closeCallBack, List<Long> selectIds, String entityId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(pageNum);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 自定义参数,存放选中行的id
        showParameter.setCustomParam("id", selectIds);
        showParameter.setCustomParam("entityId", entityId);
        return showParameter;
    }

    /**
     * Opens the multi-select list of filing persons for the pending-exit list. The filter keeps
     * records not already pending, with effstatus 1 and filingstatus A or B. It also limits them
     * to organizations the user may access and to the data rule of soefam_filpermanage.
     */
    public ListShowParameter getListShowParameter(CloseCallBack closeCallBack) {
        // 显示参数对象
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("soefam_filpermanag_dis", true);
        listShowParameter.setCloseCallBack(closeCallBack);
        listShowParameter.setCaption(ResManager.loadKDString("备案人员", "FilPersonListFormService_2", "sihc-soefam-business"));
        // 剔除待退出名单管理中已存在的备案人员
        DynamicObject[] allPenFilPersonInfos = FIL_PERSON_QUERY_SERVICE.getAllPenFilPersonInfos();
        // Ids of records already in the pending-exit list become a not-in condition, so the same
        // person cannot be picked twice.
        List<Long> penFilPersonIds = Arrays.stream(allPenFilPersonInfos).map(penFil -> penFil.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "not in", penFilPersonIds);

        qFilter.and(new QFilter("effstatus", "=", "1"));
        List<String> filingStatusList = new ArrayList<>(10);
        filingStatusList.add("A");
        filingStatusList.add("B");
        qFilter.and(new QFilter("filingstatus", "in", filingStatusList));
        // A null organization filter adds no organization condition, so the list is then not
        // limited by organization.
        QFilter userOrgFilter = PermissionUtils.getUserHasPermOrgs("soefam_filpermanage", "org");
        if (null != userOrgFilter) {
            qFilter.and(userOrgFilter);
        }
        // 增加数据规则过滤
        QFilter dataRuleQFilter = HrmpExternalService.getDataRule("soefam_filpermanage");
        LOG.info("filperson.getListShowParameter.dataRuleQFilter:{}", dataRuleQFilter);
        qFilter.and(dataRuleQFilter);
        // All conditions above are joined with and, so a row must meet every one of them to
        // appear.
        listShowParameter.getListFilterParameter().setFilter(qFilter);
        return listShowParameter;
    }

    /**
     * 名单类型(调整)过滤员工信息界面
     */
    public ListShowParameter getModPerTypeListShowParameter(CloseCallBack closeCallBack,QFilter filter) {
        // 显示参数对象
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("soefam_filpermanag_dis", true);
        listShowParameter.setCloseCallBack(closeCallBack);
        // Conditions are added with and on the caller's own filter, and the return value is not
        // kept, so that same filter object is what ends up on the list. Any effstatus other than 0
        // passes.
        filter.and(new QFilter("effstatus", "!=", "0"));
        QFilter userOrgFilter = PermissionUtils.getUserHasPermOrgs("soefam_filpermanage", "org");
        if (null != userOrgFilter) {
            filter.and(userOrgFilter);
        }
        // 增加数据规则过滤
        QFilter dataRuleQFilter = HrmpExternalService.getDataRule("soefam_filpermanage");
        LOG.info("filperson.getListShowParameter.dataRuleQFilter:{}", dataRuleQFilter);
        filter.and(dataRuleQFilter);
        listShowParameter.getListFilterParameter().setFilter(filter);
        return listShowParameter;
    }

    /**
     * Like getModPerTypeListShowParameter, but it opens soefam_filpermanag_batch with the given
     * caption. It builds the organization condition itself as org in the list from
     * getUserOrgFilter, and adds none when that list is null.
     */
    public ListShowParameter getFilingListShowParameter(CloseCallBack closeCallBack, String caption, QFilter filter) {
        // 显示参数对象
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("soefam_filpermanag_batch", true);
        listShowParameter.setCloseCallBack(closeCallBack);
        listShowParameter.setCaption(caption);
        List<Long> userOrgFilter = getUserOrgFilter();
        if (null != userOrgFilter) {
            QFilter permFilter = new QFilter("org", "in", userOrgFilter);
            LOG.info("filperson.getListShowParameter.getHasPermOrgs:{}", userOrgFilter);
            filter.and(permFilter);
        }
        // 增加数据规则过滤
        QFilter dataRuleQFilter = HrmpExternalService.getDataRule("soefam_filpermanage");
        LOG.info("filperson.getListShowParameter.dataRuleQFilter:{}", dataRuleQFilter);
        filter.and(dataRuleQFilter);
        listShowParameter.getListFilterParameter().setFilter(filter);
        return listShowParameter;
    }

    /**
     * 获取用户有权限的组织
     *
     * @return 有权限的组织id集合，拥有全部组织权限时返回null
     *
     */
    public List<Long> getUserOrgFilter() {
        // Looks up the current request user's permitted organizations. Null is returned when the
        // user has permission for all organizations, and every caller in this class then adds no
        // organization condition.
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        if (!result.hasAllOrgPerm()) {
            return result.getHasPermOrgs();
        }
        return null;
    }

    /**
     * 员工选择F7
     *
     */
    public ListShowParameter getEmployeeF7ShowParam(CloseCallBack closeCallBack, IFormView view) {
        // 显示参数对象
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("hrpi_emptreef7querylist", true);
        // The list is created for hrpi_emptreef7querylist and its form id is then switched to
        // hrpi_employeorgquerlistf7, so the second form is the one that opens. The other options
        // set by createShowListForm stay as they are.
        listShowParameter.setFormId("hrpi_employeorgquerlistf7");
        // Only rows with isprimary 1 are offered, and the exclusion below is chained onto this
        // same filter.
        final QFilter primaryFilter = new QFilter("isprimary", "=", "1");
        // 1、 获取已经存在备案人员信息表中的人员id集合，需排除；
        DynamicObject[] filPersonInfo = FIL_PERSON_QUERY_SERVICE.getEmpFilPersonInfo();
        // Existing filing persons are matched by global person id, not employee id, so every
        // employee record of someone already filed is excluded.
        final List<Long> filedGlobalPersonIds = Arrays.stream(filPersonInfo).map(dy -> dy.getLong("globalperson.id")).collect(Collectors.toList());
        // 2、 员工选择的f7界面过滤，过滤存在的员工；
        if (!filedGlobalPersonIds.isEmpty()) {
            // The not-in condition is added only for a non-empty list.
            primaryFilter.and(new QFilter("globalperson", "not in", filedGlobalPersonIds));
        }
        // 3、 f7对象名称，编号属性名称，回调属性名称；
        listShowParameter.setCustomParam("nameKey", "name");
        listShowParameter.setCustomParam("numberKey", "empnumber");
        listShowParameter.setCustomParam("hrShowFormPropKey", "employee");
        listShowParameter.setCustomParam("custom_parent_f7_prop", "employee");
        listShowParameter.setCheckRightAppId(view.getFormShowParameter().getCheckRightAppId());
        // This filter is appended to the list's QFilters rather than set with setFilter, as the
        // other list methods do.
        listShowParameter.getListFilterParameter().getQFilters().add(primaryFilter);
        // 4、 设置回调对象；
        listShowParameter.setCloseCallBack(closeCallBack);
        return listShowParameter;
    }

    /**
     * 若删除行内全部数据给与提示
     */
    public boolean checkEntityRow(IFormView view, String entityNum) {
        // Returns true after showing a tip when the selected row count equals the entry's total
        // row count, which means the pending delete would empty the entry. The caller uses the
        // result to decide whether to stop. An entry with no rows and no selection also returns
        // true.
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity(entityNum);
        // 获取所有被选择到的分录行集合
        EntryGrid entryGrid = view.getControl(entityNum);
        // The same entityNum names both the model entry and its grid, so the grid control's key
        // must equal the entry key.
        int[] selectRows = entryGrid.getSelectRows();
        // 如果被删除的分录行等于分录总行数给出提示
        if (entryEntity.size() == selectRows.length) {
            view.showTipNotification(ResManager.loadKDString("请至少保留一行数据。", "FilPersonListFormService_0", "sihc-soefam-business"));
            return true;
        }
        return false;
    }

    /**
     * Prepares the bos_operationresult modal with the headline as title and the per-item failures
     * as errorMsg. The add methods here pass a list of strings as errorMsg.
     */
    public FormShowParameter generateBosOperationResultFormShowParam(Object titleMsg, Object errorMsg, boolean showTitle) {
        FormShowParameter bosOperationResultFormShowParam = new FormShowParameter();
        bosOperationResultFormShowParam.setFormId("bos_operationresult");
        bosOperationResultFormShowParam.setShowTitle(showTitle);
        bosOperationResultFormShowParam.setCustomParam("title", titleMsg);
        bosOperationResultFormShowParam.setCustomParam("errorMsg", errorMsg);
        bosOperationResultFormShowParam.getOpenStyle().setShowType(ShowType.Modal);
        return bosOperationResultFormShowParam;
    }

    public String getPartSuccessMsg(Integer totalCount, String operationName, Integer successCount) {
        // Fills the shared template with the total, the operation name, the successes and the
        // derived failures. For example, totalCount 5 and successCount 3 give 共5条单据，添加成功3条，失败2条。
        // Both Integers are unboxed for the subtraction, so neither may be null.
        return String.format(ResManager.loadKDString("共%1$s条单据，%2$s成功%3$s条，失败%4$s条。",
                "FilPersonListFormService_1", "sihc-soefam-business"),
                totalCount, operationName, successCount, totalCount - successCount);
    }

    /**
     * Returns the same template and resource key unformatted for the operation log, where
     * addPartSucLogInfo supplies the four values.
     */
    public MultiLangEnumBridge getPartSuccessMsg() {
        return new MultiLangEnumBridge("共%1$s条单据，%2$s成功%3$s条，失败%4$s条。",
                "FilPersonListFormService_1", "sihc-soefam-business");
    }

    /**
     * 添加日志信息
     *
     * @param bizObjId 业务对象Id
     * @param msgStr   提示信息
     */
    public void addLogInfo(String bizObjId, MultiLangEnumBridge msgStr) {
        // 添加日志
        ILogService logService = (ILogService) kd.bos.service.ServiceFactory.getService(ILogService.class);
        // 获取业务应用ID
        String appId = PermCommonUtil.getAppIdFromSuspectedAppNum("soefam");
        // Each call writes one log entry for the current user, client and IP at the current time.
        // The entry always uses operation number addper and the localized name for add, whatever
        // the message.
        OpLogAppInfo logInfo = new OpLogAppInfo();
        // 设置操作用户ID
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        // 设置业务应用ID
        logInfo.setBizAppID(appId);
        // 设置单据ID
        logInfo.setBizObjID(bizObjId);
        // 设置操作时间
        logInfo.setOpTime(new Date());
        // 设置终端类型
        logInfo.setClientType(RequestContext.get().getClient());
        // 设置客户端IP
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        // 设置操作名称
        logInfo.setOpName("addper", ResManager.loadKDString("添加", "FilPersonListFormService_3", "sihc-soefam-business"));
        // 设置操作描述
        logInfo.setOpDesc(msgStr, new String[0]);
        // 添加日志信息
        logService.addLog(logInfo);
    }

    /**
     * 部分成功添加日志信息
     *
     * @param bizObjId 业务对象
     * @param msgStr   提示信息
     * @param operationName 操作名称
     */
    public void addPartSucLogInfo(String bizObjId, MultiLangEnumBridge msgStr, int totalCount, String operationName, int successCount) {
        // 添加日志
        ILogService logService = (ILogService) kd.bos.service.ServiceFactory.getService(ILogService.class);
        // 获取业务应用ID
        String appId = PermCommonUtil.getAppIdFromSuspectedAppNum("soefam");
        OpLogAppInfo logInfo = new OpLogAppInfo();
        // 设置操作用户ID
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        // 设置业务应用ID
        logInfo.setBizAppID(appId);
        // 设置单据ID
        logInfo.setBizObjID(bizObjId);
        // 设置操作时间
        logInfo.setOpTime(new Date());
        // 设置终端类型
        logInfo.setClientType(RequestContext.get().getClient());
        // 设置客户端IP
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        // 设置操作名称
        logInfo.setOpName("addper", ResManager.loadKDString("添加", "FilPersonListFormService_3", "sihc-soefam-business"));
        // 设置操作描述(总数、操作名称、成功数、失败数)
        int fail = totalCount - successCount;
        // The four strings follow the template's order %1$s to %4$s: total, operation name,
        // successes, failures. For example, 5 selected with 3 saved gives 5, 添加, 3, 2, and
        // changing the order here or in the template shifts the log text.
        logInfo.setOpDesc(msgStr, new String[]{String.valueOf(totalCount),operationName, String.valueOf(successCount), String.valueOf(fail)});

        // 添加日志信息
        logService.addLog(logInfo);
    }

    /**
     * 添加员工为备案人员
     */
    public void addEmpPerOperate(IFormView view, List<Long> employeeIds, Map<Long, Map<Long, Long>> empIdAndTypeId) {
        // 判断所有员工是否已经在备案人员信息中存在
        DynamicObject[] empFilPersonInfos = FIL_PERSON_QUERY_SERVICE.getEmpFilPersonInfos(employeeIds);
        // There are three outcomes. If none of the employees exist yet, all are saved with a
        // success tip and log. If a single employee was picked and exists, an error names them. If
        // several were picked and at least one exists, the rest are saved and a result dialog
        // lists each failure.
        if (empFilPersonInfos.length == 0) {
            // 若都没有，点击直接保存给出提示“添加成功”，并且写日志。
            FIL_PERSON_APPLICATION_SERVICE.saveFilPersonInfo(employeeIds, empIdAndTypeId);
            view.showSuccessNotification(ResManager.loadKDString("添加成功。", "FilPersonListFormService_5", "sihc-soefam-business"));
            // 添加日志
            MultiLangEnumBridge successMsg = new MultiLangEnumBridge("添加成功", "FilPersonListFormService_4", "sihc-soefam-business");
            addLogInfo("soefam_filperlist", successMsg);
        } else if (employeeIds.size() == 1) {
            // With one selected id, the found record is the only candidate. Its employee id is
            // removed by value, because the long boxes to Long and remove(Object) is chosen, and
            // the remaining list goes to the save call; the caller's list is changed.
            if (empFilPersonInfos[0].get("employee") != null) {
                employeeIds.remove(empFilPersonInfos[0].getLong("employee.id"));
                FIL_PERSON_APPLICATION_SERVICE.saveFilPersonInfo(employeeIds, empIdAndTypeId);
            }
            // effstatus 1 selects the already-effective message. Any other value reports the
            // person as already in the pending-entry list.
            if ("1".equals(empFilPersonInfos[0].get("effstatus"))) {
                view.showErrorNotification(ResManager.loadKDString("%s是已生效的备案人员，无需添加。",
                        "FilPersonListFormService_6", "sihc-soefam-business", empFilPersonInfos[0].getDynamicObject("employee").get("name")));
             } else {
                view.showErrorNotification(ResManager.loadKDString("%s在待进入名单管理中已存在，无法重复添加。",
                        "FilPersonListFormService_7", "sihc-soefam-business", empFilPersonInfos[0].getDynamicObject("employee").get("name")));
            }

            // 添加日志
            MultiLangEnumBridge failMsg = new MultiLangEnumBridge("添加失败", "FilPersonListFormService_10", "sihc-soefam-business");
            addLogInfo("soefam_filperlist", failMsg);
        } else {
            // 添加总数
            int totalCount = employeeIds.size();
            // 添加成功数
            int successCount = employeeIds.size() - empFilPersonInfos.length;

            // 部分添加成功
            String headMess = getPartSuccessMsg(employeeIds.size(),
                    ResManager.loadKDString("添加", "FilPersonListFormService_3", "sihc-soefam-business"),
                    successCount);
            // 收集已存在的员工id及失败信息
            List<Long> employeeRepIds = new ArrayList<>(empFilPersonInfos.length);
            List<String> errorMsg = new ArrayList<>(empFilPersonInfos.length);
            // Records without an employee add neither an id nor a message, so they stay in the
            // save list and are not reported.
            for (DynamicObject dynObj : empFilPersonInfos) {
                if (dynObj.get("employee") != null) {
                    employeeRepIds.add(dynObj.getLong("employee.id"));
                    if ("1".equals(dynObj.get("effstatus"))) {
                        errorMsg.add(ResManager.loadKDString("%s是已生效的备案人员，无需添加。",
                                "FilPersonListFormService_6", "sihc-soefam-business", dynObj.getString("employee.name")));
                    } else {
                        errorMsg.add(ResManager.loadKDString("%s在待进入名单管理中已存在，无法重复添加。",
                                "FilPersonListFormService_7", "sihc-soefam-business", dynObj.getString("employee.name")));
                    }
                }
            }
            // Removing the found ids from the caller's list before saving means only new employees
            // are saved, and the caller sees the reduced list afterwards. For example, 5 selected
            // with 2 found saves 3 ids, and the dialog headline reports 3 successes and 2 failures
            // with two reasons.
            employeeIds.removeAll(employeeRepIds);
            FIL_PERSON_APPLICATION_SERVICE.saveFilPersonInfo(employeeIds, empIdAndTypeId);
            // 添加成功提示
            FormShowParameter formShowParameter = generateBosOperationResultFormShowParam(headMess, errorMsg, false);
            // The result dialog is shown even if every selected employee already existed, in which
            // case successCount is 0.
            view.showForm(formShowParameter);
            MultiLangEnumBridge partSuccessMsg = getPartSuccessMsg();

            // 添加日志
            addPartSucLogInfo("soefam_filperlist", partSuccessMsg, totalCount,
                    ResManager.loadKDString("添加", "FilPersonListFormService_3", "sihc-soefam-business"),
                    successCount);
        }
    }

    /**
     * Follows the same three outcomes as addEmpPerOperate, for adding filing persons to the
     * pending-exit list. Here the ids are filing-person ids and matches are removed by their own
     * id. listtype 2 selects the already-pending message and other values the no-longer-effective
     * message, and logs go under soefam_filingperpenter.
     */
    public void addFilingPerOperate(IFormView view, List<Long> filPerIds) {
        // 判断所选备案人员是否已存在于待退出名单或已失效
        DynamicObject[] penFilPersonInfos = FIL_PERSON_QUERY_SERVICE.getPenFilPersonInfos(filPerIds);
        if (penFilPersonInfos.length == 0) {
            // 若都没有，点击直接保存给出提示“添加成功”，并且写日志。
            FIL_PERSON_APPLICATION_SERVICE.savePenFilPersonInfo(filPerIds);
            view.showSuccessNotification(ResManager.loadKDString("添加成功。", "FilPersonListFormService_5", "sihc-soefam-business"));
            // 添加日志
            MultiLangEnumBridge successMsg = new MultiLangEnumBridge("添加成功", "FilPersonListFormService_4", "sihc-soefam-business");
            addLogInfo("soefam_filingperpenter", successMsg);
        } else if (filPerIds.size() == 1) {
            // The found record's id is removed by value before saving, so only ids not yet pending
            // are passed on, and the caller's list is changed.
            filPerIds.remove(penFilPersonInfos[0].getLong("id"));
            FIL_PERSON_APPLICATION_SERVICE.savePenFilPersonInfo(filPerIds);
            if ("2".equals(penFilPersonInfos[0].get("listtype"))) {
                view.showErrorNotification(ResManager.loadKDString("%s在待退出名单管理中已存在，无法重复添加。",
                        "FilPersonListFormService_8", "sihc-soefam-business", penFilPersonInfos[0].getString("employee.name")));
            } else {
                view.showErrorNotification(ResManager.loadKDString("%s是已失效的备案人员，无需添加。",
                        "FilPersonListFormService_9", "sihc-soefam-business", penFilPersonInfos[0].getString("employee.name")));
            }
            // 添加日志
            MultiLangEnumBridge failMsg = new MultiLangEnumBridge("添加失败", "FilPersonListFormService_10", "sihc-soefam-business");
            addLogInfo("soefam_filingperpenter", failMsg);
        } else {
            // 添加总数
            int totalCount = filPerIds.size();
            // 添加成功数
            int successCount = filPerIds.size() - penFilPersonInfos.length;

            // 部分添加成功
            String headMess = getPartSuccessMsg(filPerIds.size(),
                    ResManager.loadKDString("添加", "FilPersonListFormService_3", "sihc-soefam-business"),
                    filPerIds.size() - penFilPersonInfos.length);
            // 收集已存在的备案人员id及失败信息
            List<Long> filPerRepIds = new ArrayList<>(penFilPersonInfos.length);
            List<String> errorMsg = new ArrayList<>(penFilPersonInfos.length);
            // As in addEmpPerOperate, a record without an employee is neither removed from the
            // save list nor reported.
            for (DynamicObject dynObj : penFilPersonInfos) {
                if (dynObj.get("employee") != null) {
                    filPerRepIds.add(dynObj.getLong("id"));
                    if ("2".equals(dynObj.get("listtype"))) {
                        errorMsg.add(ResManager.loadKDString("%s在待退出名单管理中已存在，无法重复添加。",
                                "FilPersonListFormService_8", "sihc-soefam-business", dynObj.getString("employee.name")));
                    } else {
                        errorMsg.add(ResManager.loadKDString("%s是已失效的备案人员，无需添加。",
                                "FilPersonListFormService_9", "sihc-soefam-business", dynObj.getString("employee.name")));
                    }
                }
            }
            // For example, 4 ids with 1 found saves 3, and the dialog headline reports 4 in total,
            // 3 succeeded and 1 failed.
            filPerIds.removeAll(filPerRepIds);
            FIL_PERSON_APPLICATION_SERVICE.savePenFilPersonInfo(filPerIds);
            // 添加成功提示
            FormShowParameter formShowParameter = generateBosOperationResultFormShowParam(headMess, errorMsg, false);
            view.showForm(formShowParameter);
            MultiLangEnumBridge partSuccessMsg = getPartSuccessMsg();

            // 添加日志
            addPartSucLogInfo("soefam_filingperpenter", partSuccessMsg, totalCount,
                    ResManager.loadKDString("添加", "FilPersonListFormService_3", "sihc-soefam-business"),
                    successCount);
        }
    }

    /**
     * 校验所选备案人员的许可
     *
     */
    public boolean checkEffectLicense(IFormView view) {
        // Works only on list views, because the selection comes from the list's selected rows; any
        // other view gets a tip and false.
        if (!(view instanceof IListView)) {
            view.showTipNotification("only list calls are supported");
            return false;
        }
        // Stays false when nothing is selected.
        boolean validateSecurity = false;
        Object[] primaryKeyValues = ((IListView) view).getSelectedRows().getPrimaryKeyValues();
        if (primaryKeyValues.length == 0) {
            view.showTipNotification("please select data");
        } else {
            // Selected primary keys are filing-person ids. They are mapped to global person ids
            // and deduplicated, so a person selected twice is checked once, then passed to the
            // license check under soefam_filperlist with the localized name for audit.
            DynamicObjectCollection personManageList = FIL_PERSON_QUERY_SERVICE.queryOriginalCollection("employee.globalperson.id", new QFilter("id", "in", Arrays.asList(primaryKeyValues)).toArray());
            List<Long> globalPersonIdList = personManageList.stream().map(dy -> dy.getLong("employee.globalperson.id")).distinct().collect(Collectors.toList());
            validateSecurity = LICENSE_SERVICE.isValidateSecurity(view, globalPersonIdList, "soefam_filperlist",
                    ResManager.loadKDString("审核", "FilPersonListFormService_13", "sihc-soefam-business"));
        }
        return validateSecurity;
    }

    /**
     * Fills rows of entryentity from the filing-person records in ids. One row per record is
     * created first, and rows are written from index entryRows upward, so entryRows must be the
     * index of the first new row. For example, entryRows 3 with two records fills rows 3 and 4.
     */
    public void entryAssignmentForBat(IFormView view, List<Long> ids, int entryRows, int flag) {
        QFilter qFilter = new QFilter("id", "in", ids);
        String selectProp = "id,employee,company,depemp,position,stdposition,job," +
                "empposorgrel.company.name,empposorgrel.adminorg.name,empposorgrel.position.name,empposorgrel.stdposition.name,empposorgrel.job.name," +
                "cadrefile.cadrecategory.name";
        // Records come back ordered by iscadre descending, then cadrefile.rulesortnum,
        // cadrefile.usersortnum, recpersontype, and iregscopedate descending, and the new rows
        // keep that order.
        String orderBys = "iscadre desc,cadrefile.rulesortnum asc,cadrefile.usersortnum asc,recpersontype asc,iregscopedate desc";
        // 批量查询获取数据
        DynamicObject[] filPersons = PERSON_MG_DOMAIN_SERVICE.query(selectProp, qFilter.toArray(), orderBys);

        // The row count comes from the query result, not from ids, so ids with no matching record
        // add no rows.
        view.getModel().batchCreateNewEntryRow("entryentity", filPersons.length);
        List<Long> employeeIds = Arrays.stream(filPersons).map(dynamicObject -> dynamicObject.getLong("employee.id")).collect(Collectors.toList());
        DynamicObject[] empCadres = IEmpCadreWrapperService.getInstance().batchQueryValidCadreInfoByEmpIds(employeeIds);
        // Cadre type names are keyed by employee id, and when an employee has several valid cadre
        // records the first one returned wins. The map is used only for records whose own cadre
        // category is empty.
        Map<Object, String> empCadreMap = Arrays.stream(empCadres).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("employee.id"),
                dynamicObject -> dynamicObject.getString("cadretype.name"), (v1, v2) -> v1));
        int num = entryRows;
        // flag为0时取备案人员自身字段，否则取任职关系中的字段
        final String companyKey = flag == 0 ? "company" : "empposorgrel.company.name";
        final String deptKey = flag == 0 ? "depemp" : "empposorgrel.adminorg.name";
        final String positionKey = flag == 0 ? "position" : "empposorgrel.position.name";
        final String jobKey = flag == 0 ? "job" : "empposorgrel.job.name";
        for (DynamicObject obj : filPersons) {
            // filingper gets the whole record as its value, while the other columns get strings.
            view.getModel().setValue("filingper", obj, num);
            view.getModel().setValue("company", obj.getString(companyKey), num);
            view.getModel().setValue("depemp", obj.getString(deptKey), num);
            view.getModel().setValue("position", obj.getString(positionKey), num);
            view.getModel().setValue("job", obj.getString(jobKey), num);
            String cadreCategory = obj.getString("cadrefile.cadrecategory.name");
            if (HRStringUtils.isEmpty(cadreCategory)) {
                Long employeeId = obj.getLong("employee.id");
                // If the cadre service returned nothing for this employee, the lookup gives null
                // and the cell is set to null.
                cadreCategory = empCadreMap.get(employeeId);
            }
            view.getModel().setValue("cadrecategory", cadreCategory, num);
            num++;
        }
    }

    /**
     * 设置员工信息
     */
    public void setEmpInfo(IFormView view, DynamicObject dynamicObject, int flag) {
        // Uses the same key choice as entryAssignmentForBat. dynamicObject must have been loaded
        // with those properties plus employee.id and cadrefile.cadrecategory.name.
        final String companyKey = flag == 0 ? "company" : "empposorgrel.company.name";
        final String deptKey = flag == 0 ? "depemp" : "empposorgrel.adminorg.name";
        final String positionKey = flag == 0 ? "position" : "empposorgrel.position.name";
        final String jobKey = flag == 0 ? "job" : "empposorgrel.job.name";

        view.getModel().getDataEntity().set("filingspersonbase", dynamicObject);
        view.getModel().setValue("company", dynamicObject.getString(companyKey));
        view.getModel().setValue("depemp", dynamicObject.getString(deptKey));
        view.getModel().setValue("position", dynamicObject.getString(positionKey));
        view.getModel().setValue("job", dynamicObject.getString(jobKey));
        String cadreCategory = dynamicObject.getString("cadrefile.cadrecategory.name");
        if (HRStringUtils.isEmpty(cadreCategory)) {
            Long empId = dynamicObject.getLong("employee.id");
            // Here the cadre service is queried for this one employee and the first result is
            // used.
            DynamicObject[] empCadres = IEmpCadreWrapperService.getInstance().batchQueryValidCadreInfoByEmpIds(Collections.singletonList(empId));
            if (empCadres != null && empCadres.length > 0) {
                cadreCategory = empCadres[0].getString("cadretype.name");
            }
        }
        // With no category from either source, the cadrecategory control is hidden. Otherwise it
        // is cast to Label and its text is set, so that control must be a Label.
        if (HRStringUtils.isEmpty(cadreCategory)) {
            view.setVisible(Boolean.FALSE, new String[]{"cadrecategory"});
        } else {
            Label control = view.getControl("cadrecategory");
            control.setText(cadreCategory);
        }
    }

    /**
     * Parses the flow's custom parameter text as a JSON object with fastjson. It returns null when
     * the input is null or parsing fails. A failure is logged with the raw text and not rethrown,
     * so callers must check for null.
     */
    public JSONObject getJsonObjectParams(Object flowCusParam) {
        JSONObject params = null;
        if (flowCusParam != null) {
            try {
                params = JSONObject.parseObject(flowCusParam.toString());
            } catch (Exception e) {
                LOG.error("FilPersonListFormService.getJsonObjectParams is fail , flowCusParam : {}", flowCusParam.toString());
            }
        }
        return params;
    }
}
