/*
 * Stand-in for the sibling module's message content: one message to send, as the message
 * service hands it over (text, channel, the business objects it concerns), and the id of the
 * message once it is logged.
 */
package kd.sihc.soebs.common.constants.dto.message;

import java.util.List;

public class MessageContentDO {
    private String messageContent;
    private String channelNumber;
    private List<Long> busObjId;
    private Long msgChannelId;
    private Long msgId;

    public String getMessageContent() {
        return messageContent;
    }

    public String getChannelNumber() {
        return channelNumber;
    }

    public List<Long> getBusObjId() {
        return busObjId;
    }

    public Long getMsgChannelId() {
        return msgChannelId;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public void setChannelNumber(String channelNumber) {
        this.channelNumber = channelNumber;
    }

    public void setBusObjId(List<Long> busObjId) {
        this.busObjId = busObjId;
    }

    public void setMsgChannelId(Long msgChannelId) {
        this.msgChannelId = msgChannelId;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }
}
