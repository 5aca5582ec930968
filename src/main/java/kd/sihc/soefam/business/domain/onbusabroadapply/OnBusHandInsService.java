/*
 * Drives the view-only procedure panels of an abroad application. It finds the certificate
 * lend-out and return registrations tied to the application, embeds child forms into flex panels
 * of a parent view, and fills each child form's grid with one row per travelling companion. The
 * parent calls showOnBusInsSightForm to embed one form per registration kind, that form calls
 * showOnBusInsCarForm to embed one card per certificate type, and each card calls initCardContent
 * when it loads. Data moves down only through custom parameters (faid, showType, certTypeId,
 * name), so the keys written by the show methods must match the keys read in initCardContent. The
 * static helpers and the shared date formatter are held across all calls.
 */
package kd.sihc.soefam.business.domain.onbusabroadapply;

import com.google.common.collect.Maps;
import org.apache.commons.lang3.time.FastDateFormat;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.AnimationType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.sihc.soefam.business.domain.certificate.helper.CertlentoutregHelper;
import kd.sihc.soefam.business.domain.certificate.helper.CertreturnregHelper;
import kd.sihc.soefam.business.domain.filingspersonmg.helper.FilPersonMgHelper;
import kd.sihc.soefam.business.queryservice.ConCertTypeQueryService;
import kd.sihc.soefam.common.enums.CertManageStatusEnum;

/**
 * @Description 出国（境）申请单手续办理动态表单辅助类
 */
public class OnBusHandInsService {

    /**
     * 证照借出登记辅助类
     */
    private static final CertlentoutregHelper CERT_LENT_OUT_REG_HELPER = CertlentoutregHelper.init();

    /**
     * 证照归还登记辅助类
     */
    private static final CertreturnregHelper CERT_RETURN_REG_HELPER = CertreturnregHelper.init();

    /**
     * 档案人员管理辅助类
     */
    private static final FilPersonMgHelper FIL_PERSON_MG_HELPER = FilPersonMgHelper.init();

    /**
     * 出国（境）申请单辅助类
     */
    private static final HRBaseServiceHelper ON_BUS_ABROAD_HELPER = new HRBaseServiceHelper("soefam_onbusabroad");

    /**
     * 时间格式化类
     */
    private static final FastDateFormat SIMPLE_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm");

    /**
     * Used only for info and error traces of the card-building steps.
     */
    private static final Log LOG = LogFactory.getLog(OnBusHandInsService.class);

    /**
     * 获取出国（境）申请所关联的证照借出登记表
     *
     * @param applyId 申请单id
     * @param props 要查询的列
     * @param qFilter 附加过滤条件
     * @return 查询结果
     */
    public DynamicObject[] queryLentOutReg(Object applyId, String props, QFilter qFilter) {
        // When a filter is supplied, the application condition is ANDed onto that same object, so
        // the caller's filter gains the faid condition.
        if (qFilter != null) {
            qFilter.and("faid", "=", applyId);
        } else {
            qFilter = new QFilter("faid", "=", applyId);
        }
        // A null or empty column list falls back to the id alone, which is all
        // showOnBusInsSightForm reads.
        if (StringUtils.isEmpty(props)) {
            props = "id";
        }
        return CERT_LENT_OUT_REG_HELPER.query(props, qFilter.toArray());
    }

    /**
     * 获取出国（境）申请所关联的证照归还登记表
     *
     * @param applyId 申请单id
     * @param props 要查询的列
     * @param qFilter 附加过滤条件
     * @return 查询结果
     */
    public DynamicObject[] queryReturnReg(Object applyId, String props, QFilter qFilter) {
        // Same rule as queryLentOutReg: a given filter gains the application condition, otherwise
        // a new one is made.
        if (qFilter != null) {
            qFilter.and("faid", "=", applyId);
        } else {
            qFilter = new QFilter("faid", "=", applyId);
        }
        // A null or empty column list again falls back to id only.
        if (StringUtils.isEmpty(props)) {
            props = "id";
        }
        return CERT_RETURN_REG_HELPER.query(props, qFilter.toArray());
    }

