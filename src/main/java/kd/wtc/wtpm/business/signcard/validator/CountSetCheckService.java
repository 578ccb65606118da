/*
 * Enforces per-employee count limits on supplementary sign records against their quota pools. init
 * groups the remaining records by attendance file under a single 0L key. check has the pool
 * service load or create the pools, runs each file's group through checkCount, then saves the
 * recalculated pools. checkCount compares the normal and over-limit remainders on a record's pool
 * with the requests already counted in the same group plus the current one, and writes a localized
 * message when they fall short. The failure flag belongs to the instance and never goes back to
 * true.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.time.StopWatch;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolService;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolServiceImpl;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.enums.MonthEnum;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.enums.TimeRangeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * desc: 计次规则校验服务（只判断计次用以及计次规则，不负责校验申请控制配置）
 */
public class CountSetCheckService extends AbstractSupSignCheckService {

    public CountSetCheckService(AdCheckContext ctx) {
        super(ctx);
    }

    /**
     * Passing false keeps pool loading and saving but skips every per-record count comparison. In
     * that case the pools are saved under the context's op key rather than save.
     */
    public CountSetCheckService(AdCheckContext ctx, boolean checkCountSet) {
        super(ctx);
        this.checkCountSet = checkCountSet;
    }

    /**
     * 是否检查计次配置
     */
    private boolean checkCountSet = true;

    /**
     * 单据数据暂存 key:固定为0
     * key2：attFileId
     * */
    private Map<Long, Map<Long, List<AdCheckVo>>> remainAdCheckVoAttFileMap = new HashMap<>(16);

    /**
     * 本服务判断结果是否通过：true通过
     * 此项不共享，不在基类定义
     */
    private boolean checkResult = true;

    /**
     * Taken from the context in init, falling back to save when blank. It is used when loading
     * pools and, when count checking is off, also when saving them.
     */
    private String opKey ;

    /**
     * Decides in init whether records get grouped, and in the messages whether remainders are
     * shown as zero.
     */
    private SignCardBillTypeEnum billType;

    /**
     * check always calls it to load or create pools before the per-record loop and to save them
     * after the loop.
     */
    private SupQuotaPoolService supQuotaPoolService = new SupQuotaPoolServiceImpl();

    /* (non:Javadoc)
     * @see ISupSignCheckService#init()
     */
    @Override
    public void init() {
        LOG.info("CountSetCheckService.init begin");
        // A non-null remaining list means init already ran, so a second call returns without
        // regrouping.
        if(remainAdCheckVoList != null){
            // 已初始化过
            return;
        }
        // 取出前面传递的数据
        getRemainAdCheckVoList();

        // With nothing left to check, opKey and billType stay unset. check returns early on the
        // same empty list, so those fields are never read.
        if(CollectionUtils.isEmpty(remainAdCheckVoList)){
            return;
        }
        this.opKey = ctx.getOpKey();
        if(HRStringUtils.isEmpty(opKey)){
            opKey = "save";
        }
        this.billType = ctx.getBillType();
        // Only these bill types fill the map. Any other type leaves it empty, so check still loads
        // and saves pools but compares nothing and returns true.
        if(SignCardBillTypeEnum.SELF_BILL == billType ||
                SignCardBillTypeEnum.OTHER_BILL == billType){
            // groupingBy on attFileId gives each list one attendance file's records in their
            // original order, so checkCount counts a person's requests only against that person's
            // other requests.
            remainAdCheckVoAttFileMap.put(0L,
                    remainAdCheckVoList.stream().collect(
                            Collectors.groupingBy(AdCheckVo::getAttFileId)));
        }else if(SignCardBillTypeEnum.SUPSIGN_BATCHBILL == billType){
            remainAdCheckVoAttFileMap.put(0L,
                    remainAdCheckVoList.stream().collect(
                            Collectors.groupingBy(AdCheckVo::getAttFileId)));
        }
    }

