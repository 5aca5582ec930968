/*
 * Ends the shared-service-center tasks linked to a batch of bills and returns the ids of those
 * bills' in-progress tasks. When the center is enabled, it looks up each bill's tasks and sends
 * them to the external task service as a "list" of parameter maps. If pageSource is "1",
 * in-progress tasks are completed. Otherwise unallocated tasks are deleted first, then in-progress
 * tasks are terminated.
 */
package kd.sihc.soefam.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.Pair;
import kd.sihc.soefam.business.application.external.task.SscTaskExternalService;
import kd.sihc.soefam.business.application.external.task.SscTaskQueryServiceHelper;
import kd.sihc.soefam.common.utils.BaseDataConfigUtil;

/**
 * @description: 共享服务中心单据相关待办任务处理服务
 */
public class SscTaskService {

    private static final Log LOG = LogFactory.getLog(SscTaskService.class);

    /**
     * The result maps from the external calls are only logged. The returned list is built from
     * processTaskMap on either branch.
     */
    public static List<Long> shareTaskHandle(List<Long> billIds, String pageSource, String entityNumber) {
        //判断是否启用共享服务中心
        boolean openHrSsc = BaseDataConfigUtil.getOpenHrSsc();
        //没启用，结束
        if (!openHrSsc) {
            // A disabled center returns an empty list without querying anything.
            return Lists.newArrayListWithExpectedSize(2);
        }
        LOG.info("SscTaskService.shareTaskHandle.billIds:{}", billIds);
        // The pair's key holds tasks awaiting allocation and its value holds tasks in progress;
        // both map task id to global person id.
        Pair<Map<Long, Long>, Map<Long, Long>> tasks = SscTaskQueryServiceHelper.getTasksByBillId(billIds, entityNumber);
        Map<Long, Long> toAllocationTaskMap = tasks.getKey();
        Map<Long, Long> processTaskMap = tasks.getValue();
        LOG.info("SscTaskService.shareTaskHandle.toAllocationTaskMap:{}", toAllocationTaskMap);
        LOG.info("SscTaskService.shareTaskHandle.processTaskMap:{}", processTaskMap);
        Map<String, Object> paramMap = new HashMap<>(16);
        List<Map<String, Object>> paramList = new ArrayList<>(10);
        //pageSource为1时，完成待处理任务
        if ("1".equals(pageSource)) {
            // Completion is sent as the person already holding each task.
            processTaskMap.forEach((taskId, globalPersonId) -> {
                Map<String, Object> taskParam = new HashMap<>(16);
                taskParam.put("taskId", taskId);
                taskParam.put("currentPersonId", globalPersonId);
                paramList.add(taskParam);
            });
            paramMap.put("list", paramList);
            LOG.info("SscTaskService.shareTaskHandle.complete.paramMap:{}", paramMap);
            Map<String, Object> completeResultMap = SscTaskExternalService.taskApproveByComplete(paramMap);
            LOG.info("SscTaskService.shareTaskHandle.complete.completeResultMap:{}", completeResultMap);
        } else {
            //删除待领取任务
            toAllocationTaskMap.forEach((taskId, globalPersonId) -> {
                Map<String, Object> taskParam = new HashMap<>(16);
                taskParam.put("taskId", taskId);
                // For deleted tasks the current user is sent as currentPersonId, and the person id
                // from the map is ignored.
                taskParam.put("currentPersonId", UserServiceHelper.getCurrentUserId());
                paramList.add(taskParam);
            });
            paramMap.put("list", paramList);
            LOG.info("SscTaskService.shareTaskHandle.delete.paramMap:{}", paramMap);
            Map<String, Object> deleteResultMap = SscTaskExternalService.taskDeleteByTaskId(paramMap);
            LOG.info("SscTaskService.shareTaskHandle.delete.deleteResultMap:{}", deleteResultMap);
            // paramMap and paramList are reused, so without clearing them the terminate call would
            // also receive the delete entries.
            paramMap.clear();
            paramList.clear();
            //结束待处理任务
            processTaskMap.forEach((taskId, globalPersonId) -> {
                Map<String, Object> taskParam = new HashMap<>(16);
                taskParam.put("taskId", taskId);
                taskParam.put("currentPersonId", globalPersonId);
                // The task holder stays the currentPersonId, and the current user is sent
                // separately as operatorId.
                taskParam.put("operatorId", UserServiceHelper.getCurrentUserId());
                paramList.add(taskParam);
            });
            paramMap.put("list", paramList);
            LOG.info("SscTaskService.shareTaskHandle.terminate.paramMap:{}", paramMap);
            Map<String, Object> terminateResultMap = SscTaskExternalService.taskApproveByTerminate(paramMap);
            LOG.info("SscTaskService.shareTaskHandle.terminate.terminateResultMap:{}", terminateResultMap);
        }
        // For example, if processTaskMap is {101→7, 102→8}, this returns [101, 102].
        return new ArrayList<>(processTaskMap.keySet());
    }
}
