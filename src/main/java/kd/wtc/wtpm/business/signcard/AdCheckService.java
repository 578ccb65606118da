/*
 * Turns submitted card-replacement bill data into AdCheckVo check objects and then validates them.
 * The input can be detail rows, attendance files crossed with bill entries, multi-primary-post
 * rows, or whole bills. initCalcAdCheckVoQuotaPool puts the list into one AdCheckContext together
 * with the widest shift-belong-date span. It then runs six validators in a fixed order: file, file
 * plan, plan cross-period, rule days, attendance period, count set. Each validator runs init and
 * then check against that same context, so anything one step stores there is visible to the steps
 * after it.
 */
package kd.wtc.wtpm.business.signcard;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.time.StopWatch;
import kd.wtc.wtpm.business.signcard.validator.AttFileCheckService;
import kd.wtc.wtpm.business.signcard.validator.AttFilePlanCheckService;
import kd.wtc.wtpm.business.signcard.validator.AttPeriodCheckService;
import kd.wtc.wtpm.business.signcard.validator.CountSetCheckService;
import kd.wtc.wtpm.business.signcard.validator.ISupSignCheckService;
import kd.wtc.wtpm.business.signcard.validator.PlanCheckService;
import kd.wtc.wtpm.business.signcard.validator.RuleCheckService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 补卡业务校验服务
 *
 */

public class AdCheckService {
    private static final Log LOG = LogFactory.getLog(AdCheckService.class);

    /**
     * All members are static, so instances are never created.
     */
    private AdCheckService() {
    }

    /**
     * 根据补卡单据明细行构建AdCheckVo，用于个人申请界面执行提交逻辑的校验
     *
     * @param batchBillDetailList 提交时页面明细表数据
     */
    public static List<AdCheckVo> genAdCheckVoList(List<DynamicObject> batchBillDetailList) {
        // A null or empty input gives a new empty list instead of null.
        if (CollectionUtils.isEmpty(batchBillDetailList)) {
            return new ArrayList<>(0);
        }
        List<AdCheckVo> adCheckVoList = new ArrayList<>(batchBillDetailList.size());
        for (DynamicObject listData : batchBillDetailList) {
            // Each detail row must carry a supsigninfo entry, because genAdCheckVo reads its
            // fields without a null check.
            DynamicObject signInfoDy = listData.getDynamicObject("supsigninfo");
            AdCheckVo adCheckVo = genAdCheckVo(listData, signInfoDy);
            // In this path the id is the detail row's id, and no entry id is set.
            adCheckVo.setId(listData.getLong("id"));
            adCheckVoList.add(adCheckVo);
        }
        return adCheckVoList;
    }

    private static AdCheckVo genAdCheckVo(DynamicObject listDataDy, DynamicObject signInfoDy) {
        AdCheckVo adCheckVo = new AdCheckVo();
        DynamicObject attPerson = listDataDy.getDynamicObject("attperson");
        // A row without a person or attendance file leaves those fields unset instead of failing.
        if (attPerson != null) {
            adCheckVo.setPersonId(attPerson.getLong("id"));
            adCheckVo.setPersonName(attPerson.getString("name"));
        }
        DynamicObject attFileBo = listDataDy.getDynamicObject("attfile");
        if (attFileBo != null) {
            adCheckVo.setAttFileId(attFileBo.getLong("id"));
            adCheckVo.setAttFile(attFileBo);
        }
        adCheckVo.setSignDate(signInfoDy.getDate("signdate"));
        // The shift belong date is derived by SignCardCommonService. getAdCheckMaxTimeRange uses
        // it to set the context date span.
        adCheckVo.setShiftBelongDate(SignCardCommonService.getShiftBelongDate(signInfoDy));
        adCheckVo.setSuppleWorkTime(signInfoDy.getInt("suppleworktime"));
        adCheckVo.setReason(signInfoDy.getDynamicObject("applyreason"));
        adCheckVo.setSupSignInfoId(signInfoDy.getLong("id"));
        return adCheckVo;
    }