    /**
     * 展示手续办理情况表单
     *
     * @param pkId 申请单id
     * @param formView 表单视图
     */
    public void showOnBusInsSightForm(Object pkId, IFormView formView) {
        // 取 出国（境）申请单领用登记集合
        DynamicObject[] lentOutRegs = queryLentOutReg(pkId, null, null);
        // 取 出国（境）申请单归还登记集合
        DynamicObject[] returnRegs = queryReturnReg(pkId, null, null);
        // One panel descriptor serves both child forms. buildContainer rewrites its key before
        // each show, so each show must follow its own buildContainer call, or the form would open
        // in the previous panel.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        // The lend-out form is embedded only when at least one lend-out registration exists. The
        // first registration's id serves only to make the panel key unique.
        if (lentOutRegs.length > 0) {
            // 构建容器
            buildContainer("flex_onbusinsight", formView, lentOutRegs[0].getString("id"), flexPanelAp);
            HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(4);
            // showType "0" makes initCardContent build lend-out cards; "1" in the second branch
            // selects return cards.
            paramMap.put("showType", "0");
            paramMap.put("faid", pkId);
            // 手续单动态表单
            showOnBusHandInsForm("soefam_onbusinsight", formView, flexPanelAp, paramMap);
        }
        // Independent of the first branch, so an application with both kinds of registration gets
        // two stacked panels.
        if (returnRegs.length > 0) {
            // 构建容器
            buildContainer("flex_onbusinsight", formView, returnRegs[0].getString("id"), flexPanelAp);
            HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(4);
            paramMap.put("showType", "1");
            paramMap.put("faid", pkId);
            // 手续单动态表单
            showOnBusHandInsForm("soefam_onbusinsight", formView, flexPanelAp, paramMap);
        }
    }

    /**
     * 展示手续单动态表单
     *
     * @param formId 动态表单唯一标识
     * @param formView 表单视图
     * @param flexPanelAp 容器
     * @param paramMap 要传递的参数
     */
    public void showOnBusHandInsForm(String formId, IFormView formView, FlexPanelAp flexPanelAp, Map<String, Object> paramMap) {
        // 创建表单显示参数
        FormShowParameter showParameter = new FormShowParameter();
        // 设置表单标识
        showParameter.setFormId(formId);
        // 设置容器标识
        showParameter.getOpenStyle().setTargetKey(flexPanelAp.getKey());
        // 表单以容器形式打开
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 表单为浏览状态
        showParameter.setStatus(OperationStatus.VIEW);
        // 设置自定义参数
        showParameter.setCustomParams(paramMap);
        // Animation is off so the embedded form appears in place with no transition.
        showParameter.setAnimationType(AnimationType.none);
        // 打开表单
        formView.showForm(showParameter);
    }

    /**
     * 根据id构建容器
     *
     * @param controlKey 父容器标识,固定值"flex_onbusinsight"、"flex_certinfo"
     * @param formView formView
     * @param idStr 拼接到容器标识后的id
     * @param flexPanelAp 自由布局面板
     */
    public void buildContainer(String controlKey, IFormView formView, String idStr, FlexPanelAp flexPanelAp) {
        // 取容器
        Container container = formView.getControl(controlKey);
        // The new panel key is the parent key plus the id. For example, parent "flex_certinfo" and
        // id "42" give "flex_certinfo42", which showOnBusHandInsForm then uses as the open target.
        flexPanelAp.setKey(container.getKey().concat(idStr));
        // Grow 0 keeps each added panel at its own size instead of stretching to fill the parent.
        flexPanelAp.setGrow(0);
        // The control is built from the descriptor's current state, so the key has to be set
        // before this call.
        container.addControls(Collections.singletonList(flexPanelAp.createControl()));
    }

