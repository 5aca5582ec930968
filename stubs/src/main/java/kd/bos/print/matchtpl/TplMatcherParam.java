/*
 * Stand-in for the platform's print-template match request.
 */
package kd.bos.print.matchtpl;

import java.util.List;

/**
 * Matching here reads only entityId and pkIds; viewType and appId go unused.
 */
public class TplMatcherParam {
    private String entityId;
    private List<Object> pkIds;
    private ViewType viewType;
    private String appId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
