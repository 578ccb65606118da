/*
 * Runs as a scheduled task that hands its parameters to
 * SignCardService.startAutoSignApplyScheduledTaskByParam. Null and empty-string parameters are
 * dropped first. A non-negative matchDays passes the rest through unchanged; without matchDays, a
 * window covering yesterday is added. Any failure is logged and rethrown as a business exception.
 */
package kd.wtc.wtpm.business.task;

import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.business.cardmatch.SignCardService;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

/**
 * @Description 自动刷卡登记单据
 */
public class AutoSignApplyTask extends AbstractTask implements CardMatchConstants {

    private static final Log LOG = LogFactory.getLog(AutoSignApplyTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        try {
            SignCardService service = new SignCardService();
            LOG.info("AutoSignApplyTask,start");
            // 去除参数里的空值，再传递到方法中
            Map<String, Object> allowParamMap = paramMap.entrySet().stream()
                    .filter(entry -> entry.getValue() != null && !entry.getValue().equals(""))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> first));
            // matchDays不存在时，使用开始时间=前一天00:00,结束时间=前一天24:00；
            // matchDays大于等于0时，按匹配天数去匹配
            // 初始化参数
            Object matchDaysParam = allowParamMap.get("matchDays");
            Date startTime = WTCDateUtils.getBeginDayOfYesterday();
            Date endTime = WTCDateUtils.getEndDayOfYesterday();
            boolean noMatchDaysParam = matchDaysParam == null || matchDaysParam.equals("");
            // The size check adds nothing here, since a present matchDays already makes the map
            // non-empty; a negative matchDays skips the service call and does not fall back to
            // yesterday.
            if (allowParamMap.size() > 0 && !noMatchDaysParam) {
                // A value such as "3" parses to 3; a non-String or non-numeric value throws, and
                // the catch below handles it.
                int matchDays = Integer.parseInt((String) matchDaysParam);
                if (matchDays >= 0) {
                    service.startAutoSignApplyScheduledTaskByParam(allowParamMap);
                }
            } else {
                // This branch is taken only when matchDays is absent, and put overwrites any
                // startDate or endDate the caller supplied.
                allowParamMap.put("startDate", startTime);
                allowParamMap.put("endDate", endTime);
                service.startAutoSignApplyScheduledTaskByParam(allowParamMap);
            }
        } catch (Exception e) {
            LOG.warn("AutoSignApplyTask,execute error", e);
            // The error code is empty and carries the original exception message.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }
}