    /**
     * 根据补卡单据以及当前考勤档案列表构建AdCheckVo，用于个人申请界面选择考勤档案时执行校验
     *
     * @param currAttFileList 当前基础考勤档案数据
     * @param supSignInfoList 补卡单据分录行数据
     */
    public static List<AdCheckVo> genAdCheckVoList(long billId, List<DynamicObject> currAttFileList, List<DynamicObject> supSignInfoList) {
        // The capacity is the full cross product; for example, 2 files × 3 entries gives 6.
        // Entries without a sign date are skipped, so the list can be shorter.
        int size = currAttFileList.size() * supSignInfoList.size();
        List<AdCheckVo> adCheckVoList = new ArrayList<>(size);
        for (DynamicObject attFileDy : currAttFileList) {
            for (DynamicObject signInfoDy : supSignInfoList) {
                if (signInfoDy.getDate("signdate") == null) {
                    continue;
                }
                AdCheckVo adCheckVo = new AdCheckVo();
                adCheckVo.setId(billId);
                adCheckVo.setEntryId(signInfoDy.getLong("id"));
                // Person data is read through the attperson.* paths, and the file id comes from
                // boid, because these are current attendance-file records rather than bill rows.
                adCheckVo.setPersonId(attFileDy.getLong("attperson.id"));
                adCheckVo.setPersonName(attFileDy.getString("attperson.name"));
                adCheckVo.setAttFileId(attFileDy.getLong("boid"));
                adCheckVo.setAttFile(attFileDy);
                adCheckVo.setSignDate(signInfoDy.getDate("signdate"));
                adCheckVo.setShiftBelongDate(SignCardCommonService.getShiftBelongDate(signInfoDy));
                adCheckVo.setSuppleWorkTime(signInfoDy.getInt("suppleworktime"));
                adCheckVo.setReason(signInfoDy.getDynamicObject("applyreason"));
                adCheckVo.setSupSignInfoId(signInfoDy.getLong("id"));
                adCheckVoList.add(adCheckVo);
            }
        }
        return adCheckVoList;
    }

    /**
     * 根据补卡单据以及当前考勤档案列表构建AdCheckVo，用于个人申请界面选择考勤档案时执行校验
     *
     * @param currAttFileList 当前基础考勤档案数据
     * @param supSignInfoList 补卡单据分录行数据
     */
    public static List<AdCheckVo> genAdCheckVoList(List<DynamicObject> currAttFileList, List<DynamicObject> supSignInfoList) {
        // Passes 0 as the bill id. Use this overload when the checks are not tied to an existing
        // bill.
        return genAdCheckVoList(0L, currAttFileList, supSignInfoList);
    }


    /**
     * 多主岗补卡构建页面校验对象
     *
     * @param currentAttFileList
     * @param cardInfoList
     */
    public static List<AdCheckVo> genAdCheckVoListByMulPriSup(List<DynamicObject> currentAttFileList,
                                                              List<DynamicObject> cardInfoList) {
        // 将currentAttFileList数据转成map attBoId对应考勤档案数据
        Map<Long, DynamicObject> currentAttFileMap = currentAttFileList.stream().collect(Collectors.toMap(item -> item.getLong("boid"), Function.identity(), (k1, k2) -> k1));
        List<AdCheckVo> adCheckVoList = new ArrayList<>(cardInfoList.size());

        for (DynamicObject cardInfo : cardInfoList) {
            AdCheckVo adCheckVo = new AdCheckVo();
            // 补卡多主岗考勤档案数据
            DynamicObject priAttFile = cardInfo.getDynamicObject("multipriattfile");
            if (priAttFile == null) {
                // Rows without a multi-primary-post attendance file produce no check object.
                continue;
            }
            long attFileBoId = priAttFile.getLong("boid");
            // 考勤档案数据 可能数据不在 基础档案中 --- 已经离职 但多主岗档案还生效的人员
            DynamicObject currAttFile = currentAttFileMap.get(attFileBoId);
            // Only rows whose boid is in the current file list produce a check object; others are
            // dropped silently. The date, work time and reason come from the pri-prefixed fields,
            // and the belong date comes from getMulPriShiftBelongDate.
            if (currAttFile != null) {
                adCheckVo.setPersonId(currAttFile.getLong("attperson.id"));
                adCheckVo.setPersonName(currAttFile.getString("attperson.name"));
                adCheckVo.setAttFileId(currAttFile.getLong("boid"));
                adCheckVo.setAttFile(currAttFile);
                // 主岗日期
                adCheckVo.setSignDate(cardInfo.getDate("prisigndate"));
                adCheckVo.setShiftBelongDate(SignCardCommonService.getMulPriShiftBelongDate(cardInfo));
                adCheckVo.setSuppleWorkTime(cardInfo.getInt("prisuppleworktime"));
                adCheckVo.setReason(cardInfo.getDynamicObject("priapplyreason"));
                adCheckVo.setSupSignInfoId(cardInfo.getLong("id"));
                adCheckVoList.add(adCheckVo);
            }
        }
        return adCheckVoList;
    }

    /**
     * 默认处理单据中的所有补卡信息
     * 根据单据构建AdCheckVo列表，用于多个界面。
     *
     * @param billDataEntityList 选中补卡单
     */
    public static List<AdCheckVo> genAdCheckVoListForSingleBill(List<DynamicObject> billDataEntityList) {
        List<AdCheckVo> adCheckVoList = new ArrayList<>(16);
        for (DynamicObject dataEntity : billDataEntityList) {
            long billId = dataEntity.getLong("id");
            DynamicObject attFileDy = dataEntity.getDynamicObject("attfile");
            DynamicObjectCollection supSignColl = dataEntity.getDynamicObjectCollection("entryentity");
            // Each bill's single attfile is crossed with all of its entries, and the bill id is
            // recorded on every resulting object.
            adCheckVoList.addAll(genAdCheckVoList(
                    billId,
                    Lists.newArrayList(attFileDy),
                    supSignColl));
        }
        return adCheckVoList;
    }