    @Override
    public boolean check() {
        // An empty or null remaining list does no pool work and the check passes.
        if(CollectionUtils.isEmpty(remainAdCheckVoList)){
            LOG.info("CountSetCheckService remainAdCheckVoList isEmpty");
            return true;
        }
        StopWatch stopWatchTotal = StopWatch.createStarted();
        StopWatch stopWatchPoolInit = StopWatch.createStarted();
        // Must run before the grouped loop, because the loop reads the pool objects on each
        // record.
        supQuotaPoolService.getOrInitSupQuotaPool(remainAdCheckVoList, this.opKey);
        stopWatchPoolInit.stop();
        LOG.info("CountSetCheckService getOrInitSupQuotaPool cost:{}", stopWatchPoolInit.getTime());

        // 逐条员工进行额度校验和额度池计算
        remainAdCheckVoAttFileMap.forEach((id, adCheckVoAttFileMap)->
                adCheckVoAttFileMap.forEach((attFileBoId, adCheckVoList) ->
                        check(adCheckVoList)));
        // 保存额度池计算结果
        String targetOpKey = getTargetOpKey();
        // Runs even when some records failed. It passes the inherited attFileBoIdList together
        // with all remaining records, not only the grouped ones.
        supQuotaPoolService.saveOrUpdateSupQuotaPoolBatch(attFileBoIdList, remainAdCheckVoList, targetOpKey);

        stopWatchTotal.stop();
        LOG.info("CountSetCheckService check cost:{} ", stopWatchTotal.getTime());
        // False if any record in any group failed during this call or an earlier call on this
        // instance.
        return checkResult;
    }

    /**
     * 计算目标操作编码
     * @return
     */
    private String getTargetOpKey() {
        String realOpKey = opKey;
        // With count checking on, the results are always saved as save, whatever op key came in.
        // With it off, the op key chosen in init is kept.
        if(checkCountSet){
            // 校验计次配置时按保存处理计次结果
            realOpKey = "save";
        }
        return realOpKey;
    }

    private void check(List<AdCheckVo> adCheckVoList){
        if(checkCountSet) {
            for (AdCheckVo adCheckVo : adCheckVoList) {
                // Records flagged as having no count limit are skipped; they neither pass nor fail
                // here.
                if (adCheckVo.isNotSetCountLimit()){
                    // 未设置计次限制，不执行计次校验
                    continue;
                }
                boolean result = checkCount(adCheckVo, adCheckVoList);
                if(!result){
                    // The loop continues after a failure so that every record gets its own
                    // message.
                    checkResult = false;
                }
            }
        }
    }

