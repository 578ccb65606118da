/*
 * Checks each pending supplementary-sign record against its attendance file. init loads every file
 * version for the parent's file boid list and groups the versions by boid. In strict authorization
 * mode it also loads the versions the user is authorized for, and for some other-person bill
 * operations it loads work experience. check then runs through the remaining records: whether a
 * version covers the shift belong date, the attendance status, gaps in work experience, permission
 * and, for some bill types, whether the file is discarded. A failure sets an error message and a
 * notRunType code on the record and clears the shared checkResult, so init must run before check.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.web.billservice.attfile.BillAttFileService;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.IAttFileQueryService;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.attfile.FileEmpPosOrgRelDto;
import kd.wtc.wtbs.common.util.Tuples;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.enums.SupSignCheckErrorMsgEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * @Description 检查档案
 */
public class AttFileCheckService extends AbstractSupSignCheckService {
    public AttFileCheckService(AdCheckContext ctx) {
        super(ctx);
    }

    public AttFileCheckService(AdCheckContext ctx, boolean checkPerm) {
        super(ctx);
        // Field initializers run after super(ctx) but before this body, so the passed flag is not
        // overwritten by the default true.
        this.checkPerm = checkPerm;
    }

    private boolean checkPerm = true;

    protected static final Log LOG = LogFactory.getLog(AttFileCheckService.class);

    // 底版信息
    private Map<Long, List<DynamicObject>> attFileVListMap = new HashMap<>(0);

    // 工作经历
    private Map<Long, List<FileEmpPosOrgRelDto>> attFileWorkListMap = new HashMap<>(0);

    // 有权限的版本信息
    private Map<Long, List<DynamicObject>> attFileVAuthListMap = new HashMap<>(0);
    /**
     * Starts true and is only ever set to false, so one failing record makes the whole check fail.
     */
    private boolean checkResult = true;

    /**
     * Both 0 and -1 are queried, so discarded files (-1) are still loaded and reported by
     * checkAttFileUsableStatus instead of looking missing.
     */
    private static final Set<String> USABLESTATUS = Sets.newHashSet("0", "-1");

    @Override
    public void init() {
        // A non-null pending list is taken as already initialized, so repeated calls do not query
        // again.
        if (this.remainAdCheckVoList != null ){
            return;
        }

        // 初始化待检查数据
        this.getRemainAdCheckVoList();

        // 获取档案信息
        List<DynamicObject> attFileList = this.queryAttFiles(false, null);
        // The map keys are boid values, and checkAttFile and checkPermission look them up with
        // adCheckVo.getAttFileId().
        this.attFileVListMap = attFileList.stream().collect(Collectors.groupingBy(item -> item.getLong("boid")));

        // 鉴权检查是否严格模式
        boolean billCheckIsStrict = BillCommonService.billAuthCheckIsStrict();
        // In strict mode a second, permission-filtered query loads only id and boid; otherwise the
        // full map is reused, so every version found counts as authorized.
        if (billCheckIsStrict) {
            List<DynamicObject> attFileAuthList = this.queryAttFiles(true, "id,boid");
            this.attFileVAuthListMap = attFileAuthList.stream().collect(Collectors.groupingBy(item -> item.getLong("boid")));
        } else {
            this.attFileVAuthListMap = attFileVListMap;
        }

        // Work experience is loaded only for other-person bills whose form op key is in the
        // configured set and only when files were found; an empty result keeps the empty map.
        if (checkWorkExp()) {
            if (WTCCollections.isNotEmpty(attFileList)) {
                Set<Long> queryExp = attFileList.stream().map(af -> af.getLong("id")).collect(Collectors.toSet());
                Map<Long, List<FileEmpPosOrgRelDto>> empByAttFileIds = BillAttFileService.getInstance()
                        .getEmpByAttFileIds(queryExp);
                if (WTCCollections.isNotEmpty(empByAttFileIds)) {
                    attFileWorkListMap = empByAttFileIds;
                }

            }
        }


    }

