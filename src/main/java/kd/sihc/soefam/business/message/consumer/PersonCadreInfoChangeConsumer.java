/*
 * Consumes cadre-change messages whose JSON body carries a msgtype and a msgcontent list of global
 * person ids, and keeps soefam_filingperbase records in step with them. consumeMessage parses the
 * body and sends createCadreFile to setCadreInfo and quitCadreFile to exitCadre. Each handler
 * loads the affected filing bases and sets cadrefile and iscadre in memory. It then saves them,
 * updates the message white list and acks the message inside one transaction, so a failure rolls
 * back both writes and leaves the message unacked.
 */
package kd.sihc.soefam.business.message.consumer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.domain.msgwhitelist.MsgWhiteListDomainService;
import kd.sihc.soebs.business.message.apiconsumer.helper.CadreInfoConsumerHelper;
import kd.sihc.soefam.common.enums.FilingStatusEnum;

public class PersonCadreInfoChangeConsumer extends HRMessageConsumer {
    private static final Log LOG = LogFactory.getLog(PersonCadreInfoChangeConsumer.class);
    private static final String MSG_TYPE = "msgtype";
    private static final String MSG_CONTENT = "msgcontent";
    private static final HRBaseServiceHelper FILING_PER_BASE_HELPER = new HRBaseServiceHelper("soefam_filingperbase");
    private static final MsgWhiteListDomainService  MSG_WHITE_LIST_DOMAIN_SERVICE = new MsgWhiteListDomainService();


    /**
     * Detaches every filing base whose globalperson is in msgcontent from its cadre record by
     * setting cadrefile to 0 and iscadre to 0. The same msgcontent object is the IN filter value
     * and is cast to List<Long> for the white-list call, so it must be that list.
     */
    private void exitCadre(Map<String, Object> bodyMap, MessageAcker acker, String messageId) {
        Object globalPersonIdList = bodyMap.get(MSG_CONTENT);
        QFilter qFilter = new QFilter("globalperson", QCP.in, globalPersonIdList);
        DynamicObject[] filingPerBases = FILING_PER_BASE_HELPER.query("cadrefile,globalperson,iscadre", qFilter.toArray());
        for (DynamicObject filingPerBase : filingPerBases) {
            filingPerBase.set("cadrefile", 0L);
            filingPerBase.set("iscadre", 0);
        }
        // The save, the white-list change and the ack run in order; if either write throws, the
        // transaction is marked for rollback and the exception is rethrown before the ack runs.
        try(TXHandle tx = TX.required()) {
            try {
                FILING_PER_BASE_HELPER.update(filingPerBases);
                MSG_WHITE_LIST_DOMAIN_SERVICE.updateCadreFileNull((List<Long>) globalPersonIdList);
                acker.ack(messageId);
            } catch (Exception ex) {
                LOG.error("PersonCadreInfoChangeConsumer.exitCadre error :", ex);
                tx.markRollback();
                throw ex;
            }
        }
    }


    /**
     * Links filing bases to cadre records. Only cadre records whose businessstatus is "1" are
     * kept. They are mapped from global person id to cadre id, so if one person has several such
     * records, the last one read wins.
     */
    private void setCadreInfo(Map<String, Object> bodyMap, MessageAcker acker, String messageId) {
        Object globalPersonIdList = bodyMap.get(MSG_CONTENT);
        List<DynamicObject> cadreInfoList = Arrays.stream(CadreInfoConsumerHelper.getCadreByGlobalPersonIds((List<Long>) globalPersonIdList))
                .filter(dy -> "1".equals(dy.getString("businessstatus")))
                .collect(Collectors.toList());
        Map<Long, Long> cadreMap = new HashMap<>(cadreInfoList.size());
        for (DynamicObject cadreInfo : cadreInfoList) {
            cadreMap.put(cadreInfo.getLong("employee.globalperson.id"), cadreInfo.getLong("id"));
        }
        LOG.info("PersonCadreInfoChangeConsumer.onMessage cadreMap : {}", cadreMap);
        QFilter qFilter = new QFilter("globalperson", QCP.in, globalPersonIdList);
        QFilter qFilter1 = new QFilter("listtype", QCP.equals, "1");
        QFilter qFilter2 = new QFilter("listtype", QCP.equals, "2");
        String[] filingStatus = {FilingStatusEnum.UNREGISTERED.code,FilingStatusEnum.RECORDED.code};
        QFilter qFilter3 = new QFilter("filingstatus", QCP.in, filingStatus);
        // The return values of or and and are discarded, so the final condition relies on them
        // changing qFilter1 and qFilter in place: globalperson IN ids AND (listtype 1 OR listtype
        // 2 OR filingstatus unregistered or recorded).
        qFilter1.or(qFilter2).or(qFilter3);
        qFilter.and(qFilter1);
        DynamicObject[] filingPerBases = FILING_PER_BASE_HELPER.query("cadrefile,globalperson,iscadre", qFilter.toArray());
        // Rows whose person has no entry in cadreMap keep their values but are still saved below.
        // For example, with ids [1, 2] and only person 1 holding a status-"1" cadre record, only
        // person 1's rows get cadrefile and iscadre 1.
        for (DynamicObject filingPerBase : filingPerBases) {
            Long cadreId = cadreMap.get(filingPerBase.getLong("globalperson.id"));
            Optional.ofNullable(cadreId).ifPresent(id -> {
                filingPerBase.set("cadrefile", cadreId);
                filingPerBase.set("iscadre", 1);
            });
        }
        try(TXHandle tx = TX.required()) {
            try {
                FILING_PER_BASE_HELPER.update(filingPerBases);
                // The white list receives the same cadreMap, so it only hears about persons with a
                // status-"1" cadre record.
                MSG_WHITE_LIST_DOMAIN_SERVICE.updateCadreFile(cadreMap);
                acker.ack(messageId);
            } catch (Exception ex) {
                LOG.error("PersonCadreInfoChangeConsumer.setCadreInfo error :", ex);
                tx.markRollback();
                throw ex;
            }
        }
    }



    @Override
    protected void beforeConsumeMessage(Object message, String messageId, boolean resend, MessageAcker acker) {}

    @Override
    protected void consumeMessage(Object body, String messageId, boolean isRedelivery, MessageAcker acker) {
        LOG.info("PersonCadreInfoChangeConsumer.consumeMessage body : {} messageId : {}  resend : {}", body.toString(), messageId, isRedelivery);
        // The body is read through its string form, so it must be a JSON object text.
        Map<String, Object> bodyMap = (Map<String, Object>)SerializationUtils.fromJsonString(body.toString(), Map.class);
        Object msgType = bodyMap.get(MSG_TYPE);
        // Any other msgtype, or a missing one, falls through both branches, and the message is
        // never acked here.
        if("createCadreFile".equals(msgType)) {
            this.setCadreInfo(bodyMap, acker, messageId);
        } else if("quitCadreFile".equals(msgType)) {
            this.exitCadre(bodyMap, acker, messageId);
        }
    }

    @Override
    protected void afterConsumeMessage(Object message, String messageId, boolean resend, MessageAcker acker) {}
}