    /**
     * 展示手续单动态表单
     *
     * @param showType 控制所展示的手续单具体类型
     * @param pkId 申请单id
     * @param view View
     */
    public void showOnBusInsCarForm(Object showType, Object pkId, IFormView view) {
        // 判断参数是否为空
        Assert.notNull(showType);
        // Stores the procedure kind on this view's model; Assert.notNull above throws first when
        // the kind is null.
        view.getModel().setValue("lab_datatype", showType);
        // 隐藏 手续单标题按钮
        view.setVisible(Boolean.FALSE, "certdown");
        // 取出国（境）申请单
        DynamicObject dynamicObj = ON_BUS_ABROAD_HELPER.loadSingle(pkId);
        // 取证照类型集合
        DynamicObjectCollection conCertTypes = dynamicObj.getDynamicObjectCollection("concerttype");
        // 取证照类型id集合
        List<Long> conCertTypeIds = conCertTypes.stream().map(conCertType -> conCertType.getLong("fbasedataid.id")).collect(Collectors.toList());
        // 通过证照类型id集合排序证照类型集合
        DynamicObject[] sortedConCertTypes = ConCertTypeQueryService.getSortedConCertTypesByIds(conCertTypeIds);
        // Shared across all certificate types, as in showOnBusInsSightForm; each pass rekeys it
        // with the type id.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        // Cards appear in the order returned by ConCertTypeQueryService, one per certificate type
        // selected on the application.
        for (DynamicObject sortedConCertType : sortedConCertTypes) {
            showOnBusHandInsForm(showType, pkId, view, flexPanelAp, sortedConCertType);
        }
    }

    /**
     * 展示证照动态表单
     *
     * @param showType 手续单类型
     * @param pkId 主键id
     * @param view 视图
     * @param flexPanelAp 容器
     * @param dynamicObject 证照类型
     */
    private void showOnBusHandInsForm(Object showType, Object pkId, IFormView view, FlexPanelAp flexPanelAp, DynamicObject dynamicObject) {
        // 取证照类型名称
        Object certTypeName = dynamicObject.getString("name");
        // 取证照类型id
        long certTypeId = dynamicObject.getLong("id");
        // 构建容器
        buildContainer("flex_certinfo", view, dynamicObject.getString("id"), flexPanelAp);
        // These four keys are exactly what initCardContent reads back from the card's custom
        // parameters.
        HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(4);
        paramMap.put("faid", pkId);
        // certTypeId narrows both registration queries to certificates of this type.
        paramMap.put("certTypeId", certTypeId);
        paramMap.put("name", certTypeName);
        paramMap.put("showType", showType);
        // 展示表单
        showOnBusHandInsForm("soefam_onbusinscar", view, flexPanelAp, paramMap);
    }

    /**
     * 初始化手续单
     *
     * @param view view
     */
    public void initCardContent(IFormView view) {
        // The parameters come from the private showOnBusHandInsForm overload. Companions whose
        // visfilpermanage id is 0 are dropped below, so people without an archive record never get
        // a row.
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        Object pkId = customParams.get("faid");
        Object showType = customParams.get("showType");
        // 判断状态类型是否为空
        Assert.notNull(showType);
        // 刷新证照名称
        Label labCarName = view.getControl("lab_crename");
        // name must be present, because a missing value throws on toString.
        labCarName.setText(customParams.get("name").toString());
        // 档案人员id集合
        List<Long> filPerIdList;
        // 取对象实体
        DynamicObject onBusAbroadObj = ON_BUS_ABROAD_HELPER.loadSingle(pkId);
        // 取同行人集合
        DynamicObjectCollection personCollection = onBusAbroadObj.getDynamicObjectCollection("vispersonentity");
        // 过滤档案管理id为空的数据
        personCollection = personCollection.stream().filter(dynamicObject -> dynamicObject
                .getLong("visfilpermanage.id") != 0).collect(Collectors.toCollection(DynamicObjectCollection::new));
        // 取档案人员id集合
        filPerIdList = personCollection.stream().map(dynamicObject -> dynamicObject.getLong("visfilpermanage.id")).collect(Collectors.toList());
        // A mutable counter passed down to the row builders, which add one for every registration
        // still waiting (state "0"). The count decides which labels show at the end.
        final AtomicInteger handCount = new AtomicInteger(0);
        // Stays 0 for any showType other than "0" or "1", which makes the card close itself.
        int allCount = 0;
        // 判断手续单类型
        switch (showType.toString()) {
            // "0" lists lend-out registrations (waiting to collect or already lent).
            case "0":
                //  待领取/已领用
                allCount = initLendOutCar(view, customParams, pkId, personCollection, handCount);
                break;
            // "1" lists return registrations (waiting to return or already returned).
            case "1":
                //  待归还/已归还
                allCount = initReturnCar(view, customParams, pkId, personCollection, handCount);
                break;
            default:
                break;
        }
        // 判断是否需要显示手续单
        if (allCount == 0) {
            // A card with no qualifying registrations closes itself, so certificate types with
            // nothing to show leave no blank panel.
            view.close();
            return;
        }
        // 展示容器
        if (view.getParentView() != null) {
            // The parent's content panel is revealed only once some card has data. sendFormAction
            // pushes that change to the parent view.
            view.getParentView().setVisible(Boolean.TRUE, "panel_content");
            view.sendFormAction(view.getParentView());
        }
        // For example, three rows in states "0", "0" and "1" give handCount 2. The label then
        // shows "2" and the completion text is hidden. With nothing pending, the count and
        // description are hidden instead and the completion text stays.
        if (handCount.get() > 0) {
            // 刷新待办数量
            Label labSeveral = view.getControl("lab_several");
            labSeveral.setText(handCount.get() + "");
            // 隐藏"手续办理完毕"
            view.setVisible(Boolean.FALSE, "lab_complete");
        } else {
            // 隐藏数量及描述文本
            view.setVisible(Boolean.FALSE, "lab_several", "lab_desc");
        }
    }

