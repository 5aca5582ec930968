/*
 * Checks the life of reminder message records. getMsgRecordDTOS turns per-channel message contents
 * into DTOs, saveMessageByMsgIds stores one record per certificate and message, and
 * updateIntoStorage and then updateMsgRecordsByMap change the send status. The test calls them in
 * that order and reads records back with getDynamicObjects per certificate id.
 */
package kd.sihc.soefam.business.domain.messagerecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soebs.common.constants.dto.message.MsgRecordDTO;

class MessageRecordDomainServiceTest {
    private final MessageRecordDomainService service = new MessageRecordDomainService();

    private static MessageContentDO content(String channel, Long... certIds) {
        // One channel's message to the given certificates; the channel id is always 7 here.
        MessageContentDO content = new MessageContentDO();
        content.setMessageContent("Please collect your certificate");
        content.setChannelNumber(channel);
        content.setBusObjId(Arrays.asList(certIds));
        content.setMsgChannelId(7L);
        return content;
    }

    @Test
    void remindersToTwoCertificatesAreRecordedAndTheirSendStatusUpdated() {
        long certA = ORM.create().genLongId("soefam_certificate");
        long certB = ORM.create().genLongId("soefam_certificate");

        // Channel "2" goes to both certificates and channel "1" goes to certA only. The DTO list
        // follows the order of the contents.
        List<MsgRecordDTO> dtos = service.getMsgRecordDTOS(Arrays.asList(content("2", certA, certB), content("1", certA)),
                "recremain");
        MsgRecordDTO sys = dtos.get(0);
        MsgRecordDTO sms = dtos.get(1);
        // Both DTOs share one batch id but have different message ids. The "recremain" scene maps
        // to push scene 2020 and the send status starts at 1.
        assertEquals(sys.getMsgBatchId(), sms.getMsgBatchId());
        assertNotEquals(sys.getMsgID(), sms.getMsgID());
        assertEquals("2020|2020|1", sys.getPushScene() + "|" + sms.getPushScene() + "|" + sys.getSendStatus());
        assertEquals(RequestContext.get().getCurrUserId(), (long) sys.getSender());

        service.saveMessageByMsgIds(dtos);
        DynamicObject[] historyA = service.getDynamicObjects(certA);
        // certA gets one record per message, so two, and certB gets one.
        assertEquals(2, historyA.length);
        assertEquals(1, service.getDynamicObjects(certB).length);
        for (DynamicObject record : historyA) {
            assertEquals("2020|1|" + sys.getMsgBatchId(), record.getString("pushscene") + "|"
                    + record.getString("sendstatus") + "|" + record.getLong("msgbatchid"));
        }

        service.updateIntoStorage(dtos);
        // After updateIntoStorage, the channel-"2" message's record reads "2" while the
        // channel-"1" message's record stays "1".
        assertEquals("2", status(certB, sys));
        assertEquals("1", status(certA, sms));

        HashMap<String, Object> pushResult = new HashMap<>();
        pushResult.put("msgid", sms.getMsgID());
        pushResult.put("pushstatus", "0");
        // A push result with msgid and pushstatus "0" updates only the records of that message.
        // certA's other record keeps "2".
        service.updateMsgRecordsByMap(pushResult);
        assertEquals("0", status(certA, sms));
        assertEquals("2", status(certA, sys));
    }

    /** The send status of the record of this message about this certificate. */
    private String status(long certId, MsgRecordDTO dto) {
        // Finds this message's record in the certificate's history by msglogid. Returning "no
        // record" makes a missing record fail the assertion with a readable value.
        for (DynamicObject record : service.getDynamicObjects(certId)) {
            if (record.getLong("msglogid") == dto.getMsgID()) {
                return record.getString("sendstatus");
            }
        }
        return "no record";
    }
}