    private boolean checkWorkExp() {
        String formOpKey = ctx.getFormOpKey();
        SignCardBillTypeEnum billType = ctx.getBillType();
        return billType == SignCardBillTypeEnum.OTHER_BILL
                && BillCommonService.getInstance().getWorkExpOpKey().contains(formOpKey);
    }

    @Override
    public boolean check() {
        // With no pending records there is nothing to reject, so the check passes.
        if (CollectionUtils.isEmpty(remainAdCheckVoList)) {
            return true;
        }
        // 检查档案
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            // Only records still passing are checked, and checkAttFile can clear the pass state
            // before the permission and usable-status steps skip those records.
            if (adCheckVo.isCheckPass()) {
                this.checkAttFile(adCheckVo);
            }
        }
        // 检查权限
        if (ctx.getBillType().isCheckPerm() && checkPerm) {
            this.checkPermission();
        }
        // The discard check is skipped for other-person and self bills and runs for every other
        // bill type.
        if (ctx.getBillType() != SignCardBillTypeEnum.OTHER_BILL && ctx.getBillType() != SignCardBillTypeEnum.SELF_BILL) {
            checkAttFileUsableStatus();
        }
        return checkResult;
    }

    private void checkPermission() {
        if (CollectionUtils.isEmpty(attFileBoIdList)) {
            return;
        }
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            if (!adCheckVo.isCheckPass()) {
                continue;
            }

            // attFileVList 是按权限的档案
            Long attFileId = adCheckVo.getAttFileId();
            // A missing entry becomes an empty list, so the record is treated as out of
            // permission; example: version id 101 against authorized ids {102} gives an error and
            // notRunType 1.
            List<DynamicObject> attFileVList = attFileVAuthListMap.get(attFileId);
            if (attFileVList == null) {
                attFileVList = new ArrayList<>(0);
            }
            // 筛选权限范围内档案
            Set<Long> hasAuthIdSet = attFileVList.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
            // 是否在范围内
            if (!hasAuthIdSet.contains(adCheckVo.getAttFileVid())) {
                // Only other-person bills name the person in the message; self and all other types
                // report just the sign date.
                if (ctx.getBillType() == SignCardBillTypeEnum.OTHER_BILL) {
                    setErrorMsg(adCheckVo, SupSignKDString.outPerm(), adCheckVo.getPersonName(),
                            this.date2Str(adCheckVo.getSignDate()));
                } else if (ctx.getBillType() == SignCardBillTypeEnum.SELF_BILL) {
                    setErrorMsg(adCheckVo, SupSignKDString.outPermSelf(), this.date2Str(adCheckVo.getSignDate()));
                } else {
                    setErrorMsg(adCheckVo, SupSignKDString.outPermSelf(), this.date2Str(adCheckVo.getSignDate()));
                }
                // 标注终止检查
                adCheckVo.setNotRunType(1);
                // 标注检查没有通过
                this.checkResult = false;
            }
        }
    }

    private void checkAttFile(AdCheckVo adCheckVo) {
        // With no file boids at all, no record is marked failed here.
        if (CollectionUtils.isEmpty(attFileBoIdList)) {
            return;
        }
        // 获取档案版本信息
        List<DynamicObject> attFileVList = attFileVListMap.get(adCheckVo.getAttFileId());
        // 档案没有找到
        if (CollectionUtils.isEmpty(attFileVList)) {
            LOG.info("AttFileCheckService.checkAttFile shiftBelongDate is not in attFile effDate.");
            // No version exists for this file at all, so the error shows whatever effective range
            // setAttFileCheckErrorMsg can read.
            this.setAttFileCheckErrorMsg(adCheckVo);
            this.checkResult = false;
            return;
        }

        // 根据归属日期过滤档案版本
        List<DynamicObject> filterAttFileList = SignCardCommonService.filterAttFileByDateRange(attFileVList, adCheckVo.getShiftBelongDate(), adCheckVo.getShiftBelongDate());

        // 归属日期找到档案版本
        if (!CollectionUtils.isEmpty(filterAttFileList)) {
            // The range runs from the belong date to itself, so only versions covering that single
            // day remain, and the first of them is used.
            DynamicObject attFileVDy = filterAttFileList.get(0);
            // 判断档案状态
            this.checkAttFileStatus(attFileVDy, adCheckVo);
            // A stopped attendance status ends this record's checks before any version id is set.
            if (!adCheckVo.isCheckPass()) {
                return;
            }
            // 设置档案信息
            adCheckVo.setAttFileVid(attFileVDy.getLong("id"));
            adCheckVo.setAttFileVersion(attFileVDy);
            // missWorkExperience checks that single day for this version; a non-empty list holds
            // the periods with no work experience.
            Date shiftBelongDate = adCheckVo.getShiftBelongDate();
            LocalDate localDate = WTCDateUtils.toLocalDate(shiftBelongDate);
            List<Tuples.Tuple2<LocalDate, LocalDate>> missWorkExpRanges = BillAttFileService.getInstance()
                    .missWorkExperience(localDate, localDate, Lists.newArrayList(attFileVDy));
            if (WTCCollections.isNotEmpty(missWorkExpRanges)) {
                // Bill types other than other-person and self only get a message and keep passing;
                // those two fail and list the missing periods.
                if (ctx.getBillType() != SignCardBillTypeEnum.OTHER_BILL
                        && ctx.getBillType() != SignCardBillTypeEnum.SELF_BILL) {
                    // 其他单据类型只需要提示
                    adCheckVo.setErrorMsg(SupSignKDString.workExpChange());
                } else {
                    adCheckVo.setErrorMsg(SupSignKDString.workExpChangeSingle(BillCommonService.getInstance()
                            .handleTimePariInfo(missWorkExpRanges)));
                    adCheckVo.setCheckPass(false);
                    this.checkResult = false;
                }
            }
            // 系统参数控制工作经历 ，补签单功能
            if (checkWorkExp() && ctx.getBillType() == SignCardBillTypeEnum.OTHER_BILL && shiftBelongDate != null) {
                // A gap here only clears the warning pass, and the record still passes; a null or
                // empty experience list raises no warning.
                List<FileEmpPosOrgRelDto> fileEmpPosOrgRelDtos = attFileWorkListMap
                        .get(adCheckVo.getAttFileId());
                if (!WTCCollections.isEmpty(fileEmpPosOrgRelDtos) && !BillAttFileService.getInstance()
                        .inExpInfo(fileEmpPosOrgRelDtos, Sets.newHashSet(shiftBelongDate))) {
                    String dateStr = WTCInteDateUtil.formatDateBySysTzAndUserFmt(shiftBelongDate);
                    adCheckVo.setWarnMsg(MessageFormat.format(SupSignKDString.workExpNotInDate(), dateStr));
                    // 检验警告不通过的原因是工作经历不存在，并且补签单参数控制拦截 -启用当前员工在补签时间段是否有同一工作经历
                    adCheckVo.setCheckWarningPass(false);
                }
            }
        } else {
            // 没有找到档案版本信息
            this.setAttFileCheckErrorMsg(adCheckVo);
            // Code 3 marks a missing version on the date, unlike 1 for permission, 2 for stopped
            // status and 5 for discarded.
            adCheckVo.setNotRunType(3);
            checkResult = false;
        }
    }

    private void setAttFileCheckErrorMsg(AdCheckVo adCheckVo){
        // The dates stay null when the record has no file object, and the message then formats
        // null dates.
        Date startDate = null;
        Date endDate = null;
        DynamicObject attFile = adCheckVo.getAttFile();
        if (attFile != null){
            try{
                startDate = attFile.getDate("startdate");
                endDate = attFile.getDate("enddate");
                Date bSed  = attFile.getDate("bsed");
                Date bSled  = attFile.getDate("bsled");
                // When the end date is after bsed, the bsed to bsled range is shown instead of
                // startdate to enddate.
                if (endDate.compareTo(bSed) > 0){
                    startDate = bSed;
                    endDate = bSled;
                }
            }catch (ORMDesignException e){
                // A missing property is only logged, and any dates read before it keep their
                // values.
                LOG.warn("setAttFileCheckErrorMsg warn:{}", e.getMessage());
            }
        }
        setErrorMsg(adCheckVo, SupSignCheckErrorMsgEnum.AttFileEffCheck, this.date2Str(adCheckVo.getSignDate()),
                this.date2Str(startDate), this.date2Str(endDate));
    }

    private void checkAttFileStatus(DynamicObject attFileVDy, AdCheckVo adCheckVo) {
        // The status is checked only when the version carries the attendance tag property;
        // checkAttFile then reads isCheckPass to decide whether to stop.
        if (attFileVDy.containsProperty("atttag.attendstatus") && AttStatusEnum.ATT_STOP.getCode().equals(attFileVDy.getString("atttag.attendstatus"))) {
            setErrorMsg(adCheckVo, SupSignCheckErrorMsgEnum.AttFileStatusCheck, this.date2Str(adCheckVo.getSignDate()));
            // 标注检查没有通过
            this.checkResult = false;
            // 标注终止检查
            adCheckVo.setNotRunType(2);
        }
    }

    /**
     * 检查档案是否已作废
     */
    private void checkAttFileUsableStatus() {
        if (CollectionUtils.isEmpty(attFileBoIdList)) {
            return;
        }
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            // 已经校验不通过的 直接跳过
            if (!adCheckVo.isCheckPass()) {
                continue;
            }
            DynamicObject attFile = adCheckVo.getAttFile();
            // Files without the usablestatus property are never flagged as discarded.
            if (attFile != null && attFile.containsProperty("usablestatus")) {
                String usableStatus = attFile.getString("usablestatus");
                // usablestatus 为 -1 表示作废
                if ("-1".equals(usableStatus)) {
                    //设置错误信息
                    setErrorMsg(adCheckVo, SupSignKDString.attFileDiscard());
                    // 标注终止检查
                    adCheckVo.setNotRunType(5);
                    // 标注检查没有通过
                    this.checkResult = false;
                }
            }
        }
    }


    /**
     * 查询档案，authCheck 为 true 时按权限过滤
     */
    private List<DynamicObject> queryAttFiles(boolean authCheck, String queryProp) {

        AttFileF7QueryParam attFileQueryParam = new AttFileF7QueryParam();
        // With no date or attendance-status limits, every version comes back, and checkAttFile
        // does the date filtering.
        attFileQueryParam.setStartDate(null);
        attFileQueryParam.setEndDate(null);
        attFileQueryParam.setAuthCheck(Boolean.FALSE);
        // The parent's boid list is copied into a set, so duplicate boids are queried once.
        attFileQueryParam.setSetBoIds(Sets.newHashSet(this.attFileBoIdList));
        attFileQueryParam.setAttStatus(null);
        // The full query passes null here, and the permission-filtered query passes "id,boid".
        attFileQueryParam.setProperties(queryProp);
        // Permission filtering comes from the form id, permission field, app id and org auth check
        // set below, while the auth flag set above stays false.
        if (authCheck) {
            attFileQueryParam.setFormId(ctx.getBillType().getPermEntityId());
            attFileQueryParam.setPermField(ctx.getBillType().getPermPropKey());
            attFileQueryParam.setAppId(ctx.getAppId());
            attFileQueryParam.setOrgAuthCheck(true);
        }
        // 只查询可用状态为 0 或 -1 的档案
        attFileQueryParam.setUsableStatus(USABLESTATUS);
        IAttFileQueryService attFileQueryService = AttFileQueryServiceImpl.getInstance();
        // Both queries go through the same service instance, differing only in the parameters set
        // above.
        return attFileQueryService.queryAttFilesByCustomAuth(attFileQueryParam);
    }


}
