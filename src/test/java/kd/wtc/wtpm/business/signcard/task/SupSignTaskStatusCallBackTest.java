package kd.wtc.wtpm.business.signcard.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtpm.business.StoreFixture;

/**
 * The call-back after the shards of a supplementary-sign task: the task log asks for "submit".
 */
class SupSignTaskStatusCallBackTest {

    private static String billStatus(long billId) {
        return MemoryStore.find("wtpm_supsignbatch", billId).getString("billstatus");
    }

    private static DynamicObject lastLog(String billNo) {
        List<DynamicObject> logs = StoreFixture.rows("bos_operatelog", new QFilter("billno", "=", billNo));
        return logs.get(logs.size() - 1);
    }

    @Test
    void finishedCallBackRunsTheOperationTheDetailsAllowAndLogsIt() {
        StoreFixture.load("bt-task.json");
        System.clearProperty("partSuccessSubmit");
        // every detail succeeded: the bill is submitted
        new SupSignTaskStatusCallBack().finishedCallBack(7101L);
        assertEquals("B", billStatus(5201L));
        DynamicObject log = lastLog("SB201");
        assertEquals("submit", log.getString("opname"));
        assertEquals("wtpm_supsign", log.getString("bizobjid"));
        assertEquals("success:3, fail:0", log.getString("opdescription"));

        // a detail failed and part-success submit is off: the bill is only saved, and "save" is logged
        new SupSignTaskStatusCallBack().finishedCallBack(7102L);
        assertEquals("A", billStatus(5202L));
        assertEquals("save", lastLog("SB202").getString("opname"));

        // part-success submit on and a detail succeeded: submitted after all
        System.setProperty("partSuccessSubmit", "true");
        try {
            new SupSignTaskStatusCallBack().finishedCallBack(7102L);
        } finally {
            System.clearProperty("partSuccessSubmit");
        }
        assertEquals("B", billStatus(5202L));
        assertEquals("submit", lastLog("SB202").getString("opname"));
    }
}
