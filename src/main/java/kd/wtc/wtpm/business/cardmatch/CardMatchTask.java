/*
 * Runs card matching as a scheduled job through SignCardService. Null and empty-string parameters
 * are dropped first. If any remain, a parameterized match is built from them; if none remain, the
 * default scheduled match runs. Any exception is logged and rethrown as a KDBizException.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.sdk.annotation.SdkDeprecated;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

@SdkDeprecated
public class CardMatchTask extends AbstractTask implements CardMatchConstants {

    private static final Log LOG = LogFactory.getLog(CardMatchTask.class);

    @SuppressWarnings("squid:S112")
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            SignCardService taskService = new SignCardService();
            // Filtering out null and "" makes a blank form field count as absent, and it is also
            // required because Collectors.toMap rejects null values. Keys from one Map are unique,
            // so the merge function never runs.
            Map<String, Object> scheduleParam = map.entrySet().stream().filter(entry -> entry.getValue() != null && !entry.getValue().equals("")).collect(
                    Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (value1, value2) -> value1));
            Object days = scheduleParam.get("matchDays");
            if (LOG.isDebugEnabled()) {
                LOG.debug("CardMatchTask.map:{}", SerializationUtils.toJsonString(map));
            }
            // A map such as {"matchDays": ""} is empty after filtering, so it takes the default
            // scheduled branch rather than the parameterized one.
            if (scheduleParam.size() > 0) {
                // a negative number of match days means nothing to do
                if (days != null && !days.equals("") && Integer.parseInt((String) days) < 0) {
                    return;
                }
                taskService.startMatch(taskService.getTaskParam(scheduleParam));
            } else {
                taskService.startMatchScheduledTask();
            }
        } catch (Exception exception) {
            LOG.warn("取卡匹配定时任务执行异常", exception);
            // The original exception is kept as the cause, and its message becomes the message of
            // an error code whose code string is empty.
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
        }
    }
}