    /**
     * Loads return registrations for this application and certificate type, keys those in state
     * "0" or "1" by global person id, then fills the grid. Returns how many persons were keyed,
     * and 0 closes the card.
     */
    private int initReturnCar(IFormView view, Map<String, Object> customParams, Object pkId, DynamicObjectCollection personCollection,
            AtomicInteger handCount) {
        // 出国（境）申请关联证照归还集合
        QFilter qFilter = new QFilter("faid", "=", pkId);
        qFilter.and((new QFilter("certificate.concerttype", "=", customParams.get("certTypeId"))));
        DynamicObject[] certReturnRegs = CERT_RETURN_REG_HELPER.loadDynamicObjectArray(qFilter.toArray());
        // 证照归还登记原值映射
        Map<Long, DynamicObject> certReturnRegMap = new HashMap<>(certReturnRegs.length);
        //  全局实体id集合(证照归还登记所关联的档案人员id)
        List<Long> globalPersonIdList = new ArrayList<>(certReturnRegs.length);
        for (DynamicObject certReturnReg : certReturnRegs) {
            // These are archive person ids, later translated into global person ids through idMap.
            globalPersonIdList.add(certReturnReg.getLong("certificate.filperson.id"));
        }
        // 档案id - 全局实体id
        Map<Long, Long> idMap = new HashMap<>(globalPersonIdList.size());
        // Archive records are loaded by id only to learn each one's globalperson.id.
        DynamicObject[] dynamicObjects = FIL_PERSON_MG_HELPER.loadDynamicObjectArray(new QFilter("id",
                "in", globalPersonIdList).toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 档案id - 全局实体id
            idMap.put(dynamicObject.getLong("id"), dynamicObject.getLong("globalperson.id"));
        }
        LOG.info("OnBusHandInsService.initLendOutCar certReturnRegs : {} idMap : {}", certReturnRegs.length, idMap);
        // 过滤当前的数据，以全局实体id为唯一标识构建map
        for (DynamicObject certReturnReg : certReturnRegs) {
            String registerState = certReturnReg.getString("registerstate");
            // Return registrations in any other state are left out of the card.
            if ("0".equals(registerState)
                    || "1".equals(registerState)) {
                // When several registrations map to one person, the later one in the array
                // replaces the earlier one.
                certReturnRegMap.put(idMap.get(certReturnReg.getLong("certificate.filperson.id")), certReturnReg);
                // The global id goes into the same list, so the name query below includes it.
                globalPersonIdList.add(idMap.get(certReturnReg.getLong("certificate.filperson.id")));
            }
        }
        // 人员id - 姓名
        Map<Long, String> personMap = Maps.newHashMapWithExpectedSize(globalPersonIdList.size());
        if (globalPersonIdList.size() > 0) {
            // Names are looked up by global person id. When several archives share one, the merge
            // function keeps the first name found.
            DynamicObject[] dynamicObjectList = FIL_PERSON_MG_HELPER.loadDynamicObjectArray(new QFilter("globalperson.id",
                    "in", globalPersonIdList).toArray());
            // 获取人员id为key，姓名为value的Map集合
            personMap = Arrays.stream(dynamicObjectList).collect(Collectors.toMap(obj -> obj.getLong("globalperson.id"), obj -> obj.getString("employee.name"), (v1, v2) -> v1));
        }
        // The check comes after the name query, so that query runs even when nothing qualifies.
        if (certReturnRegMap.size() == 0) {
            return 0;
        }
        initNewReturnCar(view, personCollection, handCount, certReturnRegMap, personMap);
        // This counts persons with a kept registration. It can differ from the rows added, because
        // rows are made only for companions listed on the application.
        return certReturnRegMap.size();
    }

