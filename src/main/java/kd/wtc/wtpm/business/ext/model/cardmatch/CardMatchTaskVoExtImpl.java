/*
 * Read-through view of a card-matching task (MatchTaskVo) handed to the extension events. The
 * matched multi-card entries are exposed through MultiCardEntryExtStdImpl, read-only.
 */
package kd.wtc.wtpm.business.ext.model.cardmatch;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.wtc.wtpm.model.cardmatch.CardMatchTaskVoExt;
import kd.sdk.wtc.wtpm.model.cardmatch.MultiCardEntryExtStd;
import kd.wtc.wtbs.common.model.sign.MultiCard;
import kd.wtc.wtbs.common.model.sign.MultiCardEntry;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;

/**
 * @Class CardMatchTaskVoExtImpl
 * @Description 取卡匹配任务数据标准实现
 */
public class CardMatchTaskVoExtImpl implements CardMatchTaskVoExt {

    private final MatchTaskVo taskVo;

    public CardMatchTaskVoExtImpl(MatchTaskVo taskVo) {
        this.taskVo = taskVo;
    }

    /** 本次匹配生成的多卡分录 */
    public List<MultiCardEntryExtStd> getMultiCardEntryList() {
        List<MultiCardEntryExtStd> list = new ArrayList<>(16);
        for (MultiCard multiCard : taskVo.getMultiCardSet()) {
            if (null == multiCard.getEntryList()) {
                continue;
            }
            for (MultiCardEntry entry : multiCard.getEntryList()) {
                list.add(new MultiCardEntryExtStdImpl(entry));
            }
        }
        return list;
    }
}
