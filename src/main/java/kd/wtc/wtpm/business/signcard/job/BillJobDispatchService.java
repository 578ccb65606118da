/*
 * Runs a bill job (an AbstractTask named by the param's class name) with the param's values as
 * job parameters: in the calling thread when the param is sync, otherwise as a platform job
 * through the schedule service.
 */
package kd.wtc.wtpm.business.signcard.job;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdDispatchTaskParam;

public class BillJobDispatchService {

    private static final Log LOG = LogFactory.getLog(BillJobDispatchService.class);

    private BillJobDispatchService() {
    }

    /**
     * 分发单据任务
     */
    public static void dispatchBillTask(AdDispatchTaskParam param) {
        // The task sees the same map shape in both modes, since the sync path also goes through
        // toJobParams.
        Map<String, Object> params = toJobParams(param);
        LOG.info("BillJobDispatchService.dispatchBillTask class:{} opType:{} sync:{}", param.getClassName(), param.getOpType(), param.isSync());
        if (param.isSync()) {
            try {
                // The class must be an AbstractTask with a public no-argument constructor; a wrong
                // type raises ClassCastException, which the next catch rethrows as is.
                AbstractTask task = (AbstractTask) Class.forName(param.getClassName()).getDeclaredConstructor().newInstance();
                task.execute(RequestContext.get(), params);
            } catch (RuntimeException e) {
                // Unchecked exceptions from the task reach the caller unchanged.
                throw e;
            } catch (Exception e) {
                LOG.error("BillJobDispatchService.dispatchBillTask error", e);
                // Checked failures, such as an unknown class name, are logged and wrapped with an
                // empty error code.
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
            return;
        }
        JobInfo jobInfo = new JobInfo();
        // For example, opType audit gives the job name wtpm_billjob_audit.
        jobInfo.setName("wtpm_billjob_" + param.getOpType());
        jobInfo.setAppId("wtpm");
        jobInfo.setTaskClassname(param.getClassName());
        jobInfo.setParams(params);
        // Dispatch returns at once; errors of the scheduled job do not reach this caller.
        ScheduleServiceHelper.dispatch(jobInfo);
    }

    static Map<String, Object> toJobParams(AdDispatchTaskParam param) {
        // className and sync are not written, so a task built from these params sees neither.
        Map<String, Object> params = new HashMap<>(16);
        params.put("opType", param.getOpType());
        // The enum travels as its name and is turned back by valueOf in toTaskParam.
        params.put("billType", param.getBillType() == null ? null : param.getBillType().name());
        // dataIds is copied into a list, with an empty list for null, so the task never gets null
        // ids.
        params.put("dataIds", param.getDataIds() == null ? new ArrayList<Long>(0) : new ArrayList<>(param.getDataIds()));
        params.put("startDate", param.getStartDate());
        params.put("endDate", param.getEndDate());
        params.put("needGenSignCard", param.isNeedGenSignCard());
        return params;
    }

    static AdDispatchTaskParam toTaskParam(Map<String, Object> params) {
        AdDispatchTaskParam param = new AdDispatchTaskParam();
        param.setOpType((String) params.get("opType"));
        Object billType = params.get("billType");
        if (billType != null) {
            // An unknown name throws IllegalArgumentException.
            param.setBillType(SignCardBillTypeEnum.valueOf(billType.toString()));
        }
        Set<Long> dataIds = new HashSet<>(16);
        Object ids = params.get("dataIds");
        // Any Number element is accepted, so ids stored as Integer still read as long; duplicates
        // collapse in the set, and a non-collection value gives no ids.
        if (ids instanceof Collection) {
            for (Object id : (Collection<?>) ids) {
                dataIds.add(((Number) id).longValue());
            }
        }
        param.setDataIds(dataIds);
        param.setStartDate((Date) params.get("startDate"));
        param.setEndDate((Date) params.get("endDate"));
        // A missing or non-Boolean value reads as false.
        param.setNeedGenSignCard(Boolean.TRUE.equals(params.get("needGenSignCard")));
        return param;
    }
}