    /**
     * Adds one grid row per companion whose global person id has a kept return registration, in
     * companion order.
     */
    private void initNewReturnCar(IFormView view, DynamicObjectCollection personCollection, AtomicInteger handCount,
            Map<Long, DynamicObject> certReturnRegMap, Map<Long, String> personMap) {
        // Holds the index of the most recently created row, so the catch block knows which row to
        // remove.
        int newEntryRow = 0;
        try {
            for (DynamicObject entity : personCollection) {
                Long visPersonId = entity.getLong("visemployee.globalperson.id");
                if (certReturnRegMap.containsKey(visPersonId)) {
                    // 新增分录行
                    newEntryRow = view.getModel().createNewEntryRow("entryentity");
                    initReturnCarEntityValue(view, handCount, certReturnRegMap, personMap, newEntryRow, visPersonId);
                }
            }
        } catch (Exception ex) {
            LOG.error("OnBusHandInsService.initNewReturnCar initCar error ", ex);
            // Drops the most recently created row, then rethrows the cause wrapped as a system
            // error.
            view.getModel().deleteEntryRow("entryentity", newEntryRow);
            throw new KDException(BosErrorCode.systemError, ex);
        }
    }

    /**
     * Fills one return row with the person's name and a remark chosen by registration state.
     */
    private void initReturnCarEntityValue(IFormView view, AtomicInteger handCount, Map<Long, DynamicObject> certReturnRegMap,
            Map<Long, String> personMap, int newEntryRow, Long visPersonId) {
        // Always present, because the caller only calls this for ids found in the map.
        DynamicObject certReturnRegObj = certReturnRegMap.get(visPersonId);
        // 证照名称赋值
        view.getModel().setValue("text_certname", personMap.get(visPersonId), newEntryRow);
        String registerState = certReturnRegObj.getString("registerstate");
        // modifytime is shown as the time of the state change.
        Date opDate = certReturnRegObj.getDate("modifytime");
        if ("0".equals(registerState)) {
            String remark = ResManager.loadKDString("证照待归还", "OnBusHandInsService_3", "sihc-soefam-business");
            // 备注赋值
            view.getModel().setValue("text_remark", remark, newEntryRow);
            // Only returns still waiting count toward the pending number on the card.
            handCount.getAndAdd(1);
        } else if ("1".equals(registerState)) {
            String remark = ResManager.loadKDString("证照于 {0} 归还。", "OnBusHandInsService_4", "sihc-soefam-business");
            // The time is formatted to the minute by the shared pattern and placed into the {0}
            // slot of the localized text.
            String remarkFormat = MessageFormat.format(remark, SIMPLE_DATE_FORMAT.format(opDate));
            // 备注赋值
            view.getModel().setValue("text_remark", remarkFormat, newEntryRow);
        }
    }

