/*
 * The quota-pool update job dispatched by SupQuotaPoolTaskService. For card matching it recounts
 * the pools of the persons from their supplementary sign cards. For a bill operation it loads the
 * bills (personal bills, or the valid detail rows of batch bills), builds the check objects and
 * moves the pool counts under the operation key. When the operation makes the bill effective and
 * the param asks for it, the sign cards of the passing entries are written as well.
 */
package kd.wtc.wtpm.business.signcard.job;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.wtp.enums.supple.SignCardSourceEnum;
import kd.wtc.wtpm.business.signcard.AdCheckService;
import kd.wtc.wtpm.business.signcard.SignCardHelperFactory;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;
import kd.wtc.wtpm.vo.suppleapply.AdDispatchTaskParam;

public class AdUpdatePoolTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(AdUpdatePoolTask.class);

    /**
     * 使单据生效的操作，生效时生成签卡点
     */
    private static final Set<String> EFFECT_OP_KEYS = Sets.newHashSet("audit", "submiteffect", "in_effective");

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Params are read back through BillJobDispatchService, so dataIds is never null here and
        // the log line above its check cannot fail on it.
        AdDispatchTaskParam param = BillJobDispatchService.toTaskParam(params);
        LOG.info("AdUpdatePoolTask.execute opType:{} billType:{} dataIds size:{}", param.getOpType(), param.getBillType(), param.getDataIds().size());
        if (CollectionUtils.isEmpty(param.getDataIds())) {
            return;
        }
        // Card matching recounts pools from sign cards and ends here; no bills are loaded and no
        // cards are written.
        if ("card_match".equals(param.getOpType())) {
            SupQuotaPoolTaskService.updateQuotaPoolByCardMatch(param);
            return;
        }
        // A null bill type is handled as a personal bill.
        boolean batch = SignCardBillTypeEnum.SUPSIGN_BATCHBILL == param.getBillType();
        // 签卡点id -> 补签分录：个人单据为分录id，批量单据为名单行id
        Map<Long, DynamicObject> entryMap = new HashMap<>(16);
        // 个人单据id -> 申请人，档案引用上没有人员时使用
        Map<Long, Long> billPersonMap = new HashMap<>(16);
        List<AdCheckVo> adCheckVoList;
        if (batch) {
            // The detail row id keys entryMap, and its supsigninfo reference supplies the tags
            // later copied onto the card.
            List<DynamicObject> details = SupSignHelper.queryBatchBillDetailByBillId(param.getDataIds(), Boolean.TRUE);
            adCheckVoList = AdCheckService.genAdCheckVoList(details);
            for (DynamicObject detail : details) {
                entryMap.put(detail.getLong("id"), detail.getDynamicObject("supsigninfo"));
            }
        } else {
            List<DynamicObject> bills = Arrays.asList(SupSignHelper.querySupSignBillById(param.getDataIds()));
            // Check objects are built from the whole bills, while entryMap indexes every entry by
            // its own id.
            adCheckVoList = AdCheckService.genAdCheckVoListForSingleBill(bills);
            for (DynamicObject bill : bills) {
                billPersonMap.put(bill.getLong("id"), bill.getLong("personid.id"));
                for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                    entryMap.put(entry.getLong("id"), entry);
                }
            }
        }
        // Pool counts move for every check object under the operation key; genSignCards then reads
        // the same objects and keeps only those whose check passed.
        AdCheckService.initCalcAdCheckVoQuotaPool(adCheckVoList, param.getOpType(), param.getBillType());
        // Cards are written only when the param flag is set and the op key makes the bill
        // effective, e.g. audit but not a plain submit.
        if (param.isNeedGenSignCard() && EFFECT_OP_KEYS.contains(param.getOpType())) {
            genSignCards(adCheckVoList, entryMap, billPersonMap, batch);
        }
    }

    /**
     * 为校验通过的补签记录生成签卡点，签卡时间为签卡日期加补签时间（秒）
     */
    private static void genSignCards(List<AdCheckVo> adCheckVoList, Map<Long, DynamicObject> entryMap,
                                     Map<Long, Long> billPersonMap, boolean batch) {
        HRBaseServiceHelper helper = SignCardHelperFactory.getHelper("wtpd_signcard");
        List<DynamicObject> cards = new ArrayList<>(adCheckVoList.size());
        for (AdCheckVo adCheckVo : adCheckVoList) {
            if (!adCheckVo.isCheckPass() || adCheckVo.getSignDate() == null) {
                continue;
            }
            // The card reuses the id of its source, the detail row in a batch bill or the entry in
            // a personal bill, which is also its key into entryMap.
            Long cardId = batch ? adCheckVo.getId() : adCheckVo.getSupSignInfoId();
            DynamicObject entry = entryMap.get(cardId);
            DynamicObject card = helper.generateEmptyDynamicObject();
            card.set("id", cardId);
            Long personId = adCheckVo.getPersonId();
            // A null or 0 person on the check object falls back to billPersonMap, looked up by the
            // check object's id.
            card.set("attperson", personId == null || personId == 0L ? billPersonMap.get(adCheckVo.getId()) : personId);
            card.set("attfile", adCheckVo.getAttFileVid());
            card.set("attfilebo", adCheckVo.getAttFileId());
            // Negative work time is clamped to 0; e.g. 30600 seconds gives 08:30 on the sign day,
            // and -5 gives midnight.
            long seconds = Math.max(adCheckVo.getSuppleWorkTime(), 0);
            card.set("signpoint", new Date(WTCDateUtils.getZeroDate(adCheckVo.getSignDate()).getTime() + seconds * 1000L));
            card.set("applyreason", adCheckVo.getReason());
            // Every generated card gets the same source and status "1".
            card.set("source", SignCardSourceEnum.SOURCE_1010_S.getId());
            card.set("status", "1");
            // Without a matching entry, point tag, access tag and time zone keep the empty
            // object's defaults.
            if (entry != null) {
                card.set("pointtag", entry.getString("pointtag"));
                card.set("accesstag", entry.getString("accesstag"));
                card.set("timezone", entry.get("timezone"));
            }
            cards.add(card);
        }
        // All cards are saved in one call after the loop.
        SupSignHelper.savePunchCard(cards);
        LOG.info("AdUpdatePoolTask.genSignCards size:{}", cards.size());
    }
}