    /**
     * 每条人员维度进行下列-计次-校验：
     * 是否允许超额申请
     * false 不允许超额申请：直接校验普通额度剩余，超额无需校验
     * true 允许超额申请：超额次数大于0时校验普通额度剩余+超额额度剩余是否足够
     *
     * */
    private boolean checkCount(AdCheckVo adCheckVo, List<AdCheckVo> adCheckVoList){
        String supQuotaPoolSign = adCheckVo.getSupQuotaPoolSign();
        DynamicObject supQuotaPool = adCheckVo.getSupQuotaPool();
        // 是否超额申请标识:false不允许超额申请，true允许超额申请
        // 仅申请配置了计次才校验
        // 检测结果（默认成功）
        boolean result = true;
        // Records without a pool sign or a pool object pass untouched and get no counted flag.
        if(!HRStringUtils.isEmpty(supQuotaPoolSign) && supQuotaPool != null){
            int normalRemain = supQuotaPool.getInt("normalremain");
            int aboveUsable = supQuotaPool.getInt("aboveusable");
            int aboveRemain = supQuotaPool.getInt("aboveremain");
            boolean isAllowAbove = "1".equals(supQuotaPool.getString("allowabove"));
            Date timeRangeBegin = supQuotaPool.getDate("timescopebegin");
            Date timeRangeEnd = supQuotaPool.getDate("timescopeend");
            long reasonId = SignCardCommonService.getObjectId(supQuotaPool, "reason");

            // The +1 counts the current record on top of those already counted in the same group
            // within the pool's time scope and reason. For example, two earlier counted requests
            // give applyCount 3.
            int applyCount = SignCardCommonService.getBatchCheckedApplyCount(adCheckVoList,
                    timeRangeBegin, timeRangeEnd, reasonId) + 1;
            // When over-limit requests are allowed, both remainders are added. For example,
            // normalRemain 1 plus aboveRemain 1 against applyCount 3 fails. If aboveUsable is 0,
            // this branch never fails.
            if(isAllowAbove){
                // 允许超额申请
                if(aboveUsable > 0 && normalRemain+aboveRemain < applyCount){
                    // 超额额度&普通额度剩余不足
                    result = false;
                    // 设置错误提醒
                    setAllowAboveErrorMsg(adCheckVo);
                }
            }else {
                // For example, normalRemain 2 fails against applyCount 3 but passes against
                // applyCount 2.
                if(normalRemain < applyCount){
                    // 不允许超额申请时，普通额度剩余不足
                    result = false;
                    // 设置错误提醒
                    setNotAllowAboveErrorMsg(adCheckVo);
                }
            }
            // The flag is set whether the comparison passed or failed. A reason id of 0 sets the
            // general counted flag instead of the per-reason one.
            if(reasonId != 0L){
                adCheckVo.setCountReasonChecked(true);
            }else {
                adCheckVo.setCountChecked(true);
            }
        }
        return result;
    }

    /*
     * 设置超额允许额度提示信息
     * */
    private void setAllowAboveErrorMsg(AdCheckVo adCheckVo){
        DynamicObject supQuotaPool = adCheckVo.getSupQuotaPool();
        // 先判原因是否填写，组装提示信息
        DynamicObject reasonDy = supQuotaPool.getDynamicObject("reason");
        int normalUsable = supQuotaPool.getInt("normalusable");
        int normalRemain = supQuotaPool.getInt("normalremain");
        int aboveUsable  = supQuotaPool.getInt("aboveusable");
        int aboveRemain = supQuotaPool.getInt("aboveremain");
        String timeRange = supQuotaPool.getString("timescope");
        Date timeRangeBegin = supQuotaPool.getDate("timescopebegin");
        Date timeRangeEnd = supQuotaPool.getDate("timescopeend");
        // In batch bills the message shows both remainders as 0 instead of the pool values. The
        // comparison in checkCount has already used the real values.
        if(SignCardBillTypeEnum.SUPSIGN_BATCHBILL == billType){
            // 批量时剩余额度按0提示
            normalRemain = 0;
            aboveRemain = 0;
        }
        // Whether the pool has a reason decides between the reason-specific and the general
        // message variants.
        if(reasonDy != null){
            // 有比较原因
            String reasonName = reasonDy.getString("name");
            // A monthly scope is shown as the name of the month of the record's shift date; any
            // other scope is shown by its begin and end dates. Each branch uses its own message
            // with matching arguments.
            if(TimeRangeEnum.MONTH.getCode().equals(timeRange)){
                int nowMonth = WTCDateUtils.getNowMonth(adCheckVo.getShiftBelongDate());
                MonthEnum monthEnum = MonthEnum.of(nowMonth);
                String timeRangeStr = monthEnum.getName();
                setErrorMsg(adCheckVo,
                        SupSignKDString.countCheckAboveReason(),
                        timeRangeStr, reasonName,
                        normalUsable, normalRemain, aboveUsable, aboveRemain);
            }else {
                setErrorMsg(adCheckVo,
                        SupSignKDString.countCheckAboveReasonRange(),
                        date2Str(timeRangeBegin), date2Str(timeRangeEnd),
                        reasonName,
                        normalUsable, normalRemain, aboveUsable, aboveRemain);
            }
        }else {
            //无比较原因
            if(TimeRangeEnum.MONTH.getCode().equals(timeRange)){
                int nowMonth = WTCDateUtils.getNowMonth(adCheckVo.getShiftBelongDate());
                MonthEnum monthEnum = MonthEnum.of(nowMonth);
                String timeRangeStr = monthEnum.getName();
                setErrorMsg(adCheckVo,
                        SupSignKDString.countCheckAbove(),
                        timeRangeStr,
                        normalUsable, normalRemain, aboveUsable, aboveRemain);
            }else {
                setErrorMsg(adCheckVo,
                        SupSignKDString.countCheckAboveRange(),
                        date2Str(timeRangeBegin), date2Str(timeRangeEnd),
                        normalUsable, normalRemain, aboveUsable, aboveRemain);
            }
        }
    }