    /**
     * Lend-out counterpart of initReturnCar. Here the archive-to-global mapping reads
     * employee.globalperson.id, not globalperson.id.
     */
    private int initLendOutCar(IFormView view, Map<String, Object> customParams, Object pkId, DynamicObjectCollection personCollection,
            AtomicInteger handCount) {
        // 出国（境）申请关联证照领用登记集合
        QFilter qFilter = new QFilter("faid", "=", Long.parseLong(pkId.toString()));
        // The certificate type from the card parameters limits the registrations to this card's
        // type.
        qFilter.and((new QFilter("certificate.concerttype", "=", customParams.get("certTypeId"))));
        DynamicObject[] certLendOutRegs = CERT_LENT_OUT_REG_HELPER.loadDynamicObjectArray(qFilter.toArray());
        Map<Long, DynamicObject> certLendOutRegMap = new HashMap<>(certLendOutRegs.length);
        //  全局实体id集合(证照领用登记所关联的档案人员id)
        List<Long> globalPersonIdList = new ArrayList<>(certLendOutRegs.length);
        for (DynamicObject certLendOutReg : certLendOutRegs) {
            globalPersonIdList.add(certLendOutReg.getLong("certificate.filperson.id"));
        }
        // 档案id - 全局实体id
        Map<Long, Long> idMap = new HashMap<>(globalPersonIdList.size());
        DynamicObject[] personMgs = FIL_PERSON_MG_HELPER.loadDynamicObjectArray(new QFilter("id",
                "in", globalPersonIdList).toArray());
        for (DynamicObject personMg : personMgs) {
            // 档案id - 全局实体id
            idMap.put(personMg.getLong("id"), personMg.getLong("employee.globalperson.id"));
        }
        LOG.info("OnBusHandInsService.initLendOutCar certLendOutRegs : {} idMap : {}", certLendOutRegs.length, idMap);

        // 过滤当前的数据，以全局实体id为唯一标识构建map
        for (DynamicObject certLendOutReg : certLendOutRegs) {
            String registerState = certLendOutReg.getString("registerstate");
            // A waiting lend-out (state "0") is kept only while its certificate's manage status is
            // a key of CERT_LEND_OUT_MAP. Registrations in any other state are always kept.
            if ("0".equals(registerState)) {
                if (CERT_LEND_OUT_MAP.containsKey(certLendOutReg.getString("certificate.managestatus"))) {
                    // If one person has several kept registrations, the later one in the array
                    // wins.
                    certLendOutRegMap.put(idMap.get(certLendOutReg.getLong("certificate.filperson.id")), certLendOutReg);
                    globalPersonIdList.add(idMap.get(certLendOutReg.getLong("certificate.filperson.id")));
                }
            } else {
                certLendOutRegMap.put(idMap.get(certLendOutReg.getLong("certificate.filperson.id")), certLendOutReg);
                globalPersonIdList.add(idMap.get(certLendOutReg.getLong("certificate.filperson.id")));
            }
        }
        // 人员id - 姓名
        Map<Long, String> personMap = Maps.newHashMapWithExpectedSize(globalPersonIdList.size());
        if (globalPersonIdList.size() > 0) {
            // The name lookup uses the same employee.globalperson.id path as idMap, so its keys
            // line up with the companions' global ids.
            DynamicObject[] dynamicObjectList = FIL_PERSON_MG_HELPER.loadDynamicObjectArray(new QFilter("employee.globalperson.id",
                    "in", globalPersonIdList).toArray());
            // 获取人员id为key，姓名为value的Map集合
            personMap = Arrays.stream(dynamicObjectList).collect(Collectors.toMap(obj -> obj.getLong("employee.globalperson.id"), obj -> obj.getString("employee.name"), (v1, v2) -> v1));
        }
        // No kept registration means 0 is returned and initCardContent closes the card.
        if (certLendOutRegMap.size() == 0) {
            return 0;
        }
        // 循环同行人添加到分录,以全局实体id比对数据
        initNewEntry(view, personCollection, handCount, certLendOutRegMap, personMap);
        // Counts keyed persons, not grid rows.
        return certLendOutRegMap.size();
    }

