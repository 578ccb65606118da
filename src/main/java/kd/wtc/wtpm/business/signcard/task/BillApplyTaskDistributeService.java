/*
 * Routes a bill-apply task to a handler picked by its "taskCategory" parameter, and separately
 * records every detail of a task as stopped and not run. distribute takes SupSignTaskHandleService
 * for "wtpm_supsign" and SignCardTaskHandleService for any other value, then runs that handler's
 * doTaskProcess. Callers use the single shared instance returned by getInstance.
 */
package kd.wtc.wtpm.business.signcard.task;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.caltask.common.WTCCalTaskDetailEntity;
import kd.wtc.wtbs.business.helper.WTCTaskServiceHelper;
import kd.wtc.wtbs.business.task.executor.WTCTaskParam;
import kd.wtc.wtbs.common.bean.WTCBeanFactoryDefault;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;

/**
 * 补签卡单据分发任务
 */
public class BillApplyTaskDistributeService {

    private static final Log LOG = LogFactory.getLog(BillApplyTaskDistributeService.class);
    private static final BillApplyTaskDistributeService SERVICE = new BillApplyTaskDistributeService();
    private static final WTCBeanFactoryDefault BEAN_FACTORY = new WTCBeanFactoryDefault();


    public static BillApplyTaskDistributeService getInstance() {
        return SERVICE;
    }

    public void distribute(WTCTaskParam taskParams) {
        LOG.info("BillApplyTaskDistributeService.begin distribute");
        Map<String, Object> params = taskParams.getParams();
        try {
            BillApplyTaskHandleService service = getDispatchService(params);
            service.doTaskProcess(taskParams);
        } catch (Exception ex) {
            LOG.error("BillApplyTaskDistributeService.execute.error", ex);
            // Rethrown after logging so the caller still sees the failure; distribute declares no
            // checked exceptions, so only unchecked ones can reach this point.
            throw ex;
        }
    }

    private BillApplyTaskHandleService getDispatchService(Map<String, Object> params) {
        String taskCategory = (String) params.get("taskCategory");
        BillApplyTaskHandleService matchService;
        // Any other value, including a missing or null category, falls through to the sign-card
        // handler.
        if ("wtpm_supsign".equals(taskCategory)) {
            //补签卡任务
            matchService = BEAN_FACTORY.getBean(SupSignTaskHandleService.class);
        } else {
            //签卡任务
            matchService = BEAN_FACTORY.getBean(SignCardTaskHandleService.class);
        }
        return matchService;
    }

    public void taskDetailExInfo(WTCTaskParam taskParam){
        // Loads every detail of this main task and subtask, then builds one exception record per
        // detail and saves them all in a single batch.
        List<WTCCalTaskDetailEntity> wtcCalTaskDetailEntities = WTCTaskServiceHelper.batchLoadTaskDetailByTaskIdAndSubTaskId(taskParam.getTaskCategory(),taskParam.getMainTaskId(), taskParam.getTaskId(), null);
        DynamicObject[] result= new DynamicObject[wtcCalTaskDetailEntities.size()];
        int num=0;
        // The exception-detail entity differs by task category, so the helper is built for the
        // category of this task.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(BillApplyTaskFactoryService.getExDetailEntityId(taskParam.getTaskCategory()));
        // Every record gets the same evaluation date, parsed from the "startDate" parameter in
        // "yyyy-MM-dd HH:mm:ss" form.
        Date startDate = WTCDateUtils.str2Date(String.valueOf((Object) taskParam.getParam("startDate")), "yyyy-MM-dd HH:mm:ss");
        for (WTCCalTaskDetailEntity detailVo:wtcCalTaskDetailEntities) {
            DynamicObject data = helper.generateEmptyDynamicObject();
            data.set("evadate",startDate);
            data.set("attfileid",detailVo.getAttFileBoId());
            data.set("excode","0");
            // Each record carries code "0", the stopped-and-not-run message and zero supplementary
            // work time.
            data.set("exinfo", SupSignKDString.stopNotRun());
            data.set("taskid",detailVo.getTaskId());
            data.set("subtaskid",detailVo.getSubTaskId());
            data.set("suppleworktime",0);
            result[num] = data;
            num++;
        }
        helper.save(result);
    }
}
