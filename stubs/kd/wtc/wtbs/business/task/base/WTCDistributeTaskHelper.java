// Stand-in for the base library's distributed-task helper: shards a task request, saves its task, sub-task and
// detail rows in the store, and builds the job that runs the shards (see WTCMainTaskExecutor).
package kd.wtc.wtbs.business.task.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.schedule.api.JobInfo;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.task.common.WTCSubTaskStatus;
import kd.wtc.wtbs.business.task.common.WTCTaskDetailStatus;
import kd.wtc.wtbs.business.task.dispatch.WTCTaskDispatchRequest;
import kd.wtc.wtbs.business.task.executor.WTCTaskParam;
import kd.wtc.wtbs.business.task.sharding.std.WTCTaskCalShardingDetail;

public class WTCDistributeTaskHelper {

    public static final String SUB_TASK_ENTITY = "wtbs_subtask";
    private static final String CATEGORIES_FILE = "wtc-task-categories.properties";
    private static Properties categories;

    /** Saves the task, one sub-task per shard (files grouped by person) and one NOTRUN detail per file. */
    public static List<WTCTaskDispatchRequest> shardingSaveAndSlimReqStd(WTCTaskRequestStd request) {
        String category = request.getCategory();
        saveMainTask(request);
        Map<Long, List<Object>> byPerson = new LinkedHashMap<>();
        List<Map<String, Object>> detail = request.getDetail() == null ? Collections.emptyList() : request.getDetail();
        for (Map<String, Object> file : detail) {
            // the maps of HRAuthUtil.getAuthFieldByAttFileDynBatch
            WTCTaskCalShardingDetail shardingDetail = new WTCTaskCalShardingDetail(DynamicObject.toLong(file.get("attPersonId")),
                    DynamicObject.toLong(file.get("attFileId")), DynamicObject.toLong(file.get("attFileBoId")));
            byPerson.computeIfAbsent(shardingDetail.getAttPersonId(), k -> new ArrayList<>()).add(shardingDetail);
        }
        int shardSize = Integer.parseInt(config().getProperty("shardSize", "100"));
        List<List<Object>> shards = new ArrayList<>();
        for (List<Object> files : byPerson.values()) {
            if (shards.isEmpty() || shards.get(shards.size() - 1).size() >= shardSize) {
                shards.add(new ArrayList<>());
            }
            shards.get(shards.size() - 1).addAll(files);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<WTCTaskDispatchRequest> result = new ArrayList<>(shards.size());
        for (List<Object> shard : shards) {
            DynamicObject subTask = new DynamicObject(SUB_TASK_ENTITY);
            subTask.set("taskid", request.getTaskId());
            subTask.set("category", category);
            subTask.set("status", WTCSubTaskStatus.WAITING.getCode());
            subTask.set("stop", false);
            subTask.set("progress", 0);
            subTask.set("filecount", shard.size());
            long subTaskId = MemoryStore.save(SUB_TASK_ENTITY, subTask).getLong("id");
            for (Object item : shard) {
                WTCTaskCalShardingDetail shardingDetail = (WTCTaskCalShardingDetail) item;
                DynamicObject row = new DynamicObject(getTaskDetailEntity(category));
                row.set("taskid", request.getTaskId());
                row.set("subtaskid", subTaskId);
                row.set("attperson", shardingDetail.getAttPersonId());
                row.set("attfile", shardingDetail.getAttFileBoId());
                row.set("attfilev", shardingDetail.getAttFileId());
                row.set("matchstatus", WTCTaskDetailStatus.NOTRUN.code);
                MemoryStore.save(getTaskDetailEntity(category), row);
            }
            Map<String, Object> params = new HashMap<>();
            if (request.getExtParams() != null) {
                params.putAll(request.getExtParams());
            }
            if (request.getParams() != null) {
                params.putAll(request.getParams());
            }
            params.putIfAbsent("taskCategory", category);
            params.put("startDate", request.getStartDate() == null ? null : format.format(request.getStartDate()));
            params.put("endDate", request.getEndDate() == null ? null : format.format(request.getEndDate()));
            result.add(new WTCTaskDispatchRequest(new WTCTaskParam(category, request.getSource(), request.getTaskId(),
                    subTaskId, params, shard)));
        }
        // the files now travel with the shards
        request.setDetail(new ArrayList<>());
        return result;
    }

    /** The job that runs the shards one after another and then the category's status call-back. */
    public static JobInfo getMainTaskExecutorJobInfo(WTCTaskRequestStd request, List<WTCTaskDispatchRequest> subTasks) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(request.getCategory() + "-" + request.getTaskId());
        jobInfo.setAppId(request.getAppId());
        jobInfo.setTaskClassname(WTCMainTaskExecutor.class.getName());
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", request.getTaskId());
        params.put("category", request.getCategory());
        params.put("subTasks", subTasks);
        jobInfo.setParams(params);
        return jobInfo;
    }

    /** Flags every sub-task of the task as stopped: a shard not yet run is terminated, a running one sees isStop. */
    public static void stopTask(long mainTaskId) {
        for (DynamicObject subTask : MemoryStore.rows(SUB_TASK_ENTITY)) {
            if (subTask.getLong("taskid") == mainTaskId) {
                subTask.set("stop", true);
            }
        }
    }

    /** A setting of a category in wtc-task-categories.properties (subTask, callBack, taskEntity, detailEntity). */
    public static String getCategoryConfig(String category, String key) {
        return config().getProperty(category + "." + key);
    }

    /** The category whose sub-task class is the given one, or null. */
    public static String getCategoryOfSubTask(String subTaskClassName) {
        for (String key : config().stringPropertyNames()) {
            if (key.endsWith(".subTask") && subTaskClassName.equals(config().getProperty(key))) {
                return key.substring(0, key.length() - ".subTask".length());
            }
        }
        return null;
    }

    public static String getTaskEntity(String category) {
        String entity = getCategoryConfig(category, "taskEntity");
        return entity == null ? "wtbs_task" : entity;
    }

    public static String getTaskDetailEntity(String category) {
        String entity = getCategoryConfig(category, "detailEntity");
        return entity == null ? "wtbs_taskdetail" : entity;
    }

    /** The task row of the category's task entity; the module may have saved it already (same id). */
    static DynamicObject getMainTask(String category, long taskId) {
        return MemoryStore.find(getTaskEntity(category), taskId);
    }

    private static void saveMainTask(WTCTaskRequestStd request) {
        DynamicObject task = getMainTask(request.getCategory(), request.getTaskId());
        if (task == null) {
            task = new DynamicObject(getTaskEntity(request.getCategory()));
            task.set("id", request.getTaskId());
            task.set("version", request.getVersion());
            task.set("startdate", request.getStartDate());
            task.set("enddate", request.getEndDate());
            task.set("creator", request.getCreatorId());
        }
        task.set("category", request.getCategory());
        task.set("source", request.getSource());
        task.set("matchstatus", "RUNNING");
        MemoryStore.save(getTaskEntity(request.getCategory()), task);
    }

    private static synchronized Properties config() {
        if (categories == null) {
            Properties properties = new Properties();
            try (InputStream in = WTCDistributeTaskHelper.class.getClassLoader().getResourceAsStream(CATEGORIES_FILE)) {
                if (in == null) {
                    throw new IllegalStateException(CATEGORIES_FILE + " is not on the class path");
                }
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            categories = properties;
        }
        return categories;
    }
}