    // 循环同行人添加到分录,以全局实体id比对数据
    private void initNewEntry(IFormView view, DynamicObjectCollection personCollection, AtomicInteger handCount,
            Map<Long, DynamicObject> certLendOutRegMap, Map<Long, String> personMap) {
        // Traces the name map and each companion id, so a mismatch between map keys and companion
        // ids can be seen in the log.
        LOG.info("OnBusHandInsService.initNewEntry  personMap : {}", personMap);
        int newEntryRow = 0;
        try {
            // Rows follow the companion order stored on the application.
            for (DynamicObject entity : personCollection) {
                // 全局实体id
                Long visPersonId = entity.getLong("visemployee.globalperson.id");
                LOG.info("OnBusHandInsService.initNewEntry visPersonIndexId : {}", visPersonId);
                // Companions without a kept registration for this certificate type get no row.
                if (certLendOutRegMap.containsKey(visPersonId)) {
                    // 新增分录行
                    newEntryRow = view.getModel().createNewEntryRow("entryentity");
                    initEntityValue(view, handCount, certLendOutRegMap, personMap, newEntryRow, visPersonId);
                }
            }
        } catch (Exception ex) {
            LOG.error("OnBusHandInsService.initNewEntry initCar error ", ex);
            // Removes the most recently created row, so the grid does not keep a half-filled
            // entry, then rethrows as a system error.
            view.getModel().deleteEntryRow("entryentity", newEntryRow);
            throw new KDException(BosErrorCode.systemError, ex);
        }
    }

    /**
     * Fills one lend-out row with the person's name and a remark chosen by registration state.
     */
    private void initEntityValue(IFormView view, AtomicInteger handCount, Map<Long, DynamicObject> certLendOutRegMap,
            Map<Long, String> personMap, int newEntryRow, Long visPersonId) {
        DynamicObject certLentOutRegObj = certLendOutRegMap.get(visPersonId);
        // 证照名称赋值
        view.getModel().setValue("text_certname", personMap.get(visPersonId), newEntryRow);
        String registerState = certLentOutRegObj.getString("registerstate");
        Date opDate = certLentOutRegObj.getDate("modifytime");
        // State "0" means waiting to be collected. It is the only state counted as pending.
        if ("0".equals(registerState)) {
            String remark = ResManager.loadKDString("证照待领取", "OnBusHandInsService_0", "sihc-soefam-business");
            // 备注赋值
            view.getModel().setValue("text_remark", remark, newEntryRow);
            handCount.getAndAdd(1);
        } else if ("1".equals(registerState)) {
            // State "1" shows when the certificate was lent out. Unlisted states leave the remark
            // blank beside the name.
            String remark = ResManager.loadKDString("证照于 {0} 借出。", "OnBusHandInsService_1", "sihc-soefam-business");
            String remarkFormat = MessageFormat.format(remark, SIMPLE_DATE_FORMAT.format(opDate));
            // 备注赋值
            view.getModel().setValue("text_remark", remarkFormat, newEntryRow);
        } else if ("2".equals(registerState)) {
            // State "2" shows when the lending was terminated, using the same minute-level time
            // format.
            String remark = ResManager.loadKDString("证照于 {0} 终止借出。", "OnBusHandInsService_5", "sihc-soefam-business");
            String remarkFormat = MessageFormat.format(remark, SIMPLE_DATE_FORMAT.format(opDate));
            // 备注赋值
            view.getModel().setValue("text_remark", remarkFormat, newEntryRow);
        }
    }

    /**
     * Used only as a set through containsKey, so each status maps to itself. It holds the
     * to-lend-out and to-return manage statuses that keep a waiting lend-out on the card.
     */
    private static final Map<String, String> CERT_LEND_OUT_MAP = ImmutableMapUtil.builder()
            // 待领取
            .put(CertManageStatusEnum.STATUS_TOLENTOUT.getKey(), CertManageStatusEnum.STATUS_TOLENTOUT.getKey())
            // 待归还
            .put(CertManageStatusEnum.STATUS_TORETURN.getKey(), CertManageStatusEnum.STATUS_TORETURN.getKey()).build();
}
