/*
 * Handles a business event whose source is a JSON array of records. It collects their
 * "businesskey" values and loads the matching change records through IChgRecordWrapperService. It
 * then takes each record's employee id and hands that list to FilPersonMgDomainService to refresh
 * the filing persons' employment, position and organization relations. The domain service is
 * created once in a static field and shared by all calls.
 */
package kd.sihc.soefam.business.application.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.sihc.soebs.business.infrastructure.client.IChgRecordWrapperService;
import kd.sihc.soefam.business.domain.filingspersonmg.FilPersonMgDomainService;

public class UpdateFilPersonEventServicePlugin implements IEventServicePlugin {
    private static final Log LOGGER = LogFactory.getLog(UpdateFilPersonEventServicePlugin.class);
    private static final FilPersonMgDomainService FILPERSONMG_DOMAIN_SERVICE = FilPersonMgDomainService.init();

    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {
        try {
            String source = kdBizEvent.getSource();
            long eventId = kdBizEvent.getEventId();
            JSONArray jsonArray = JSON.parseArray(source);
            // An empty array skips all queries, but the event id is still returned below, just as
            // for a processed event.
            if (jsonArray.size() == 0) {
                LOGGER.info("UpdateFilPersonEventServicePlugin.handleEvent JSONArray is empty, nothing to process.");
            } else {
                List<Long> businessKeyList = parseJsonArrayToSyncBusinessKey(jsonArray);
                LOGGER.info("UpdateFilPersonEventServicePlugin.handleEvent businessKeyList {}", businessKeyList);
                // 根据变动记录更新备案人员的任职信息
                DynamicObject[] chgRecordDyns = IChgRecordWrapperService.getInstance().queryChgRecordDyns(businessKeyList, null);
                // An empty result is only logged and the flow goes on, so the domain service then
                // receives an empty employee list.
                if (HRArrayUtils.isEmpty(chgRecordDyns)) {
                    LOGGER.warn("UpdateFilPersonEventServicePlugin.handleEvent chgRecordDyns is empty");
                }
                // Yields one id per change record, in record order, with duplicates kept: two
                // records for the same employee give that id twice.
                List<Long> employeeIds = Arrays.stream(chgRecordDyns)
                        .map(chgRecordDyn -> chgRecordDyn.getLong("employee.id"))
                        .collect(Collectors.toList());
                FILPERSONMG_DOMAIN_SERVICE.updateFilPersonEmpPosOrgRel(employeeIds);
            }
            return eventId;
        } catch (Exception e) {
            LOGGER.error("UpdateFilPersonEventServicePlugin.handleEvent  fail");
            // Rethrown after logging so the caller sees the failure; the log entry records only
            // that handling failed.
            throw e;
        }
    }

    /**
     * Keeps input order and skips entries that are null or have no "businesskey", e.g.
     * [{"businesskey":5}, null, {"x":1}] gives [5]. The list is sized for the case where every
     * entry has a key.
     */
    private List<Long> parseJsonArrayToSyncBusinessKey(JSONArray jsonArray) {
        int size = jsonArray.size();
        List<Long> businessKeyList = Lists.newArrayListWithCapacity(size);
        for (int i = 0; i < size; i++) {
            // 获取数组中的每个JSON对象
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if (jsonObject == null) {
                // 安全处理空对象
                LOGGER.warn("JSON object at index {} is null", i);
            } else {
                // 提取businesskey字段值
                Long businessKey = jsonObject.getLong("businesskey");
                // 检查字段是否存在
                if (businessKey != null) {
                    businessKeyList.add(businessKey);
                }

            }
        }
        return businessKeyList;
    }
}
