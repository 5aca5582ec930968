/*
 * Builds the display parameters and view state for the 因公出国（境）申请 form. It prepares an employee
 * picker that hides people already on the in-system person entry, an embedded read-only business
 * layout, and the bill caption. setInSysPersonEntity turns picked employee ids into entry rows by
 * joining employee, primary position relation and filing person data on employee id.
 * setAccPerFlexVis then shows or hides panels, tabs and delete buttons depending on which person
 * entries have rows. No per-form state is kept; both static services are shared by every caller.
 */
package kd.sihc.soefam.business.formservice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sihc.soebs.business.infrastructure.client.IEmployeeWrapperService;
import kd.sihc.soebs.business.infrastructure.client.IEmpposorgrelWrapperService;
import kd.sihc.soefam.business.domain.filingspersonmg.FilPersonMgDomainService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.faapply.FaApplyConstants;

public class OnBusAbroadFormService implements FaApplyConstants {

    /**
     * Resolved once from ServiceFactory when the class loads; setBillTitle uses it to read the
     * application bill.
     */
    private final static FaApplyQueryService FA_APPLY_QUERY_SERVICE = ServiceFactory.getService(FaApplyQueryService.class);
    /**
     * Created once through init(); setInSysPersonEntity uses it to load the filing person records
     * of the picked employees.
     */
    private final static FilPersonMgDomainService FILPERSONMG_DOMAIN_SERVICE =  FilPersonMgDomainService.init();

    /**
     * 获取人员选择列表参数
     *
     * @param dataEntity 当前表单数据
     * @return 人员选择列表参数
     */
    public ListShowParameter getEmployeeShowParam(DynamicObject dataEntity, CloseCallBack closeCallBack) {
        // Starts from the employee tree list form, then replaces the form id, so the picker opens
        // hrpi_employeorgquerlistf7 with the settings built here.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("hrpi_emptreef7querylist", true);
        listShowParameter.setFormId("hrpi_employeorgquerlistf7");
        //排除重复选择人员
        DynamicObjectCollection dynObjColl = dataEntity.getDynamicObjectCollection("vispersonentity");
        // Collects the ids of employees already on the in-system person entry so that the picker
        // can leave them out.
        List<Long> employeeIds = dynObjColl.stream().map(dyn -> dyn.getLong("visemployee.id")).collect(Collectors.toList());
        // The not in filter is only set when someone is already chosen; with an empty entry no
        // list filter is added here.
        if (!employeeIds.isEmpty()) {
            QFilter filter = new QFilter("id", "not in", employeeIds);
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setFilter(filter);
            listShowParameter.setListFilterParameter(listFilterParameter);
        }

        // These custom params tell the picker which properties hold the name, the employee number
        // and the form property key; the close callback hands the selection back to the calling
        // form.
        listShowParameter.setCustomParam("nameKey", "name");
        listShowParameter.setCustomParam("numberKey", "empnumber");
        listShowParameter.setCustomParam("hrShowFormPropKey", "employee");
        listShowParameter.setCloseCallBack(closeCallBack);
        return listShowParameter;
    }

    /**
     * 构造业务版面形参
     *
     * @param tarKey    目标容器标识
     * @param primaryId 业务版面ID
     * @return 业务版面形参
     */
    public FormShowParameter buildOnBusLayout(String tarKey, Long primaryId) {
        // 构造form的展示参数
        FormShowParameter showParameter = new FormShowParameter();
        // 指定单据标识
        showParameter.setFormId("soefam_onbusinslayout");
        // 页面标识
        showParameter.getOpenStyle().setTargetKey(tarKey);
        // InContainer renders the layout inside the control named by tarKey; the id param names
        // the record to load, and VIEW status keeps it read-only.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 单据主键
        showParameter.setCustomParam("id", primaryId);
        // 查看状态
        showParameter.setStatus(OperationStatus.VIEW);
        return showParameter;
    }


