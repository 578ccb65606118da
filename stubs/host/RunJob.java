// Stand-in for the hosting platform's start: loads a data file into the store, runs a scheduled task or dispatches
// a sharded task, and prints entity rows.
package host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.MemoryStore;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.wtc.wtbs.business.auth.HRAuthUtil;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.common.WTCSource;
import kd.wtc.wtbs.business.task.dispatch.WTCTaskDispatchRequest;
import kd.wtc.wtbs.business.task.executor.WTCShardingAbleTask;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;

/**
 * RunJob &lt;data.json&gt; &lt;class&gt; [key=value …] [--show entity,…]
 * A scheduled task (AbstractTask) gets the parameters as text, startDate/endDate (yyyy-MM-dd) as dates.
 * A sharded task (WTCShardingAbleTask) is dispatched in its registered category over the attendance files
 * (AttFileQueryServiceImpl.ATT_FILE_ENTITY) whose bsed..bsled overlaps startDate..endDate, newest version per boid; taskId=
 * sets the task id, source= the task source (default SCHEDULE); other parameters go to the task, digits as Long.
 */
public class RunJob {

    public static void main(String[] args) throws Exception {
        MemoryStore.clear();
        MemoryStore.loadFile(args[0]);
        RequestContext.get().setCurrUserId(1L);
        Map<String, Object> params = new LinkedHashMap<>();
        List<String> show = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            if ("--show".equals(args[i])) {
                show = Arrays.asList(args[++i].split(","));
            } else {
                String[] kv = args[i].split("=", 2);
                params.put(kv[0], kv[1]);
            }
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (String key : new String[]{"startDate", "endDate"}) {
            if (params.get(key) != null) {
                params.put(key, day.parse((String) params.get(key)));
            }
        }
        Object task = Class.forName(args[1]).getDeclaredConstructor().newInstance();
        if (task instanceof AbstractTask) {
            ((AbstractTask) task).execute(RequestContext.get(), params);
        } else if (task instanceof WTCShardingAbleTask) {
            dispatch(args[1], params);
        } else {
            throw new IllegalArgumentException(args[1] + " is neither a scheduled task nor a sharded task");
        }
        System.out.println("{" + show.stream().map(e -> "\"" + e + "\": " + MemoryStore.toJson(e)).collect(Collectors.joining(",\n")) + "}");
    }

    private static void dispatch(String className, Map<String, Object> params) {
        Date start = (Date) params.remove("startDate");
        Date end = (Date) params.remove("endDate");
        params.replaceAll((k, v) -> String.valueOf(v).matches("\\d+") ? Long.valueOf(String.valueOf(v)) : v);
        List<DynamicObject> files = new ArrayList<>(MemoryStore.rows(AttFileQueryServiceImpl.ATT_FILE_ENTITY).stream()
                .filter(f -> (f.getDate("bsed") == null || !f.getDate("bsed").after(end))
                        && (f.getDate("bsled") == null || !f.getDate("bsled").before(start)))
                .collect(Collectors.toMap(f -> f.getLong("boid"), f -> f, RunJob::newer, LinkedHashMap::new)).values());
        WTCTaskRequestStd request = new WTCTaskRequestStd();
        request.setTaskId(params.containsKey("taskId") ? (Long) params.remove("taskId") : ID.genLongId());
        request.setCategory(WTCDistributeTaskHelper.getCategoryOfSubTask(className));
        Object source = params.remove("source");
        request.setSource(source == null ? WTCSource.SCHEDULE.code : (String) source);
        request.setCreatorId(RequestContext.get().getCurrUserId());
        request.setStartDate(start);
        request.setEndDate(end);
        request.setAppId("wtpm");
        request.setDetail(HRAuthUtil.getAuthFieldByAttFileDynBatch(files));
        request.setParams(params);
        List<WTCTaskDispatchRequest> subTasks = WTCDistributeTaskHelper.shardingSaveAndSlimReqStd(request);
        ScheduleServiceHelper.dispatch(WTCDistributeTaskHelper.getMainTaskExecutorJobInfo(request, subTasks));
    }

    /** Of two versions of one file, the one that starts later. */
    private static DynamicObject newer(DynamicObject a, DynamicObject b) {
        return a.getDate("bsed") != null && b.getDate("bsed") != null && b.getDate("bsed").after(a.getDate("bsed")) ? b : a;
    }
}
