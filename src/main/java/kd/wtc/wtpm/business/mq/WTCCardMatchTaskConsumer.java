/*
 * A sharded task that runs card matching for one subtask through MatchService. If the subtask is
 * terminated before it executes, it is marked TERMINATED. One wtpm_matchexdetail record is then
 * saved for each of its task details, so the task center can show why each attendance file was not
 * processed.
 */
package kd.wtc.wtpm.business.mq;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.caltask.common.WTCCalTaskDetailEntity;
import kd.wtc.wtbs.business.helper.WTCTaskServiceHelper;
import kd.wtc.wtbs.business.task.common.WTCSubTaskStatus;
import kd.wtc.wtbs.business.task.executor.WTCShardingAbleTask;
import kd.wtc.wtbs.business.task.executor.WTCTaskParam;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.business.cardmatch.MatchService;
import kd.wtc.wtpm.constants.sign.CardMatchKDString;

/**
 * @Class WTCCardMatchTaskConsumer
 * @Description 刷卡匹配消费者类
 */
public class WTCCardMatchTaskConsumer extends WTCShardingAbleTask  {
    @Override
    public void execute(RequestContext requestContext, WTCTaskParam taskParams) {
            // A new MatchService is created for every execution, so no matching state carries over
            // between subtasks.
            MatchService matchService   = new MatchService();
            matchService.cardMatch(taskParams);
    }

    protected boolean onSubTaskTerminatedBeforeExecute(WTCTaskParam taskParam) {
        // The status is set before the exception details are written. The method returns false
        // after both steps.
        subTaskTerminated(taskParam, WTCSubTaskStatus.TERMINATED);
        taskDetailExInfo(taskParam);
        return false;
    }

    /**
     * 刷卡任务明细信息描述
     * @param taskParam
     */
    private void taskDetailExInfo(WTCTaskParam taskParam) {
        // 获取节点下的任务明细
        List<WTCCalTaskDetailEntity> wtcCalTaskDetailEntities = WTCTaskServiceHelper.batchLoadTaskDetailByTaskIdAndSubTaskId(taskParam.getTaskCategory(), taskParam.getMainTaskId(), taskParam.getTaskId(), null);
        // The array is sized to the loaded task details. Every slot is filled by the loop below,
        // one record per detail.
        DynamicObject[] result = new DynamicObject[wtcCalTaskDetailEntities.size()];
        // 任务明细异常信息用于任务中心展示
        HRBaseServiceHelper helper= new HRBaseServiceHelper("wtpm_matchexdetail");
        //开始时间
        Date startDate = WTCDateUtils.str2Date(String.valueOf((Object) taskParam.getParam("startDate")), "yyyy-MM-dd HH:mm:ss");
        int num = 0;
        for(WTCCalTaskDetailEntity detailVo : wtcCalTaskDetailEntities){
            DynamicObject data = helper.generateEmptyDynamicObject();
            data.set("attfileid", detailVo.getAttFileBoId());
            data.set("evadate", startDate);
            data.set("exinfo", CardMatchKDString.stopNotRun());
            data.set("taskid",taskParam.getMainTaskId());
            result[num] = data;
            num++;
        }
        // All records are saved in one batch call. With no task details, an empty array is saved.
        helper.save(result);
    }

}
