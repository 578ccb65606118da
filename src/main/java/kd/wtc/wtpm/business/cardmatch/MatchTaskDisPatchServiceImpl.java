/*
 * Builds the dispatch form for a card matching task. genTaskForm reads the form's custom
 * parameters and resolves, through getMatchData, the attendance files the current user may match.
 * If none are found, it stops and returns a "notAttFiles" error. Otherwise it saves a
 * wtpm_matchresult record whose id becomes the task id, and wraps that id and the file details in
 * a WTCTaskRequestStd. WTCDistributeTaskHelper then shards the request into sub-task dispatch
 * requests, which are attached to the form. The before and after hooks do nothing.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.auth.HRAuthUtil;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.formtask.TaskFormProcessorService;
import kd.wtc.wtbs.business.formtask.WTCTaskForm;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.common.WTCSource;
import kd.wtc.wtbs.business.task.dispatch.WTCTaskDispatchRequest;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtpm.common.vo.cardmatch.CardMatchReqVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;
import kd.wtc.wtpm.constants.sign.CardMatchKDString;

public class MatchTaskDisPatchServiceImpl implements TaskFormProcessorService, CardMatchConstants  {

    private static final Log LOG = LogFactory.getLog(MatchTaskDisPatchServiceImpl.class);

    @Override
    public void beforeGenTaskForm(Object o) {

    }

    /**
     * 取卡匹配下发WTCTaskForm的生成封装
     *
     * @param param 经过处理的WTCTaskForm
     * @return WTCTaskForm，会进行下发
     */
    @Override
    public WTCTaskForm genTaskForm(Object param) {
        // The cast assumes the caller passes a WTCTaskForm, whose custom parameters carry every
        // key read by getMatchData and saveInitTask.
        WTCTaskForm taskForm = (WTCTaskForm) param;
        Map<String, Object> customParams = taskForm.getCustomParams();
        CardMatchReqVo reqVo = getMatchData(customParams);
        // An empty detail list means neither file query returned anything. In that case no task
        // record is saved and no request is set; the form carries only a JSON errMsg with msgType
        // and msg.
        if (CollectionUtils.isEmpty(reqVo.getDetail())) {
            String msg = CardMatchKDString.notAuthAttFiles();
            Map<String, String> errMsg = Maps.newHashMapWithExpectedSize(2);
            errMsg.put("msgType", "notAttFiles");
            errMsg.put("msg", msg);
            taskForm.setErrMsg(SerializationUtils.toJsonString(errMsg));
            return taskForm;
        }
        // The record must be saved first, because its id becomes both the request's task id and
        // its "number" parameter.
        long taskId = saveInitTask(customParams, reqVo);

        WTCTaskRequestStd request = setDistributedTaskRequest(taskId, reqVo);

        // Sharding runs only after the request is fully populated, since it splits the request's
        // detail list into sub-tasks.
        List<WTCTaskDispatchRequest> subTaskDispatchRequestList = WTCDistributeTaskHelper.shardingSaveAndSlimReqStd(request);
        taskForm.setTaskRequest(request);
        taskForm.setSubTaskDispatchRequestList(subTaskDispatchRequestList);
        return taskForm;
    }

    @Override
    public void afterGenTaskForm(Object o) {

    }

    /**
     * 设置取卡分布式任务请求参数
     * @param taskId          任务id
     * @param reqVo           请求参数对象
     * @return 分布式任务请求
     */
    private WTCTaskRequestStd setDistributedTaskRequest(long taskId, CardMatchReqVo reqVo) {
    	WTCTaskRequestStd request = new WTCTaskRequestStd();
        request.setTaskId(taskId);
        request.setVersion(reqVo.getVersion());
        // The category, app id, MANUAL source and non-trial flag are fixed for every card matching
        // request. Only the id, version, dates, creator and detail vary.
        request.setCategory("wtpm_match");
        request.setCreatorId(RequestContext.get().getCurrUserId());
        request.setSource(WTCSource.MANUAL.code);
        request.setTrial(false);
        request.setStartDate(reqVo.getStartDate());
        request.setEndDate(reqVo.getEndDate());
        request.setAppId("wtpm");
        request.setDetail(reqVo.getDetail());
        Map<String,Object> paramMap =  new HashMap<>(4);
        paramMap.put("number",taskId);
        paramMap.put("name", ResManager.loadKDString("取卡匹配", "MatchTaskDisPatchServiceImpl_0", "wtc-wtpm-business"));
        request.setParams(paramMap);
        return request;
    }

    /**
     * 根据入参初始化数据
     *
     * @param data 请求参数
     * @return 请求参数对象
     */
    private CardMatchReqVo getMatchData(Map<String, Object> data) {
        CardMatchReqVo reqVo = new CardMatchReqVo();
        reqVo.setCreateUserId(RequestContext.get().getCurrUserId());
        // Values are cast straight from the map. A missing key yields null, and a value of another
        // type throws ClassCastException.
        reqVo.setStartDate((Date) data.get("startdate"));
        reqVo.setEndDate((Date) data.get("enddate"));
        reqVo.setAttFileIds((Set<Long>) data.get("attFileBoIds"));
        reqVo.setOrgIds((Set<Long>) data.get("adminOrgSet"));
        reqVo.setExAttFileIds((Set<Long>) data.get("excludeAttFileBoIds"));
        reqVo.setVersion((String)data.get("version"));
        // Only the emptiness of newTask is checked. When it is absent or empty, both queries
        // restrict usable status to "0" and "-1"; any non-empty text removes that restriction.
        String newTaskStr = (String) data.get("newTask");
        long start = System.currentTimeMillis();
        List<DynamicObject> allAttFileDyList = Lists.newArrayListWithExpectedSize(16);
        if (!CollectionUtils.isEmpty(reqVo.getAttFileIds())) {
            LOG.info("取卡匹配,查询考勤档案(按boid)开始,size={}", reqVo.getAttFileIds().size());
            AttFileF7QueryParam queryParam = new AttFileF7QueryParam();
            // The query window opens one day before the start date. For example, a start on day N
            // searches from day N-1 through the end date.
            queryParam.setStartDate(WTCDateUtils.addDays(reqVo.getStartDate(), -1));
            queryParam.setEndDate(reqVo.getEndDate());
            queryParam.setqFilter(new QFilter("bsed", "<=", reqVo.getEndDate()).and("bsled", ">=", WTCDateUtils.addDays(reqVo.getStartDate(), -1)));
            queryParam.setFormId("wtpm_matchtaskdetail");
            queryParam.setAppId("wtpm");
            queryParam.setPermField("attfile");
            queryParam.setProperties(HRAuthUtil.ATT_FILE_SHARD_TASK_PROPERTY);
            // Files are selected by boid, and the ids in excludeAttFileBoIds are removed through
            // setBoDelSetIds.
            queryParam.setSetBoIds(reqVo.getAttFileIds());
            queryParam.setBoDelSetIds(reqVo.getExAttFileIds());
            queryParam.setAttStatus(null);
            if (HRStringUtils.isEmpty(newTaskStr)) {
                queryParam.setUsableStatus(Sets.newHashSet("0", "-1"));
            }
            QFilter qFilter = new QFilter("attperson.id", "!=", 0L);
            queryParam.setqFilter(qFilter);
            // The query applies the user's permissions on the attfile field of
            // wtpm_matchtaskdetail, so only authorized files are returned.
            List<DynamicObject> attFiles = AttFileQueryServiceImpl.getInstance().queryAttFilesByCustomAuth(queryParam);
            LOG.info("取卡匹配,查询考勤档案(按boid)返回,size={}", attFiles.size());
            allAttFileDyList.addAll(attFiles);
        }
        // This second query, by affiliated administrative organization, runs independently of the
        // boid query. A file reached both ways therefore appears twice in the combined list until
        // the grouping below.
        if (!CollectionUtils.isEmpty(reqVo.getOrgIds())) {
            AttFileF7QueryParam orgParam = new AttFileF7QueryParam();
            orgParam.setStartDate(WTCDateUtils.addDays(reqVo.getStartDate(), -1));
            orgParam.setEndDate(reqVo.getEndDate());
            orgParam.setqFilter(new QFilter("bsed", "<=", reqVo.getEndDate()).and("bsled", ">=", reqVo.getStartDate()));
            orgParam.setFormId("wtpm_matchtaskdetail");
            orgParam.setAppId("wtpm");
            orgParam.setPermField("attfile");
            orgParam.setBoDelSetIds(reqVo.getExAttFileIds());
            orgParam.setProperties(HRAuthUtil.ATT_FILE_SHARD_TASK_PROPERTY);
            orgParam.setAffiliateAdminOrgSetIds(reqVo.getOrgIds());
            orgParam.setAttStatus(null);
            if (HRStringUtils.isEmpty(newTaskStr)) {
                orgParam.setUsableStatus(Sets.newHashSet("0", "-1"));
            }
            QFilter qFilter = new QFilter("attperson.id", "!=", 0L);
            orgParam.setqFilter(qFilter);
            LOG.info("取卡匹配,查询考勤档案(按挂靠行政组织)开始");
            List<DynamicObject> orgAttFiles = AttFileQueryServiceImpl.getInstance().queryAttFilesByCustomAuth(orgParam);
            LOG.info("取卡匹配,查询考勤档案(按挂靠行政组织)返回,responseSize = {}", orgAttFiles.size());
            allAttFileDyList.addAll(orgAttFiles);
        }
        long end = System.currentTimeMillis();
        long cost = end - start;
        LOG.info("取卡匹配,查询考勤档案,结束,耗时={}ms", cost);
        // Returns with detail unset; genTaskForm treats that the same as an empty list.
        if (CollectionUtils.isEmpty(allAttFileDyList)) {
            return reqVo;
        }
        //去重
        List<DynamicObject> attFileDyList = Lists.newArrayListWithExpectedSize(allAttFileDyList.size());
        // Records are grouped by boid. Each boid is recorded as an authorized file id, and the
        // version with the latest bsed is kept. For example, versions with bsed on day 1 and day
        // 15 sort ascending, and the day-15 version is taken from the end.
        Map<Long, List<DynamicObject>> boIdAttFileMap = allAttFileDyList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
        for (Map.Entry<Long, List<DynamicObject>> entry : boIdAttFileMap.entrySet()) {
            reqVo.getAuthAttFileBoIds().add(entry.getKey());
            List<DynamicObject> versions = entry.getValue();
            versions.sort(Comparator.comparing(dy -> dy.getDate("bsed")));
            attFileDyList.add(versions.get(versions.size() - 1));
        }
        // Sorting by boid gives the detail list a stable order, independent of the iteration order
        // of the grouping map.
        attFileDyList.sort(Comparator.comparing(dy -> dy.getLong("boid")));
        List<Map<String, Object>> detail = HRAuthUtil.getAuthFieldByAttFileDynBatch(attFileDyList);
        reqVo.setDetail(detail);
        return reqVo;
    }

    /**
     * 初始化任务记录
     *
     * @param data  请求参数
     * @param reqVo 请求参数对象
     * @return 任务id
     */
    private long saveInitTask(Map<String, Object> data, CardMatchReqVo reqVo) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtpm_matchresult");
        // A single generated global id serves as both the record's id and its task field, so the
        // result record and the dispatched task share one identifier.
        Long id = DB.genGlobalLongId();
        DynamicObject result = new DynamicObject(MetadataServiceHelper.getDataEntityType("wtpm_matchresult"));
        result.set("id", id);
        result.set("task", id);
        // org and desc are copied unchanged from the custom parameters. The version and dates come
        // from reqVo, which read them from the same map.
        result.set("org", data.get("org"));
        result.set("version", reqVo.getVersion());
        result.set("startdate", reqVo.getStartDate());
        result.set("enddate", reqVo.getEndDate());
        result.set("desc", data.get("desc"));
        result.set("creator", RequestContext.get().getCurrUserId());
        result.set("createtime", new Date());
        DynamicObject resultDy = (DynamicObject) serviceHelper.saveOne(result);
        // The id is read back from the object returned by saveOne, not from the local variable.
        return resultDy.getLong("id");
    }
}