    /*
     * 设置不超额允许额度提示信息
     * */
    private void setNotAllowAboveErrorMsg(AdCheckVo adCheckVo){
        // Follows the same message selection as the over-limit variant, but passes only the normal
        // usable and normal remaining counts.
        DynamicObject supQuotaPool = adCheckVo.getSupQuotaPool();
        // 先判原因是否填写，组装提示信息
        DynamicObject reasonDy = supQuotaPool.getDynamicObject("reason");
        int normalUsable = supQuotaPool.getInt("normalusable");
        int normalRemain = supQuotaPool.getInt("normalremain");
        String timeRange = supQuotaPool.getString("timescope");
        Date timeRangeBegin = supQuotaPool.getDate("timescopebegin");
        Date timeRangeEnd = supQuotaPool.getDate("timescopeend");
        // In batch bills the message shows the normal remainder as 0.
        if(SignCardBillTypeEnum.SUPSIGN_BATCHBILL == billType){
            // 批量时剩余额度按0提示
            normalRemain = 0;
        }
        if(reasonDy != null) {
            // 有比较原因
            String reasonName = reasonDy.getString("name");
            if(TimeRangeEnum.MONTH.getCode().equals(timeRange)){
                int nowMonth = WTCDateUtils.getNowMonth(adCheckVo.getShiftBelongDate());
                MonthEnum monthEnum = MonthEnum.of(nowMonth);
                String timeRangeStr = monthEnum.getName();
                setErrorMsg(adCheckVo,
                        SupSignKDString.countCheckNotAboveReason(),
                        timeRangeStr, reasonName,
                        normalUsable, normalRemain);
            }else {
                setErrorMsg(adCheckVo,
                        SupSignKDString.countCheckNotAboveReasonRange(),
                        date2Str(timeRangeBegin), date2Str(timeRangeEnd),
                        reasonName,
                        normalUsable, normalRemain);
            }
        }
        else {
            //无比较原因
            if(TimeRangeEnum.MONTH.getCode().equals(timeRange)){
                int nowMonth = WTCDateUtils.getNowMonth(adCheckVo.getShiftBelongDate());
                MonthEnum monthEnum = MonthEnum.of(nowMonth);
                String timeRangeStr = monthEnum.getName();
                setErrorMsg(adCheckVo,
                        SupSignKDString.countCheckNotAbove(),
                        timeRangeStr,
                        normalUsable, normalRemain);
            }else {
                setErrorMsg(adCheckVo,
                        SupSignKDString.countCheckNotAboveRange(),
                        date2Str(timeRangeBegin), date2Str(timeRangeEnd),
                        normalUsable, normalRemain);
            }
        }
    }

    /**
     * 计次校验业务差异检查
     * @param adCheckVo
     * @return
     */
    @Override
    protected boolean busDiffCheck(AdCheckVo adCheckVo) {
        // 有计次起止日期才参与计次校验
        return Objects.nonNull(adCheckVo.getCountBeginDate())
                && Objects.nonNull(adCheckVo.getCountEndDate());
    }
}
