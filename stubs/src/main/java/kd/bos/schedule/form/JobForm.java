/*
 * Stand-in for the platform's job-with-progress-form helper: the job runs at once through the
 * scheduler stand-in, then the view is asked to show the job's progress form (form
 * "bos_jobprogress", the job's caption, the run's id as custom param "taskId").
 */
package kd.bos.schedule.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class JobForm {
    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        FormShowParameter progress = new FormShowParameter();
        progress.setFormId("bos_jobprogress");
        progress.setCaption(jobFormInfo.getCaption());
        progress.setCustomParam("taskId", taskId);
        view.showForm(progress);
    }
}
