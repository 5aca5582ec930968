/*
 * Records reminder messages in the soefam_reminderrecord entity. getMsgRecordDTOS turns message
 * contents into DTOs that share one batch id; each DTO gets a fresh message id, which is also
 * written back onto its content object. saveMessageByMsgIds then stores one record per business
 * object of each DTO. Later calls find those records by message id to change their send status,
 * either from a parameter map or from DTOs of channel "2", and getDynamicObjects reads back the
 * records of one business object.
 */
package kd.sihc.soefam.business.domain.messagerecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.util.SnowFlake;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soebs.common.constants.dto.message.MsgRecordDTO;
import kd.sihc.soefam.common.constants.MsgRecordConstant;

import org.jetbrains.annotations.NotNull;

public class MessageRecordDomainService implements MsgRecordConstant {

    /**
     * Shared by every method and instance; all reads and writes go through this one helper.
     */
    private final static HRBaseServiceHelper REMINDERRECORDSERVICEHELPER = new HRBaseServiceHelper("soefam_reminderrecord");

    /**
     * Loads every record whose msglogid is in the map's "msgid" value, copies the map's
     * "pushstatus" into sendstatus, and writes them all back in one update; if nothing matches, an
     * empty array is updated.
     */
    public void updateMsgRecordsByMap(HashMap<String, Object> paramMap) {
        QFilter qFilter = new QFilter("msglogid", "in", paramMap.get("msgid"));
        DynamicObject[] updateMsgStatusDynamicObject = REMINDERRECORDSERVICEHELPER.query("msglogid,sendstatus", qFilter.toArray());
        for (DynamicObject dynamicObject : updateMsgStatusDynamicObject) {
            dynamicObject.set("sendstatus", paramMap.get("pushstatus"));
            dynamicObject.set("msglogid", paramMap.get("msgid"));
        }
        REMINDERRECORDSERVICEHELPER.update(updateMsgStatusDynamicObject);
    }

    /**
     * Returns every record of one business object, with only the listed fields loaded.
     */
    public DynamicObject[] getDynamicObjects(Long pkId) {
        QFilter qFilter = new QFilter("bizobj", "=", pkId);
        return REMINDERRECORDSERVICEHELPER.query("bizobj,pushscene"
                + ",sendchannel,sendstatus"
                + ",sender,sendtime,"
                + "msgcontent_tag"
                + ",msglogid,msgbatchid,msgchannel", qFilter.toArray());
    }

    /**
     * Only DTOs with send channel "2" count, and each DTO needs a non-null channel and status.
     * Matching records are loaded in full, and each takes its status from the first DTO with its
     * message id: status "1" becomes "2", and anything else becomes "0".
     */
    public void updateIntoStorage(List<MsgRecordDTO> msgRecordDTOs) {
        List<MsgRecordDTO> msgRecordDTOList = msgRecordDTOs.stream().filter((MsgRecordDTO msgRecordDTO) -> msgRecordDTO.getSendChannel().equals("2")).collect(Collectors.toList());
        Map<Long, List<MsgRecordDTO>> messageIdMap = msgRecordDTOList.stream().collect(Collectors.groupingBy(MsgRecordDTO::getMsgID));
        List<Long> msgIdList = msgRecordDTOList.stream().map(MsgRecordDTO::getMsgID).collect(Collectors.toList());
        QFilter qFilter = new QFilter("msglogid", "in", msgIdList);
        DynamicObject[] readMsgDynamicObject = REMINDERRECORDSERVICEHELPER.loadDynamicObjectArray(qFilter.toArray());
        for (DynamicObject dynamicObject : readMsgDynamicObject) {
            List<MsgRecordDTO> msgRecordDTOS = messageIdMap.get(dynamicObject.get("msglogid"));
            dynamicObject.set("sendstatus", msgRecordDTOS.get(0).getSendStatus().equals("1") ? "2" : "0");
        }
        REMINDERRECORDSERVICEHELPER.update(readMsgDynamicObject);
    }

