package kd.sihc.soefam.business.application.external.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.Pair;

/**
 * 共享服务中心任务查询: reads the tasks of bills from the shared-service-centre task service.
 * The request is {entityNumber, billIds}; the reply holds under "data" one map per task with
 * taskId, billId, state ("toallocation" awaiting allocation, "inprocess" being handled, other
 * states are done) and currentPersonId (the global person handling it).
 */
public class SscTaskQueryServiceHelper {

    /**
     * 查询单据的待领取任务与待处理任务
     *
     * @param billIds      单据id
     * @param entityNumber 单据实体编码
     * @return key 待领取任务，value 待处理任务，均为任务id与处理人id的对应
     */
    @SuppressWarnings("unchecked")
    public static Pair<Map<Long, Long>, Map<Long, Long>> getTasksByBillId(List<Long> billIds, String entityNumber) {
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("entityNumber", entityNumber);
        paramMap.put("billIds", billIds);
        Map<String, Object> result = SscTaskExternalService.taskQueryByBillId(paramMap);
        Map<Long, Long> toAllocationTaskMap = new HashMap<>(16);
        Map<Long, Long> processTaskMap = new HashMap<>(16);
        Object data = result == null ? null : result.get("data");
        if (data instanceof List) {
            for (Map<String, Object> task : (List<Map<String, Object>>) data) {
                Long taskId = toLong(task.get("taskId"));
                Long personId = toLong(task.get("currentPersonId"));
                if ("toallocation".equals(task.get("state"))) {
                    toAllocationTaskMap.put(taskId, personId);
                } else if ("inprocess".equals(task.get("state"))) {
                    processTaskMap.put(taskId, personId);
                }
            }
        }
        return new Pair<>(toAllocationTaskMap, processTaskMap);
    }

    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? null : Long.valueOf(value.toString().trim());
    }
}
