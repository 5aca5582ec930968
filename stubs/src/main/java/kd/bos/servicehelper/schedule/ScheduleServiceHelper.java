/*
 * Stand-in for the platform's scheduler: a dispatched job runs at once in this JVM. The task class
 * named by the job is created by its name and its execute is called with the current request
 * context and the job's params. As with the scheduler, a failing task is logged, not thrown to the
 * one who dispatched it.
 */
package kd.bos.servicehelper.schedule;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {
    private static final Log LOG = LogFactory.getLog(ScheduleServiceHelper.class);

    private ScheduleServiceHelper() {
    }

    /** Runs the job's task and returns the id of this run. */
    public static String dispatch(JobInfo jobInfo) {
        String taskId = UUID.randomUUID().toString();
        Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<>() : jobInfo.getParams();
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), params);
            LOG.info("job {} ({}) task {} done", jobInfo.getId(), jobInfo.getTaskClassname(), taskId);
        } catch (Exception e) {
            LOG.error("job " + jobInfo.getId() + " (" + jobInfo.getTaskClassname() + ") failed", e);
        }
        return taskId;
    }
}
