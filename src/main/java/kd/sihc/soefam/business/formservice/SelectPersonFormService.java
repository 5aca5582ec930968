/*
 * Drives a person selection form that shows the chosen certificates grouped by filing person. The
 * selected certificate ids are kept as a JSON list in the page cache under filperid, seeded from
 * the id custom param on first read. initFilPerInfo rewrites that cache, loads the certificates,
 * groups them by employee with getPerInfoMap and fills the entryentity card rows. deleteFilPers
 * later removes a row and its certificates from the same cached list. On soefam_selectperson the
 * rows are capped at ten, a summary label on the parent view is updated, and a view-all link is
 * toggled.
 */
package kd.sihc.soefam.business.formservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.enums.MesReminderFlagNameEnum;

import org.apache.commons.collections4.MapUtils;

public class SelectPersonFormService {

    /**
     * Resolved once when the class loads and shared by all instances.
     */
    private static final CertificateQueryService CERTIFICATE_QUERY_SERVICE = ServiceFactory.getService(CertificateQueryService.class);

    /**
     * 初始化已选档案人员信息
     * 
     * @param formView
     */
    public void initFilPerInfo(IFormView formView) {
        // The id list is written back to the page cache first, so later reads use the cache
        // instead of the show parameter, even if the query below finds nothing.
        List<Long> certIds = getSelectedCertIds(formView);
        updateFilPerInfo(formView, SerializationUtils.toJsonString(certIds));

        DynamicObject[] certDynObj = CERTIFICATE_QUERY_SERVICE.queryOrderNumById("id,filperson,managestatus", certIds, null);
        // Returns early when no certificates are found, or when none has a filing person, leaving
        // the entry untouched.
        if (certDynObj == null || certDynObj.length == 0) { return; }

        Map<Long, List<DynamicObject>> certMap = getPerInfoMap(certDynObj);
        if (MapUtils.isEmpty(certMap)) { return; }

        // showNumber starts as the person count, so forms other than soefam_selectperson list
        // every person.
        int showNumber = certMap.size();
        // 仅一人时隐藏删除按钮
        if (showNumber == 1) {
            // setChildVisible acts on card row index 0 only.
            CardEntry cardEntry = formView.getControl("entryentity");
            cardEntry.setChildVisible(false, 0, new String[] {"deleteap"});
        } else {
            CardEntry cardEntry = formView.getControl("entryentity");
            cardEntry.setChildVisible(true, 0, new String[] {"deleteap"});
        }
        String entityId = formView.getEntityId();
        // At most ten rows are shown here. For example, 12 persons show the first 10 in grouping
        // order, while the label still reports 12 and the view-all link appears.
        if ("soefam_selectperson".equals(entityId)) {
            // 选择档案取前10条
            showNumber = 10;
            updateSelectFilPerNumberLabel(formView, certDynObj, certMap.size());
            // 是否显示查看全部档案按钮
            setViewBtnVisible(certMap.size(), formView);
        }
        setEntityValue(formView, certMap, showNumber);
        formView.updateView("entryentity");
    }

    /**
     * 是否显示查看全部档案按钮
     * 
     * @param size
     * @param formView
     */
    private void setViewBtnVisible(int size, IFormView formView) {
        // The link shows only for more than ten persons; exactly 10 keeps it hidden.
        Boolean showViewBtnFlag = size > 10 ? true : false;
        formView.setVisible(showViewBtnFlag, new String[] {"labelap"});
    }

    /**
     * 显示的数据
     * 
     * @param formView
     * @param certMap
     * @param showNumber
     */
    private void setEntityValue(IFormView formView, Map<Long, List<DynamicObject>> certMap, int showNumber) {
        // opType picks the MesReminderFlagNameEnum description that prefixes each row's
        // certificate count.
        String opType = (String)formView.getFormShowParameter().getCustomParam("parameteroptype");
        AbstractFormDataModel model = (AbstractFormDataModel)formView.getModel();
        model.beginInit();
        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField("picturefield");
        tableValueSetter.addField("name");
        tableValueSetter.addField("id");
        tableValueSetter.addField("certnum");
        int num = 0;
        // Iterates in LinkedHashMap insertion order, and rows stop once num reaches showNumber.
        // Each row takes the first certificate's filing person for picture and name(number), the
        // map key as id, and the list size as the count.
        for (Map.Entry<Long, List<DynamicObject>> entry : certMap.entrySet()) {
            if (num < showNumber) {
                DynamicObject filPerson = entry.getValue().get(0).getDynamicObject("filperson");
                tableValueSetter.addRow(new Object[] {filPerson.get("employee.headsculpture"),
                    filPerson.get("employee.name") + "(" + filPerson.get("employee.empnumber") + ")", entry.getKey(),
                    MesReminderFlagNameEnum.valueByKey(opType).getDesc() + "：" + entry.getValue().size()});
            }
            num++;
        }
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
        model.endInit();
    }

