/*
 * Checks that building a card-match task form from its custom parameters saves one match-result
 * row, fills the task request and one sub-task request, and writes one task-detail row per
 * distinct permitted attendance file. A second call, made as a user with no permitted org, must
 * return an error message and save nothing new. The static form builder is shared with the
 * consumer test, which dispatches the same task.
 */
package kd.wtc.wtpm.business.cardmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.business.formtask.WTCTaskForm;
import kd.wtc.wtbs.business.task.dispatch.WTCTaskDispatchRequest;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.business.StoreFixture;

public class MatchTaskDisPatchServiceImplTest {

    /** The task form of a manual match over 2026-03-02..03 for files 101 and 102, and the files of admin org 61 (102). */
    public static WTCTaskForm form() {
        WTCTaskForm form = new WTCTaskForm();
        Map<String, Object> params = form.getCustomParams();
        params.put("startdate", WTCDateUtils.str2Date("2026-03-02", "yyyy-MM-dd"));
        params.put("enddate", WTCDateUtils.str2Date("2026-03-03", "yyyy-MM-dd"));
        // Files 101 and 102 are named by boid, and org 61 yields 102 again, so the merged set must
        // hold two files, not three.
        params.put("attFileBoIds", Set.of(101L, 102L));
        params.put("adminOrgSet", Set.of(61L));
        params.put("version", "V1");
        params.put("org", 9L);
        params.put("desc", "manual");
        params.put("newTask", "");
        return form;
    }

    @Test
    void genTaskFormSavesTaskAndShardsPermittedFiles() {
        StoreFixture.load("cm-data.json");
        WTCTaskForm form = new MatchTaskDisPatchServiceImpl().genTaskForm(form());
        assertNull(form.getErrMsg());
        List<DynamicObject> tasks = StoreFixture.rows("wtpm_matchresult");
        assertEquals(1, tasks.size());
        assertEquals("manual", tasks.get(0).getString("desc"));
        assertEquals("V1", tasks.get(0).getString("version"));
        // The request's task id must equal the saved row's id, which ties the dispatched sub-tasks
        // to that result row.
        assertEquals(tasks.get(0).getLong("id"), form.getTaskRequest().getTaskId());
        assertEquals("MANUAL", form.getTaskRequest().getSource());
        List<WTCTaskDispatchRequest> subs = form.getSubTaskDispatchRequestList();
        // Both files fall into a single shard.
        assertEquals(1, subs.size());
        // The date-only start parameter reaches the sub-task as a midnight timestamp string.
        assertEquals("2026-03-02 00:00:00", subs.get(0).getTaskParam().getParam("startDate"));
        // file 102, found both by boid and by admin org, is sent once
        assertEquals(List.of(101L, 102L), StoreFixture.rows("wtpm_matchtaskdetail").stream()
                .map(r -> r.getLong("attfile")).sorted().collect(Collectors.toList()));

        // a user with no permitted org gets the "notAttFiles" message and no task
        RequestContext.get().setCurrUserId(2L);
        // The parameters are the same as before, so only the changed user can explain the failure.
        form = new MatchTaskDisPatchServiceImpl().genTaskForm(form());
        assertTrue(form.getErrMsg().contains("\"msgType\":\"notAttFiles\""), form.getErrMsg());
        assertNull(form.getTaskRequest());
        // The count stays at one: the failed call saves no second result row.
        assertEquals(1, StoreFixture.rows("wtpm_matchresult").size());
    }
}
