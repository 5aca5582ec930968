/*
 * Stand-in for the sibling module's message record: one sent message as it is recorded (channel,
 * status, content, message and batch ids, sender, push scene, channel id and the business objects
 * it concerns).
 */
package kd.sihc.soebs.common.constants.dto.message;

import java.util.List;

public class MsgRecordDTO {
    private String sendChannel;
    private String sendStatus;
    private String msgContent;
    private Long msgID;
    private Long msgBatchId;
    private Long sender;
    private Long pushScene;
    private Long msgChannelId;
    private List<Long> bizObj;

    public String getSendChannel() {
        return sendChannel;
    }

    public void setSendChannel(String sendChannel) {
        this.sendChannel = sendChannel;
    }

    public String getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(String sendStatus) {
        this.sendStatus = sendStatus;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public Long getMsgID() {
        return msgID;
    }

    public void setMsgID(Long msgID) {
        this.msgID = msgID;
    }

    public Long getMsgBatchId() {
        return msgBatchId;
    }

    public void setMsgBatchId(Long msgBatchId) {
        this.msgBatchId = msgBatchId;
    }

    public Long getSender() {
        return sender;
    }

    public void setSender(Long sender) {
        this.sender = sender;
    }

    public Long getPushScene() {
        return pushScene;
    }

    public void setPushScene(Long pushScene) {
        this.pushScene = pushScene;
    }

    public Long getMsgChannelId() {
        return msgChannelId;
    }

    public void setMsgChannelId(Long msgChannelId) {
        this.msgChannelId = msgChannelId;
    }

    public List<Long> getBizObj() {
        return bizObj;
    }

    public void setBizObj(List<Long> bizObj) {
        this.bizObj = bizObj;
    }
}
