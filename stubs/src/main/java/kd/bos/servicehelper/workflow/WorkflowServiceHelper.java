/*
 * Stand-in for the platform's workflow service (workflow engine, not rebuilt): a request to show a
 * bill's flowchart on a page is only recorded, so that a caller can see it was asked for.
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WorkflowServiceHelper {
    private static final Log LOG = LogFactory.getLog(WorkflowServiceHelper.class);
    private static final List<Object[]> FLOWCHARTS_SHOWN = new ArrayList<>();

    private WorkflowServiceHelper() {
    }

    public static void viewFlowchart(String pageId, Object billId) {
        LOG.info("flowchart of bill {} shown on page {}", billId, pageId);
        FLOWCHARTS_SHOWN.add(new Object[] {pageId, billId});
    }

    /** The (pageId, billId) pairs of the flowcharts shown so far. */
    public static List<Object[]> getFlowchartsShown() {
        return Collections.unmodifiableList(FLOWCHARTS_SHOWN);
    }
}
