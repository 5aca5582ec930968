/*
 * Stand-in for the remote shared-service-centre task service (ssc/task ITaskService). Tasks are
 * records of "ssc_task" in the store: billid, entitynumber, tasklevel, sourcetype, state,
 * currentperson (the global person holding the task, 0 for none), operator and endtime. A new task
 * waits to be taken ("toallocation"); a host puts a taken task in place by setting its state to
 * "inprocess" and its currentperson. Completing needs the holder, terminating an open task, and
 * only a task not yet taken can be deleted. Each change answers {"success", "data": one
 * {taskId, success, message} per task asked for}.
 */
package kd.bos.stubs.remote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TaskService {
    public static final String TO_ALLOCATE = "toallocation";
    public static final String PROCESSING = "inprocess";
    public static final String COMPLETED = "completed";
    public static final String TERMINATED = "terminated";

    private static final HRBaseServiceHelper TASK = new HRBaseServiceHelper("ssc_task");

    /** Request {entityNumber, billId, taskLevel, sourceType}; answers {success, data: the task id}. */
    public Map<String, Object> createTask4HRNotActivity(Map<?, ?> param) {
        DynamicObject task = TASK.generateEmptyDynamicObject();
        task.set("billid", param.get("billId"));
        task.set("entitynumber", param.get("entityNumber"));
        task.set("tasklevel", param.get("taskLevel"));
        task.set("sourcetype", param.get("sourceType"));
        task.set("state", TO_ALLOCATE);
        task.set("currentperson", 0L);
        TASK.saveOne(task);
        return reply(true, task.getLong("id"));
    }

    /**
     * Request {billIds (or billId), entityNumber (optional)}; answers {success, data: one
     * {taskId, billId, entityNumber, state, currentPersonId} per stored task of those bills}.
     */
    public Map<String, Object> taskQueryByBillId(Map<?, ?> param) {
        Object billIds = param.get("billIds") != null ? param.get("billIds") : param.get("billId");
        QFilter filter = new QFilter("billid", "in", billIds instanceof Collection ? billIds : Collections.singletonList(billIds));
        if (param.get("entityNumber") != null) {
            filter.and("entitynumber", "=", param.get("entityNumber"));
        }
        List<Map<String, Object>> tasks = new ArrayList<>();
        for (DynamicObject task : TASK.query(null, filter.toArray())) {
            Map<String, Object> row = new HashMap<>(8);
            row.put("taskId", task.getLong("id"));
            row.put("billId", task.getLong("billid"));
            row.put("entityNumber", task.getString("entitynumber"));
            row.put("state", task.getString("state"));
            row.put("currentPersonId", task.getLong("currentperson"));
            tasks.add(row);
        }
        return reply(true, tasks);
    }

    /** Request {list: [{taskId, currentPersonId}]}: the holder completes a task being processed. */
    public Map<String, Object> taskApproveByComplete(Map<?, ?> param) {
        return change(param, false, (task, item) -> {
            if (!PROCESSING.equals(task.getString("state"))) {
                return "task is not being processed";
            }
            if (task.getLong("currentperson") != number(item.get("currentPersonId"))) {
                return "task is held by another person";
            }
            task.set("state", COMPLETED);
            return null;
        });
    }

    /** Request {list: [{taskId, currentPersonId, operatorId}]}: ends an open task. */
    public Map<String, Object> taskApproveByTerminate(Map<?, ?> param) {
        return change(param, false, (task, item) -> {
            if (!TO_ALLOCATE.equals(task.getString("state")) && !PROCESSING.equals(task.getString("state"))) {
                return "task is already closed";
            }
            task.set("state", TERMINATED);
            task.set("operator", number(item.get("operatorId")));
            return null;
        });
    }

    /** Request {list: [{taskId, currentPersonId}]}: deletes a task that nobody has taken. */
    public Map<String, Object> taskDeleteByTaskId(Map<?, ?> param) {
        return change(param, true, (task, item) -> TO_ALLOCATE.equals(task.getString("state")) ? null : "task has been taken");
    }

    private interface Change {
        /** Applies the change to the task and returns null, or returns why it cannot. */
        String apply(DynamicObject task, Map<?, ?> item);
    }

    private Map<String, Object> change(Map<?, ?> param, boolean delete, Change change) {
        boolean allDone = true;
        List<Map<String, Object>> results = new ArrayList<>();
        Object list = param.get("list");
        for (Object one : list instanceof Collection ? (Collection<?>) list : Collections.emptyList()) {
            Map<?, ?> item = (Map<?, ?>) one;
            long taskId = number(item.get("taskId"));
            DynamicObject task = TASK.queryOne(taskId);
            String failure = task == null ? "no such task" : change.apply(task, item);
            if (failure == null && delete) {
                TASK.delete(new Object[] {taskId});
            } else if (failure == null) {
                task.set("endtime", new Date());
                TASK.updateOne(task);
            }
            Map<String, Object> result = new HashMap<>(4);
            result.put("taskId", taskId);
            result.put("success", failure == null);
            result.put("message", failure == null ? "success" : failure);
            results.add(result);
            allDone &= failure == null;
        }
        return reply(allDone, results);
    }

    private static long number(Object value) {
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    private static Map<String, Object> reply(boolean success, Object data) {
        Map<String, Object> reply = new HashMap<>(2);
        reply.put("success", success);
        reply.put("data", data);
        return reply;
    }
}
