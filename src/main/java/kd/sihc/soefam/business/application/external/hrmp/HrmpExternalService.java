/*
 * Thin static facades over remote business services in the "hrmp" cloud. Each method packs its
 * arguments into an Object array, calls DispatchServiceHelper.invokeBizService with the app,
 * service and method names, and casts the untyped result. Because the casts are unchecked, a
 * result of a different shape only fails where the caller uses it. Nothing is cached, so every
 * call is a new remote invocation.
 */
package kd.sihc.soefam.business.application.external.hrmp;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;

public class HrmpExternalService {

    private static final Log LOGGER = LogFactory.getLog(HrmpExternalService.class);

    /**
     * 根据业务对象查询hr bu范围
     * @param paramMap 入参
     * @param businessObjectId 业务对象id
     * @return 维度bu范围
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> paramMap,
        Long businessObjectId) {
        // The map of ids to id sets and the business object id are passed through unchanged to the
        // hrcs strategy service.
        return (List<Map<String, Long>>)DispatchServiceHelper.invokeBizService("hrmp", "hrcs",
            "IHRCSStrategyService", "getHrBuByBusinessType",
            new Object[]{paramMap, businessObjectId});
    }

    /**
     * 根据行政组织信息集id查询行政组织信息
     * @param param 行政组织信息集id
     * @return 行政组织信息集
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, DynamicObject> adminOrgInfoQuery(List<Long> param, Date date) {
        // The query date and the literal "id" follow the id list as the second and third
        // arguments.
        return (Map<Long, DynamicObject>)DispatchServiceHelper.invokeBizService("hrmp", "haos",
                "IHAOSBatchAdminOrgInfoQueryService",
                "queryAdminOrgDetailInfoByBoidToMap", new Object[]{param, date, "id"});
    }

    /**
     * 根据行政组织架构id、查询完整的架构树结构信息
     * = 当前日期有效的架构树结构
     * @param structId 行政组织架构id
     * @return 完整的架构树结构信息
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Object>> queryStructInfoByProIdAndLevel(Long structId) {
        // 要查询的组织【行政组织id集合】：将行政组织id集合传null，获取此架构下的所有组织
        Object[]params=new Object[]{null, new Date(),structId, 15};
        // The date is taken at call time, and structId and the number 15 are forwarded as given.
        return (Map<String, Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp", "haos",
                "IHAOSStructProjectService", "queryStructInfoByProIdAndLevel",params);
    }

    /**
     * hrmp查询职位信息
     * @param positionIdList 职位id
     * @param date 日期
     * @return hrmp查询职位信息数组（positionQueryRangeEnum为空）
     */
    @SuppressWarnings("unchecked")
    public static HrApiResponse<Map<String, Object>> queryPositionHis(List<Long> positionIdList, Date date) {
        LOGGER.info("HrmpExternalService.queryPositionHis.param.positionIdList:{},date:{}", positionIdList,date);
        // The id list and date are forwarded as given, with null as the third argument.
        return (HrApiResponse<Map<String, Object>>) DispatchServiceHelper.invokeBizService("hrmp", "hbpm",
                "IPositionService", "queryPositionHis", new Object[] { positionIdList, date, null});
    }

    /**
     * hrmp查询职务信息
     * @param jobIdList 职务id
     * @param date 日期
     * @return hrmp查询职务信息数组
     */
    @SuppressWarnings("unchecked")
    public static List<DynamicObject> queryJobHisByBoIds(List<Long> jobIdList, Date date) {
        LOGGER.info("HrmpExternalService.queryJobHisByBoIds.param.jobIdList:{},date:{}", jobIdList,date);
        // Logged before the call so the request can be matched with what the remote side returns.
        return (List<DynamicObject>)DispatchServiceHelper.invokeBizService("hrmp", "hbjm",
                "IHBJMJobService", "queryJobHisByBoIds", new Object[]{jobIdList,date});
    }

    /**
     * hrmp数据范围
     * @param entityNumber 实体编码
     * @return QFilter
     */
    public static QFilter getDataRule(String entityNumber) {
        // The app id is resolved from "soefam". The rule is requested for the current request's
        // user, that app and the entity, with a fixed string argument and an empty map as the last
        // two arguments.
        String appId = PermCommonUtil.getAppIdFromSuspectedAppNum("soefam");
        return (QFilter) DispatchServiceHelper.invokeBizService("hrmp", "hrcs",
                "IHRCSDataPermissionService", "getDataRule", new Object[] {
                        RequestContext.get().getCurrUserId(), appId, entityNumber, "47150e89000000ac", Collections.emptyMap()});
    }

}
