/*
 * Maps a task category to the entity numbers that hold its task, task detail, exception detail and
 * bill list rows, picking either the sup-sign set or the sign-card set.
 */
package kd.wtc.wtpm.business.signcard.task;

/**
 * 按任务类型（wtpm_supsign 补签卡、wtpm_signcard 签卡）取任务相关实体
 */
public class BillApplyTaskFactoryService {

    private static final String SUP_SIGN = "wtpm_supsign";

    private BillApplyTaskFactoryService() {
    }

    private static String byCategory(String taskCategory, String supSignEntity, String signCardEntity) {
        // Only an exact "wtpm_supsign" picks the sup-sign entity; any other category, null
        // included, picks the sign-card one.
        return SUP_SIGN.equals(taskCategory) ? supSignEntity : signCardEntity;
    }

    /**
     * 任务实体（matchstatus、taskstatus）
     */
    public static String getTaskEntityId(String taskCategory) {
        return byCategory(taskCategory, "wtpm_supsigntask", "wtpm_signcardtask");
    }

    /**
     * 任务明细实体
     */
    public static String getTaskDetailEntityId(String taskCategory) {
        return byCategory(taskCategory, "wtpm_supsigntaskdetail", "wtpm_signcardtaskdetail");
    }

    /**
     * 任务例外明细实体
     */
    public static String getExDetailEntityId(String taskCategory) {
        return byCategory(taskCategory, "wtpm_supsignexdetail", "wtpm_signcardexdetail");
    }

    /**
     * 单据通用列表实体
     */
    public static String getBillListEntityId(String taskCategory) {
        return byCategory(taskCategory, "wtpm_supsignlist", "wtpm_signcardlist");
    }
}
