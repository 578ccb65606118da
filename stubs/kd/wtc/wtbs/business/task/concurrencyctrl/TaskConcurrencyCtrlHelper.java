// Stand-in for the base library's task concurrency control: keys (e.g. file BO ids) held by running sub-tasks,
// kept in memory.
package kd.wtc.wtbs.business.task.concurrencyctrl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaskConcurrencyCtrlHelper {

    private static final TaskConcurrencyCtrlHelper INSTANCE = new TaskConcurrencyCtrlHelper();
    /** entity → key → sub-task holding it */
    private final Map<String, Map<Long, Long>> running = new HashMap<>();

    public static TaskConcurrencyCtrlHelper getInstance() {
        return INSTANCE;
    }

    /** Takes the free keys for this sub-task and returns the keys other sub-tasks already hold. */
    public synchronized Set<Long> getRunningKeyList(String entity, List<Long> keys, Long taskId, Long subTaskId) {
        Map<Long, Long> held = running.computeIfAbsent(entity, k -> new HashMap<>());
        Set<Long> taken = new HashSet<>();
        for (Long key : keys) {
            Long holder = held.putIfAbsent(key, subTaskId);
            if (holder != null && !holder.equals(subTaskId)) {
                taken.add(key);
            }
        }
        return taken;
    }

    public synchronized void deleteBySubTaskIds(String entity, List<Long> subTaskIds) {
        Map<Long, Long> held = running.get(entity);
        if (held != null) {
            held.values().removeIf(subTaskIds::contains);
        }
    }
}