    /**
     * 设置因公出国（境）申请标题
     */
    public void setBillTitle(BillShowParameter formShowParameter, Long pkId) {
        DynamicObject onBusAbrApplyBill = FA_APPLY_QUERY_SERVICE.getFaBillById(pkId);
        // When no bill exists for pkId the caption is left unchanged; otherwise groupname fills
        // the %s placeholder, so group A gives 因公出国（境）申请-A.
        if(onBusAbrApplyBill != null) {
            String groupName = onBusAbrApplyBill.getString("groupname");
            formShowParameter.setCaption(ResManager.loadKDString("因公出国（境）申请-%s", "OnBusAbroadFormService_0", "sihc-soefam-business", groupName));
        }
    }

    /**
     * 根据人员分录设置人员面板及页签的显示隐藏
     *
     * @param view
     */
    public void setAccPerFlexVis(IFormView view) {
        // Both person entries are read from the current data entity, and their row counts decide
        // which controls are shown.
        Tab tab = view.getControl("tabap");
        DynamicObjectCollection inDynObjColl = view.getModel().getDataEntity(true).getDynamicObjectCollection("vispersonentity");
        DynamicObjectCollection outDynObjColl = view.getModel().getDataEntity(true).getDynamicObjectCollection("outentryentity");
        // There are four cases. With no rows at all, only notpersonflex shows. With only out rows,
        // the out tab shows and is selected. With only in rows, the in tab shows and is selected.
        // With rows in both, both tabs show. For example, 0 in rows and 2 out rows hide intabpage
        // and select outtabpage.
        if (inDynObjColl.size() == 0 && outDynObjColl.size() == 0) {
            view.setVisible(Boolean.TRUE, new String[]{"notpersonflex"});
            view.setVisible(Boolean.FALSE, new String[]{"personflex"});
        } else if (inDynObjColl.size() == 0) {
            view.setVisible(Boolean.TRUE, new String[]{"personflex","outtabpage"});
            view.setVisible(Boolean.FALSE, new String[]{"notpersonflex","intabpage"});
            tab.selectTab("outtabpage");
        } else if (outDynObjColl.size() == 0) {
            view.setVisible(Boolean.TRUE, new String[]{"personflex","intabpage"});
            view.setVisible(Boolean.FALSE, new String[]{"notpersonflex","outtabpage"});
            tab.selectTab("intabpage");
        } else {
            view.setVisible(Boolean.TRUE, new String[]{"personflex", "intabpage", "outtabpage"});
            view.setVisible(Boolean.FALSE, new String[]{"notpersonflex"});
        }
        // The current tab is read after any switch above, so the delete button follows it. Both
        // buttons are hidden first, then sysindel shows for intabpage and sysoutdel for any other
        // tab.
        String curTab = tab.getCurrentTab();
        view.setVisible(Boolean.FALSE,new String[]{"sysindel","sysoutdel"});
        if ("intabpage".equals(curTab)){
            view.setVisible(Boolean.TRUE,new String[]{"sysindel"});
        }else{
            view.setVisible(Boolean.TRUE,new String[]{"sysoutdel"});
        }
    }

