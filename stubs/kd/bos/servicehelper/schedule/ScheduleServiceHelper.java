// Stand-in for the platform's scheduler service (kd.bos.servicehelper.schedule): runs a job's task class at once, in this JVM.
package kd.bos.servicehelper.schedule;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {
    private static final Log LOG = LogFactory.getLog(ScheduleServiceHelper.class);

    private ScheduleServiceHelper() {
    }

    /** Instantiates the job's task class and runs it synchronously; a failure is rethrown unchecked. */
    public static void dispatch(JobInfo jobInfo) {
        LOG.info("ScheduleServiceHelper.dispatch {}", jobInfo);
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e, new ErrorCode("", "Cannot create task " + jobInfo.getTaskClassname() + ": " + e));
        }
        try {
            task.execute(RequestContext.get(), jobInfo.getParams() == null ? new HashMap<>() : jobInfo.getParams());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }
}