    /**
     * 校验补卡单据分录数据，并将分录中的校验字段信息设置到AdCheckVo对应属性字段中
     * <p>用于个人申请、批量新增、批量更新、団队申请便捷补卡时执行校验
     *
     * @param adCheckVoList 补卡检查vo
     * @param opKey         操作
     */
    public static void initCalcAdCheckVoQuotaPool(List<AdCheckVo> adCheckVoList, String opKey, SignCardBillTypeEnum signCardBillTypeEnum) {
        StopWatch stopWatch = StopWatch.createStarted();
        // Runs the full check chain with count-set checking turned off, and logs the elapsed time.
        initCalcAdCheckVoQuotaPool(adCheckVoList, opKey, signCardBillTypeEnum, false);
        stopWatch.stop();
        LOG.info("AdCheckService.initCalcAdCheckVoQuotaPool use time:{}", stopWatch.getTime());
    }

    /**
     * 校验补卡单据分录数据，并将分录中的校验字段信息设置到AdCheckVo对应属性字段中
     * <p>用于个人申请、批量新增、批量更新、団队申请便捷补卡时执行校验
     *
     * @param adCheckVoList     补卡检查vo
     * @param opKey             操作
     * @param countSetCheckFlag 累计次数校验标识 true 进行校验 false 不进行校验
     */
    public static void initCalcAdCheckVoQuotaPool(List<AdCheckVo> adCheckVoList, String opKey, SignCardBillTypeEnum signCardBillTypeEnum, boolean countSetCheckFlag) {
        LOG.info("AdCheckService.initCalcAdCheckVoQuotaPool adCheckVoList.size :{}", adCheckVoList.size());
        // Returning on an empty list also guarantees that getAdCheckMaxTimeRange always receives
        // at least one element from this method.
        if (CollectionUtils.isEmpty(adCheckVoList)) {
            return;
        }

        AdCheckContext ctx = new AdCheckContext();
        ctx.setAdCheckVoList(adCheckVoList);
        ctx.setOpKey(opKey);
        ctx.setBillType(signCardBillTypeEnum);
        // The span is computed once, before any validator runs. This lets the validators cache
        // period and quota data over the whole range instead of loading it per date.
        ctx.setBillMaxDateRange(getAdCheckMaxTimeRange(adCheckVoList));

        // 标准流程
        // 档案校验
        ISupSignCheckService attFileCheckService = new AttFileCheckService(ctx, false);
        attFileCheckService.init();
        attFileCheckService.check();

        // 获取档案关联方案
        ISupSignCheckService attFilePlanCheckService = new AttFilePlanCheckService(ctx);
        attFilePlanCheckService.init();
        attFilePlanCheckService.check();

        // 方案跨期
        ISupSignCheckService planCheckService = new PlanCheckService(ctx);
        planCheckService.init();
        planCheckService.check();

        // 补卡天数校验
        ISupSignCheckService ruleCheckService = new RuleCheckService(ctx, false);
        ruleCheckService.init();
        ruleCheckService.check();

        // 获取考勤期间
        ISupSignCheckService attPeriodCheckService = new AttPeriodCheckService(ctx, false, true);
        attPeriodCheckService.init();
        attPeriodCheckService.check();

        // 累计次数设置校验
        ISupSignCheckService countSetCheckService = new CountSetCheckService(ctx, countSetCheckFlag);
        countSetCheckService.init();
        countSetCheckService.check();
    }

    /**
     * 获取补卡校验日期范围最大的日期，考勤期间、配额等方法初始化缓冲数据时，缓存的日期范围尽可能大一些，预防可能多次从DB加载数据对性能产生影响
     */
    public static Tuple<Date, Date> getAdCheckMaxTimeRange(List<AdCheckVo> adCheckVoList) {
        // Deduplicates the belong dates and sorts them ascending; the first and last elements are
        // the minimum and maximum. For example, D3, D1, D3, D2 becomes [D1, D2, D3], which gives
        // (D1, D3). The list must be non-empty.
        Set<Date> allDateSet = Sets.newHashSetWithExpectedSize(adCheckVoList.size());
        for (AdCheckVo adCheckVo : adCheckVoList) {
            allDateSet.add(adCheckVo.getShiftBelongDate());
        }
        List<Date> sortedAllDateList = allDateSet.stream().sorted().collect(Collectors.toList());
        return new Tuple<>(sortedAllDateList.get(0), sortedAllDateList.get(sortedAllDateList.size() - 1));
    }


}
