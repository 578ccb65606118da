/*
 * Runs a fixed, ordered list of validation services over one set of supplementary sign records and
 * reports whether all of them passed. The constructor builds the shared context with the records,
 * bill type, application id and the span of their shift dates. Each entry point passes its class
 * list to execute. For every class, execute creates or reuses a cached instance, initialises it
 * once per handler and calls its check, so all services share one context and run in list order.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 补卡申请检查处理类
 */
public class SupSignCheckServiceHandler {

    private final static Log LOG = LogFactory.getLog(SupSignCheckServiceHandler.class);

    private AdCheckContext ctx;

    private ISupSignCheckService checkService;

    /**
     * Holds service instances by class name, so repeated entry-point calls reuse the same objects
     * and their stored results.
     */
    private Map<String, ISupSignCheckService> checkserviceMap = Maps.newHashMapWithExpectedSize(10);

    /**
     * Marks services already initialised, keyed by their toString value.
     */
    private Map<String, Boolean> hasinitMap = Maps.newHashMapWithExpectedSize(10);

    /**
     * 单据计算
     */
    private List<Class<? extends ISupSignCheckService>> singleBillCheck = Lists.newArrayList(SignDateCheckService.class,
            AttFileCheckService.class, FrozenDateCheckService.class, ShiftCheckService.class, AttFilePlanCheckService.class,
            PlanCheckService.class, RuleCheckService.class, ReasonCheckService.class,
            AttPeriodCheckService.class, TimeSetCheckService.class,CountSetCheckService.class);

    /**
     * 单据编辑校验
     */
    private List<Class<? extends ISupSignCheckService>> singleBillCheckEdit = Lists.newArrayList(singleBillCheck);

    /**
     * Same classes in the same order as the single-bill list, with count checking last in both
     * lists.
     */
    private List<Class<? extends ISupSignCheckService>> batchCheck = Lists.newArrayList(SignDateCheckService.class,
            AttFileCheckService.class, FrozenDateCheckService.class, ShiftCheckService.class, AttFilePlanCheckService.class,
            PlanCheckService.class, RuleCheckService.class, ReasonCheckService.class,
            AttPeriodCheckService.class, TimeSetCheckService.class, CountSetCheckService.class);

    /**
     * 签卡生成申请校验，只用 AttFileCheckService 、ShiftCheckService和 FrozenDateCheckService
     */
    private List<Class<? extends ISupSignCheckService>> signcardCheck = Lists.newArrayList(
            AttFileCheckService.class, ShiftCheckService.class, FrozenDateCheckService.class);

    public SupSignCheckServiceHandler(List<AdCheckVo> adCheckVoList, SignCardBillTypeEnum billType){
        this(adCheckVoList, billType, null);
    }

    /**
     * 补卡申请检查处理器
     * @param adCheckVoList 补卡申请数据集
     * @param billType 单据类型
     * @param appId 应用id，为空时取单据类型的权限应用编码
     */
    public SupSignCheckServiceHandler(List<AdCheckVo> adCheckVoList, SignCardBillTypeEnum billType, String appId){
        this.ctx = new AdCheckContext();
        ctx.setAdCheckVoList(adCheckVoList);
        ctx.setBillType(billType);
        // A blank appId falls back to the bill type's permission application number.
        if(HRStringUtils.isNotEmpty(appId)) {
            ctx.setAppId(appId);
        } else {
            ctx.setAppId(billType.getPermAppNumber());
        }

        // An empty or null list leaves the date range unset.
        if(!CollectionUtils.isEmpty(adCheckVoList)) {
            // 单据最小和最大时间段
            Set<Date> allDateSet = Sets.newHashSetWithExpectedSize(adCheckVoList.size());
            for (AdCheckVo adCheckVo : adCheckVoList) {
                allDateSet.add(adCheckVo.getShiftBelongDate());
            }
            // Duplicate dates collapse in the set, and sorting puts the earliest first and the
            // latest last. For example, shift days 3, 1 and 3 give the range 1 to 3.
            List<Date> sortedAllDateList = allDateSet.stream().sorted().collect(Collectors.toList());
            Tuple<Date, Date> billMaxDateRange = new Tuple<>(
                    sortedAllDateList.get(0), sortedAllDateList.get(sortedAllDateList.size()-1));
            ctx.setBillMaxDateRange(billMaxDateRange);
        }
    }