    /**
     * Builds one row per business object of each DTO, so two DTOs with three and one business
     * objects give four rows, all saved in a single call. sendtime is stamped when the row is
     * built, not taken from the DTO.
     */
    public void saveMessageByMsgIds(List<MsgRecordDTO> msgRecordDTOList) {
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        for (MsgRecordDTO msgRecordDTO : msgRecordDTOList) {
            for (Long bizObjId : msgRecordDTO.getBizObj()) {
                DynamicObject dynamicObject = REMINDERRECORDSERVICEHELPER.generateEmptyDynamicObject();
                dynamicObject.set("pushscene", msgRecordDTO.getPushScene().toString());
                dynamicObject.set("sendchannel", msgRecordDTO.getSendChannel());
                dynamicObject.set("sendstatus", msgRecordDTO.getSendStatus());
                dynamicObject.set("sender", msgRecordDTO.getSender());
                dynamicObject.set("sendtime", new Date());
                dynamicObject.set("msgcontent_tag", msgRecordDTO.getMsgContent());
                dynamicObject.set("msglogid", msgRecordDTO.getMsgID());
                dynamicObject.set("bizobj", bizObjId);
                dynamicObject.set("msgbatchid", msgRecordDTO.getMsgBatchId());
                dynamicObject.set("msgchannel", msgRecordDTO.getMsgChannelId());
                dynamicObjects.add(dynamicObject);
            }
        }
        DynamicObject[] dynamicObjectsArray = new DynamicObject[dynamicObjects.size()];
        int num = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObjectsArray[num++] = dynamicObject;
        }
        REMINDERRECORDSERVICEHELPER.save(dynamicObjectsArray);
    }

    @NotNull
    public List<MsgRecordDTO> getMsgRecordDTOS(List<MessageContentDO> messageContentDOList, String pushScene) {
        // One batch id is drawn per call, so every DTO built here shares it.
        SnowFlake snowFlake = new SnowFlake(2L, 3L);
        long msgBatchId = snowFlake.nextId();
        List<MsgRecordDTO> msgRecordDTOList = new ArrayList<>(messageContentDOList.size());
        for (MessageContentDO messageContentDO : messageContentDOList) {
            MsgRecordDTO msgRecordDTO = new MsgRecordDTO();
            calculateMessageDTO(messageContentDO, msgRecordDTO);
            msgRecordDTO.setMsgContent(messageContentDO.getMessageContent());
            msgRecordDTO.setSendChannel(messageContentDO.getChannelNumber());
            msgRecordDTO.setMsgBatchId(msgBatchId);
            msgRecordDTO.setSender(UserServiceHelper.getCurrentUserId());
            msgRecordDTO.setBizObj(messageContentDO.getBusObjId());
            msgRecordDTO.setSendStatus("1");
            // After the first pass, pushScene already holds a code, so later iterations fall to
            // default and keep it; for example, "recremain" becomes 2020 for every DTO. Any other
            // value must already be numeric, or Long.valueOf throws.
            switch (pushScene) {
                case "instoreremin":
                    pushScene = "2010";
                    break;
                case "recremain":
                    pushScene = "2020";
                    break;
                case "returnremain":
                    pushScene = "2030";
                    break;
                case "repremain":
                    pushScene = "2040";
                    break;
                case "outremain":
                    pushScene = "2050";
                    break;
                default:
                    break;
            }
            msgRecordDTO.setPushScene(Long.valueOf(pushScene));
            msgRecordDTO.setMsgChannelId(messageContentDO.getMsgChannelId());
            msgRecordDTOList.add(msgRecordDTO);
        }
        return msgRecordDTOList;
    }

    /**
     * Draws a new long id from the wf_msg_message sequence and stores it on both objects, so the
     * caller's content object is changed too and later lookups by msglogid match it.
     */
    private void calculateMessageDTO(MessageContentDO messageContentDO, MsgRecordDTO msgRecordDTO) {
        long messageId = ORM.create().genLongId("wf_msg_message");
        messageContentDO.setMsgId(messageId);
        msgRecordDTO.setMsgID(messageId);
    }
}
