/*
 * Stand-in for the platform's operation-log entry.
 */
package kd.bos.log.api;

import java.util.Date;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo {
    private long userID;
    private String bizAppID;
    private String bizObjID;
    private Date opTime;
    private String clientType;
    private String clientIP;
    private String opNumber;
    private String opName;
    private String opDesc;

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public String getBizAppID() {
        return bizAppID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getOpNumber() {
        return opNumber;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opNumber, String opName) {
        this.opNumber = opNumber;
        this.opName = opName;
    }

    public String getOpDesc() {
        return opDesc;
    }

    /** The description text, its %s / %1$s places filled with the arguments when there are any. */
    public void setOpDesc(MultiLangEnumBridge desc, String[] args) {
        String text = desc.loadKDString();
        this.opDesc = args == null || args.length == 0 ? text : String.format(text, (Object[]) args);
    }
}