    /**
     *设置体系内人员分录
     * */
    public void setInSysPersonEntity(List<Long> employeeIds, IFormView view) {
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        //输入初始化模型，此方法调用后直到调用endInit之前对模型的大部分修改都不会触发各种建模事件。
        model.beginInit();
        try {
            // Field order must match the value order of each addRow below: employee, filing person,
            // its recpersontype, company, admin org, position, job.
            TableValueSetter tableValueSetter = new TableValueSetter();
            tableValueSetter.addField("visemployee", new Object[0]);
            tableValueSetter.addField("visfilpermanage", new Object[0]);
            tableValueSetter.addField("visrecpersontype", new Object[0]);
            tableValueSetter.addField("affcompany", new Object[0]);
            tableValueSetter.addField("inorg",new Object[0]);
            tableValueSetter.addField("inposition", new Object[0]);
            tableValueSetter.addField("injob", new Object[0]);
            // Employees are looked up for their assignment ids, and those ids yield each employee's
            // primary position relation. Both maps are keyed by employee id so that rows match the
            // input ids.
            DynamicObject[] employeeDos = IEmployeeWrapperService.getInstance().queryEmployeesByIds(employeeIds,null);
            List<Long> assignmentIds = Arrays.stream(employeeDos).map(emp -> emp.getLong("assignment.id")).collect(Collectors.toList());
            DynamicObject[] empPosDynObjs = IEmpposorgrelWrapperService.getInstance().queryPrimaryEmpPosOrgRelByAssignmentIds(assignmentIds);
            // Collectors.toMap throws IllegalStateException when two records share an employee id, so
            // each employee may have at most one primary relation and one filing person.
            Map<Long, DynamicObject> empPosMap = Arrays.stream(empPosDynObjs).collect(Collectors.toMap(empPosDynObj -> empPosDynObj.getLong("employee.id"), empPosDynObj -> empPosDynObj));
            DynamicObject[] filPersons = FILPERSONMG_DOMAIN_SERVICE.getFilPersonByPersons(employeeIds);
            Map<Long, DynamicObject> filPersonMap = Arrays.stream(filPersons).collect(Collectors.toMap(filPerson -> filPerson.getLong("employee.id"), filPerson -> filPerson));
            // One row is added per input id, in input order. For example, ids [7, 9] where only 7 has
            // a filing person give a row for 7 with filing person and type set, and a row for 9 with
            // both null.
            for (Long employeeId : employeeIds) {
                DynamicObject filPerson = filPersonMap.get(employeeId);
                Long filPersonId = null;
                Long filPersonTypeId = null;
                if (filPerson != null) {
                    filPersonId = filPerson.getLong("id");
                    // recpersontype is optional on a filing person; when it is absent, the type column
                    // stays null.
                    filPersonTypeId = filPerson.get("recpersontype") != null?filPerson.getDynamicObject("recpersontype").getLong("id"):null;
                }
                DynamicObject empPosOrgRel = empPosMap.get(employeeId);
                // An employee without a primary position relation still gets a row, with the
                // company, admin org, position and job left empty.
                if (empPosOrgRel == null) {
                    tableValueSetter.addRow(new Object[]{employeeId, filPersonId, filPersonTypeId, null, null, null, null});
                    continue;
                }
                Long companyId = empPosOrgRel.getLong("company.id");
                Long adminOrgId = empPosOrgRel.getLong("adminorg.id");
                Long positionId = empPosOrgRel.getLong("position.id");
                Long jobId = empPosOrgRel.getLong("job.id");
                tableValueSetter.addRow(new Object[]{employeeId ,filPersonId, filPersonTypeId, companyId,adminOrgId,positionId,jobId});
            }
            // All rows are created in one batch while init mode is open; endInit closes it, also
            // when a lookup throws, so that later edits fire model events again.
            model.batchCreateNewEntryRow("vispersonentity", tableValueSetter);
        } finally {
            model.endInit();
        }
    }

    /**
     * 相关组织转map
     * */
    public Map<String, Object> depEmpDynObjToMap(DynamicObject dynObj){
        // Each reference becomes its id, or 0L when the reference is empty, so the map always
        // holds all four keys; capacity 4 matches them.
        Map<String, Object> map = new HashMap<>(4);
        map.put("employee_id", dynObj.getDynamicObject("employee") != null ? dynObj.getLong("employee.id") : 0L);
        map.put("company_id", dynObj.getDynamicObject("company") != null ? dynObj.getLong("company.id") : 0L);
        map.put("adminorg_id", dynObj.getDynamicObject("adminorg") != null ? dynObj.getLong("adminorg.id") : 0L);
        map.put("position_id", dynObj.getDynamicObject("position") != null ? dynObj.getLong("position.id") : 0L);
        return map;
    }
}
