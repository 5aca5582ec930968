/*
 * Stand-in for the platform's scheduled task: the scheduler stand-in creates the task by its class
 * name and calls execute with the request context and the job's params. Progress is logged; a stop
 * requested through stop() ends the task at its next checkIsStop().
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractTask {
    private static final Log LOG = LogFactory.getLog(AbstractTask.class);

    private volatile boolean stopRequested;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        LOG.info("{} progress {}%: {}", getClass().getName(), percent, desc);
    }

    /** Ends the task when a stop was requested. */
    public void checkIsStop() {
        if (stopRequested) {
            throw new KDException(new ErrorCode("task %s stopped"), getClass().getName());
        }
    }

    public void stop() {
        stopRequested = true;
    }
}
