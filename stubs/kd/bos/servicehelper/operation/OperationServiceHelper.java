// Stand-in for the platform's operation service (kd.bos): the platform's part of save/submit/audit/... on stored bills.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.MemoryStore;

public final class OperationServiceHelper {
    private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);

    private OperationServiceHelper() {
    }

    /** Runs the operation on the stored rows with these ids; module operation plug-ins are not part of this. */
    public static OperationResult executeOperate(String opKey, String entityName, Object[] pkIds, OperateOption option) {
        OperationResult result = new OperationResult();
        StringBuilder errors = new StringBuilder();
        synchronized (MemoryStore.class) {
            for (Object pk : pkIds) {
                DynamicObject row = MemoryStore.find(entityName, pk);
                String error = row == null ? "No " + entityName + " with id " + pk : apply(opKey, entityName, row);
                if (error == null) {
                    result.getSuccessPkIds().add(pk);
                } else {
                    errors.append(error).append(';');
                }
            }
        }
        result.setSuccess(errors.length() == 0);
        result.setMessage(errors.toString());
        LOG.info("Operation {} on {} {}: {}", opKey, entityName, Arrays.toString(pkIds), result);
        return result;
    }

    /** Moves billstatus (A saved, B submitted, C audited); returns an error text or null. */
    private static String apply(String opKey, String entityName, DynamicObject row) {
        String status = row.getString("billstatus");
        status = status == null || status.isEmpty() ? "A" : status;
        String target;
        List<String> from;
        switch (opKey) {
            case "save":
                target = status;
                from = Arrays.asList("A");
                break;
            case "submit":
                target = "B";
                from = Arrays.asList("A");
                break;
            case "submiteffect":
                target = "C";
                from = Arrays.asList("A", "B");
                break;
            case "unsubmit":
                target = "A";
                from = Arrays.asList("B");
                break;
            case "audit":
                target = "C";
                from = Arrays.asList("B");
                break;
            case "unaudit":
                target = "A";
                from = Arrays.asList("C");
                break;
            case "delete":
                if (!"A".equals(status)) {
                    return "Only saved bills can be deleted: " + row.getPkValue();
                }
                MemoryStore.rows(entityName).remove(row);
                return null;
            default:
                // Any other operation key succeeds and only sets modifytime. On the platform, the
                // operation defined for that key in the entity's metadata would run instead.
                row.set("modifytime", new Date());
                return null;
        }
        if (!from.contains(status)) {
            return "Operation " + opKey + " is not allowed for bill " + row.getPkValue() + " in status " + status;
        }
        row.set("billstatus", target);
        row.set("modifier", RequestContext.get().getCurrUserId());
        row.set("modifytime", new Date());
        if ("C".equals(target)) {
            row.set("auditor", RequestContext.get().getCurrUserId());
            row.set("auditdate", new Date());
        }
        return null;
    }
}