    /**
     * 重设需要检查的组件
     * @param checkServiceClass
     * @return
     */
    private SupSignCheckServiceHandler resetCheckService(Class<? extends ISupSignCheckService> checkServiceClass) {
        String className = checkServiceClass.getName();

        // 按类名缓存校验服务实例
        this.checkService = checkserviceMap.computeIfAbsent(className, (key)->{
            try {
                Constructor<? extends ISupSignCheckService> constructor =
                        checkServiceClass.getConstructor(AdCheckContext.class);
                checkService = constructor.newInstance(ctx);
            } catch (Exception ex) {
                LOG.error("SupSignCheckServiceHandler.resetCheckService error.", ex);
                return null;
            }
            return checkService;
        });
        return this;
    }

    /**
     * 单据校验
     * @return 全部通过
     */
    public boolean supSignCheck(){
        return execute(singleBillCheck);
    }

    /**
     * 批量校验
     * @return 全部通过
     */
    public boolean supSignBatchCheck(){
        return execute(batchCheck);
    }

    /**
     * 生成签卡校验
     * @return 全部通过
     */
    public boolean signCardApplyCheck(){
        return execute(signcardCheck);
    }

    /**
     * 实际单据编辑校验
     * @return boolean
     */
    public boolean singleBillEditCheck() {
        return execute(singleBillCheckEdit);
    }

    /**
     * 执行入口
     * @param serviceList 所需要执行的校验组件
     * @return 全部校验通过
     */
    private boolean execute(List<Class<? extends ISupSignCheckService>> serviceList) {
        boolean success = true;
        try {
            for (Class<? extends ISupSignCheckService> clazz : serviceList) {
                // Chains the handler's private init and check, not the services' own methods.
                // Every service runs even after an earlier one fails.
                boolean result = resetCheckService(clazz).init().check();
                if(!result){
                    success = false;
                }
            }
        } catch (Exception ex) {
            // Business exceptions propagate to the caller. Any other exception is logged, stops
            // the remaining services and fails the check.
            if(ex instanceof KDBizException) {
                throw ex;
            }
            LOG.warn("SupSignCheckServiceHandler.execute cause err", ex);
            success = false;
        }
        return success;
    }

    /**
     * 单个校验服务
     * @return
     */
    private boolean check(){
        // With no records there is nothing to check, so the service counts as passed.
        if(CollectionUtils.isEmpty(ctx.getAdCheckVoList())){
            // 不存在不校验
            return true;
        }

        return checkService.check();
    }

    /**
     * 初始化
     */
    private SupSignCheckServiceHandler init(){
        if(CollectionUtils.isEmpty(ctx.getAdCheckVoList())){
            // 不存在不校验
            return this;
        }
        // Each service's init runs at most once per handler, even across different entry points.
        if(!hasinitMap.containsKey(this.checkService.toString())){
            // 未初始化
            this.checkService.init();
            hasinitMap.put(this.checkService.toString(), Boolean.TRUE);
        }
        return this;
    }

    /**
     * 设置是否校验理由
     * @param checkReason
     */
    public void setCheckReason(boolean checkReason) {
        // Must be called before an entry point to affect ReasonCheckService, which reads the flag
        // in its check.
        if(ctx != null){
            ctx.setCheckReason(checkReason);
        }
    }

    /**
     * 注入表单操作标识
     * @param formOpKey
     */
    public void setFormOpKey(String formOpKey) {
        // Stored on the shared context so the services can read it.
        if(ctx != null){
            ctx.setFormOpKey(formOpKey);
        }
    }
}
