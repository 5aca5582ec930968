package kd.sihc.soefam.common.utils;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;

/**
 * 权限工具: the current user's data-permission filters, permitted organizations and permission
 * items.
 */
public class PermissionUtils {

    /**
     * 当前用户在实体上的数据权限过滤
     *
     * @param entityNumber 实体编码
     */
    public static QFilter getPermissionQFilter(String entityNumber) {
        return HrmpExternalService.getDataRule(entityNumber);
    }

    /**
     * 数据权限过滤
     *
     * @param params 用户id、应用id、实体编码、权限项id、扩展参数
     */
    public static QFilter getPermissionQFilter(Object[] params) {
        return (QFilter) DispatchServiceHelper.invokeBizService("hrmp", "hrcs",
                "IHRCSDataPermissionService", "getDataRule", params);
    }

    /**
     * 当前用户有权限的组织过滤，拥有全部组织权限时返回null. The permitted organizations are the
     * user's, the same for every entity.
     *
     * @param entityNumber 实体编码
     * @param orgField     组织字段
     */
    public static QFilter getUserHasPermOrgs(String entityNumber, String orgField) {
        return getUserHasPermOrgs(orgField);
    }

    /**
     * 当前用户有权限的组织过滤，拥有全部组织权限时返回null
     *
     * @param orgField 组织字段
     */
    public static QFilter getUserHasPermOrgs(String orgField) {
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        if (result.hasAllOrgPerm()) {
            return null;
        }
        List<Long> orgIds = result.getHasPermOrgs();
        return new QFilter(orgField, "in", orgIds == null ? Collections.emptyList() : orgIds);
    }

    /**
     * 当前用户是否拥有实体的权限项
     *
     * @param entityNumber 实体编码
     * @param permItemId   权限项id
     */
    public static boolean checkPermission(String entityNumber, String permItemId) {
        String appId = AppMetadataCache.getAppInfo("soefam").getId();
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, entityNumber, permItemId);
    }
}
