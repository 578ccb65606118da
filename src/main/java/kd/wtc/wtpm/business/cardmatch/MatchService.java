/*
 * Entry of one card-matching shard. cardMatch hands the shard to CardMatchServiceImpl, which
 * overrides the template methods batchCardMatch and beforeBatchCardMatch; the base versions do
 * nothing, so a plain MatchService never matches by itself.
 */
package kd.wtc.wtpm.business.cardmatch;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtbs.business.task.executor.WTCTaskParam;
import kd.wtc.wtpm.common.vo.cardmatch.TaskVo;

/**
 * @Class MatchService
 * @Description 取卡匹配服务
 */
public class MatchService {

    private static final Log LOG = LogFactory.getLog(MatchService.class);

    /**
     * 执行一个分片的取卡匹配
     */
    public void cardMatch(WTCTaskParam taskParams) {
        LOG.info("cardmatch,shard mainTaskId={},subTaskId={}", taskParams.getMainTaskId(), taskParams.getTaskId());
        MatchService service = this instanceof CardMatchServiceImpl ? this : new CardMatchServiceImpl();
        service.batchCardMatch(taskParams);
    }

    /**
     * 批量匹配模板方法，由实现类覆盖
     */
    public void batchCardMatch(WTCTaskParam taskParams) {
        LOG.warn("cardmatch,batchCardMatch not implemented by {}", getClass().getName());
    }

    /**
     * 初始化计算资源，由实现类覆盖
     */
    protected TaskVo beforeBatchCardMatch(WTCTaskParam taskParams) {
        return new TaskVo();
    }
}