    /**
     * 已选档案信息，显示共多少人多少证照
     * 
     * @param formView
     * @param certDynObj
     * @param personCount
     */
    private void updateSelectFilPerNumberLabel(IFormView formView, DynamicObject[] certDynObj, int personCount) {
        // The person count comes from the grouped map, but the certificate count is the full query
        // length, which includes certificates without a filing person. For example, 3 persons and
        // 5 certificates fill the placeholders with 3 and 5.
        String text = String.format(
            ResManager.loadKDString("已选（共%1$s人，%2$s份证照）", "SelectPersonFormService_0", "sihc-soefam-business", new Object[0]),
            personCount, certDynObj.length);
        Map<String, Object> props = new HashMap<>(1);
        props.put("text", new LocaleString(text));
        // The label lives on the parent view; with no parent nothing changes, and sendFormAction
        // pushes the metadata change to the parent.
        if (formView.getParentView() != null) {
            formView.getParentView().updateControlMetadata("selectperflex", props);
            formView.sendFormAction(formView.getParentView());
        }
    }

    /**
     * Groups certificates by filperson.employee.id, keeping first-seen order and skipping any with
     * no filing person. For example, A(emp 1), B(emp 2), C(emp 1) give {1: [A, C], 2: [B]}.
     */
    public Map<Long, List<DynamicObject>> getPerInfoMap(DynamicObject[] certDynObj) {
        Map<Long, List<DynamicObject>> certMap = new LinkedHashMap<>(certDynObj.length);
        for (DynamicObject certDyn : certDynObj) {
            if (certDyn.get("filperson") == null) {
                continue;
            }

            Long employeeId = certDyn.getLong("filperson.employee.id");

            if (certMap.get(employeeId) != null) {
                certMap.get(employeeId).add(certDyn);
            } else {
                List<DynamicObject> dynamicObjects = new ArrayList<>(1);
                dynamicObjects.add(certDyn);
                certMap.put(employeeId, dynamicObjects);
            }
        }
        return certMap;
    }

    public List<Long> getSelectedCertIds(IFormView formView) {
        String certIdListStr = getSelectedCertIdListStr(formView);
        // An empty id string yields an immutable empty list.
        if (HRStringUtils.isEmpty(certIdListStr)) { return Collections.emptyList(); }
        return SerializationUtils.fromJsonStringToList(certIdListStr, Long.class);
    }

    public String getSelectedCertIdListStr(IFormView formView) {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        // The cache takes precedence; the id custom param is read only when filperid is null or
        // empty.
        String certIdListStr = formView.getPageCache().get("filperid");
        if (certIdListStr == null || HRStringUtils.isEmpty(certIdListStr)) {
            certIdListStr = formShowParameter.getCustomParam("id").toString();
        }
        return certIdListStr;
    }

    public void deleteFilPers(IFormView formView) {
        EntryGrid entryGrid = formView.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        EntryData entryData = entryGrid.getEntryData();
        DynamicObject[] dataEntitys = entryData.getDataEntitys();

        // The id column of the first selected row picks the certificates queried below, and
        // deleteEntryRows then removes every selected row.
        Long removeEmployeeId = dataEntitys[selectRows[0]].getLong("id");
        formView.getModel().deleteEntryRows("entryentity", selectRows);

        DynamicObject[] certDynObj = CERTIFICATE_QUERY_SERVICE.queryAllByFilPerson(Collections.singletonList(removeEmployeeId));
        // Every certificate returned for that id is dropped from the cached list, not only those
        // shown, and the shorter list is written back so that the next getSelectedCertIds sees it.
        List<Long> remCertIds = Arrays.stream(certDynObj).map(certDyn -> certDyn.getLong("id")).collect(Collectors.toList());

        List<Long> certIds = getSelectedCertIds(formView);
        certIds.removeAll(remCertIds);
        updateFilPerInfo(formView, SerializationUtils.toJsonString(certIds));
    }

    public void updateFilPerInfo(IFormView formView, String certIdListStr) {
        // Overwrites the cached list as given; callers pass JSON built by
        // SerializationUtils.toJsonString.
        formView.getPageCache().put("filperid", certIdListStr);
    }
}
