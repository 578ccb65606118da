/*
 * Drives the mobile and PC supplementary sign-card (补签) forms: it fills the applicant, time zone
 * and entry cards when a form opens, either for the user's own application, for another person, or
 * from an abnormal-attendance record. Methods talk to each other mostly through the form's page
 * cache: setApplyName, setPersonName and initAbnormal write "cacheTimeZone" and "canChoosePerson",
 * accessTagIsMustInput writes "cacheMustInput", and showInitEntryCard later reads those keys to
 * set up each entry row. Lookups such as reasons, remaining sign counts, plans and time zones go
 * through MobileSupSignServiceImpl and the attendance-file schedule service. The remaining methods
 * check and release the current user's edit lock on a bill, and build sign points before save.
 */
package kd.wtc.wtpm.business.sign.mobile;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.mobile.MobileCommonServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.concurrent.WTCMutexHelper;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.enums.signcard.PointTagEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.model.mobile.AbnormalDealModel;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.util.ArrayUtils;
import kd.wtc.wtbs.common.util.third.util.MapUtils;
import kd.wtc.wtpm.business.mobile.suppleapply.MobileSupSignServiceImpl;
import kd.wtc.wtpm.business.signcard.supplyapply.service.SupSignService;
import kd.wtc.wtpm.constants.sign.mobile.SupSignConstants;
import kd.wtc.wtpm.vo.mobile.suppleapply.MultipleCountLimitVo;

/**
 * Holds no per-request state, so the single shared instance only keeps loggers, key constants and
 * one service object, and every method takes the view or model it works on.
 */
public class MobSupSignBusiness {
    /**
     * The same operation key is used both to look up lock rows in currentUserHasMutex and to
     * release them in releaseMutex, so the two must stay equal.
     */
    private static final String OPERATE_KEY = "modify";
    /**
     * Field names on the bos_datalock entity that currentUserHasMutex filters on.
     */
    private static final String MUTEX_OPERATE_KEY = "operationkey";
    private static final String MUTEX_ENTITY_ID = "entitykey";
    private static final String MUTEX_PK_ID = "objectid";
    private static final String MUTEX_DATA_LOCK_USER = "user";

    private static final Log LOG = LogFactory.getLog(MobSupSignBusiness.class);
    /**
     * Created once with the singleton and then shared by every caller of getInstance.
     */
    private MobileSupSignServiceImpl mobileSupSignService = new MobileSupSignServiceImpl();

    private MobSupSignBusiness() {
    }

    /**
     * 单例
     * @return 实例
     */
    @SdkDeprecated
    public static MobSupSignBusiness getInstance() {
        // The holder class is initialised only on the first call, and JVM class initialisation
        // guarantees INSTANCE is created exactly once, even across threads.
        return Instance.INSTANCE;
    }

    private static class Instance {
        private static final MobSupSignBusiness INSTANCE = new MobSupSignBusiness();
    }

    /**
     * 初始化标签
     * @param iFormView 视图
     * @param isInit 是否是初始化
     */
    public void initOverworkPerson(IFormView iFormView, boolean isInit) {
        // Only these four entity ids are handled, and any other form leaves the view untouched.
        String entityId = iFormView.getEntityId();
        // 自助补签申请
        if ("wtpm_supsignself_m".equals(entityId)
                || "wtpm_supsignself".equals(entityId)) {
            LOG.info("mobsupsign initOverworkPerson self begin...");

            setApplyName(iFormView);
            // When signing for future times is not allowed, the date picker is capped at 23:59:59
            // today (see getMaxDate).
            boolean allowSignFuture = SupSignService.isAllowSignFuture();
            if (!allowSignFuture) {
                SupSignService.setDateEditMaxDate(iFormView, new String[]{"signpoint"}, getMaxDate());
            }
            // 为他人补签申请
        } else if ("wtpm_supsignpc_addm".equals(entityId)
                || "wtpm_supsignpc".equals(entityId)) {
            LOG.info("mobsupsign initOverworkPerson other begin...");

            iFormView.setEnable(Boolean.TRUE, "flexsignmantext");
            DynamicObject person = iFormView.getModel().getDataEntity().getDynamicObject("personid");
            Label signMan = iFormView.getControl("labelsignman");
            // The existing person is kept only on first initialisation. In every other case person
            // and file are cleared and the chooser is shown, so the user must pick again.
            if (person != null && isInit) {
                signMan.setText(person.getString("name"));
                iFormView.setVisible(Boolean.FALSE, "labelchoose");
            } else {
                signMan.setText("");
                iFormView.getModel().setValue("personid", null);
                iFormView.getModel().setValue("attfile", null);
                iFormView.setVisible(Boolean.TRUE, "labelchoose");
                iFormView.setVisible(Boolean.TRUE, "vectorchoose");
                iFormView.getPageCache().put("canChoosePerson",Boolean.TRUE.toString());
            }
            boolean allowSignFuture = SupSignService.isAllowSignFuture();
            if (!allowSignFuture) {
                // For the other-person form the capped field is suppletime, not signpoint as in
                // the self form.
                SupSignService.setDateEditMaxDate(iFormView, new String[]{"suppletime"}, getMaxDate());
            }
        }
    }

    /**
     * Fills the applicant for the current user from the top-version attendance file. The name
     * label, picker visibility and cached time zone are set only when at least one file was found.
     */
    private void setApplyName(IFormView iFormView) {
        IPageCache pageCache = iFormView.getPageCache();
        Long userId = MobileCommonServiceHelper.getInstance().getUserId();
        FormShowParameter formShowParameter = iFormView.getFormShowParameter();
        String appId = BillCommonService.getInstance().getAuthAppIdForFormPlugin(iFormView);
        String entityTypeId = formShowParameter.getFormConfig().getEntityTypeId();
        // A null date selects the top-version lookup. The returned count decides the UI: 0 leaves
        // the form unchanged, 1 fixes the applicant, and 2 or more lets the user switch files.
        int boCount = getCurrUserAttFileTop1Ver(iFormView, userId, appId, entityTypeId, null);
        if (boCount > 0) {
            IDataModel model = iFormView.getModel();
            DynamicObject dataEntity = model.getDataEntity();
            DynamicObject person = dataEntity.getDynamicObject("personid");
            // Reads personid from the model, which assumes the lookup above filled it whenever the
            // count is positive.
            String personName = person.getString("name");
            LOG.info("mobsupsign setApplyName person:{}", personName);
            Label signMan = iFormView.getControl("labelsignman");
            signMan.setText(personName);
            boolean canChoosePerson = boCount > 1;
            iFormView.setVisible(canChoosePerson, "vectorchoose");
            // The cache flag is written as "true" whatever the count is. Only the picker
            // visibility and the enable state of the applicant area depend on whether there is
            // more than one file.
            pageCache.put("canChoosePerson",Boolean.TRUE.toString());
            if (!canChoosePerson) {
                iFormView.setEnable(Boolean.FALSE, "flexsignmantext");
            }
            LOG.info("mobsupsign setApplyName setFlexEnable...");
            long boAttFileId = WTCDynamicObjectUtils.getBaseDataId(dataEntity, "attfile");
            // The time zone is resolved for today's date and cached as a string, so
            // showInitEntryCard can fill empty timezone cells later.
            long tzid  = getAttfileTimeZone(boAttFileId,WTCDateUtils.toDate(LocalDate.now()));
            pageCache.put("cacheTimeZone", String.valueOf(tzid));
            iFormView.setVisible(Boolean.FALSE, "labelchoose");
        }
    }

    /**
     * 选择了人员之后，设置
     * @param iFormView 视图
     * @param returnData 参数
     */
    public void setPersonName(IFormView iFormView, Map<String, String> returnData) {
        // returnData comes from the person chooser. Here "id" is the value for attfilebasef7,
        // while "attfile" and "personid" hold the file and person ids.
        String personId = returnData.get("personid");
        String attFile = returnData.get("attfile");
        String id = returnData.get("id");
        LOG.info("mobsupsign MobSupSignBusiness.setPersonName.personId:{}", personId);
        LOG.info("mobsupsign MobSupSignBusiness.setPersonName.attFile:{}", attFile);
        if (personId != null && attFile != null) {
            // attfile and personid must be set before the person is read back from the data entity
            // on the following lines, or the name label would show the old person.
            iFormView.getModel().setValue("attfile", Long.parseLong(attFile));
            iFormView.getModel().setValue("personid", Long.parseLong(personId));
            iFormView.getModel().setValue("attfilebasef7", Long.parseLong(id));
            Label signMan = iFormView.getControl("labelsignman");
            DynamicObject person = iFormView.getModel().getDataEntity().getDynamicObject("personid");

            signMan.setText(person.getString("name"));
            iFormView.setVisible(Boolean.FALSE, "labelchoose");
            // The time zone is recomputed for the newly chosen file, again as of today.
            long tzid  = getAttfileTimeZone(Long.parseLong(attFile),WTCDateUtils.toDate(LocalDate.now()));
            iFormView.getPageCache().put("cacheTimeZone", String.valueOf(tzid));
        }
    }

    /**
     * 异常过来的初始化方案
     * @param iFormView 视图
     * @param abnormalDealModel 异常
     */
    public void initAbnormal(IFormView iFormView, AbnormalDealModel abnormalDealModel) {
        // Sets up the form when it is opened from an abnormal-attendance record. Files, plan and
        // time zone are all looked up for the abnormal date rather than for today, and only the
        // first entry row is filled.
        Long userId = MobileCommonServiceHelper.getInstance().getUserId();
        FormShowParameter formShowParameter = iFormView.getFormShowParameter();
        final String appId = BillCommonService.getInstance().getAuthAppIdForFormPlugin(iFormView);
        final String entityTypeId = formShowParameter.getFormConfig().getEntityTypeId();
        // The abnormal date is parsed as yyyy-MM-dd and used both for the file lookup and for the
        // plan check.
        Date chooseDate = WTCDateUtils.str2Date(abnormalDealModel.getAbnormalDate(), "yyyy-MM-dd");
        int boCount = getCurrUserAttFileTop1Ver(iFormView, userId, appId, entityTypeId, chooseDate);
        // No file valid on that date means nothing is initialised at all, not even the abnormal
        // cache.
        if (boCount <= 0) {
            return;
        }
        IDataModel model = iFormView.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        long boAttFileId = WTCDynamicObjectUtils.getBaseDataId(dataEntity, "attfile");
        // The abnormal lists are cached before the plan check, so they are present in the cache
        // even when the form stops below because there is no plan.
        initAbnormalDealList(iFormView, abnormalDealModel);
        boolean isHavePlan = isHavePlan(boAttFileId, chooseDate);
        // Without a sign-card plan for that date only a message is shown. The person label, entry
        // fields and time zone stay unset.
        if (!isHavePlan) {
            iFormView.showMessage(ResManager.loadKDString("当前日期不存在补签方案。", "MobSupSignBusiness_0", "wtc-wtpm-business", new Object[0]));
            return;
        }
        DynamicObject person = dataEntity.getDynamicObject("personid");
        String personName = person.getString("name");
        LOG.info("mobsupsign setApplyName person:{}", personName);
        Label signMan = iFormView.getControl("labelsignman");
        signMan.setText(personName);
        iFormView.setVisible(Boolean.FALSE, "labelchoose");
        // 设置是否能选人员范围，多个时能选人员范围
        boolean canChoosePerson = boCount > 1;
        iFormView.setVisible(canChoosePerson, "vectorchoose");
        iFormView.getPageCache().put("canChoosePerson",Boolean.TRUE.toString());
        if (!canChoosePerson) {
            iFormView.setEnable(Boolean.FALSE, "flexsignmantext");
        }
        // Only row 0 receives the selected abnormal's values.
        int focusRow = 0;
        AbnormalDealModel.AbnormalDetail selectedAbnormal = abnormalDealModel.getSelectedAbnormal();
        if (selectedAbnormal != null) {
            // signpoint receives the full timestamp, and signdate receives the same value
            // truncated to the day, for example "yyyy-MM-dd 08:30:00" becomes "yyyy-MM-dd". Both
            // are skipped if the time could not be parsed.
            Date shouldCardTime = getShouldCardTime(selectedAbnormal);
            if(null!=shouldCardTime){
                iFormView.getModel().setValue("signpoint", shouldCardTime,focusRow);
                Date signDate = WTCDateUtils.date2date(shouldCardTime, "yyyy-MM-dd");
                model.setValue("signdate",signDate, focusRow);
            }
            model.setValue("onoffwork",selectedAbnormal.getCardTypePointName(), focusRow);
            // The point tag compares the abnormal date with the date of the should-sign time, so a
            // punch that belongs to the neighbouring day gets a previous or next tag.
            String pointTag = getPointTag(abnormalDealModel.getAbnormalDate(), selectedAbnormal.getShouldCardTime());
            model.setValue("pointtag",pointTag, focusRow);
            model.setValue("accesstag",selectedAbnormal.getCardType(), focusRow);
        }

        // Unlike the other init paths, the time zone here is taken for the abnormal date and is
        // also written straight into row 0.
        long tzid  = getAttfileTimeZone(boAttFileId,chooseDate);
        iFormView.getPageCache().put("cacheTimeZone", String.valueOf(tzid));
        model.setValue("timezone",tzid, focusRow);

    }

    /**
     * Returns null when there is no selected abnormal, the time string is empty, or it does not
     * parse as yyyy-MM-dd HH:mm:ss. A parse failure is only logged as a warning.
     */
    private Date getShouldCardTime(AbnormalDealModel.AbnormalDetail selectedAbnormal) {
        Date shouldCardTime = null;
        if (selectedAbnormal != null) {
            String shouldCardTimeStr = selectedAbnormal.getShouldCardTime();
            if (HRStringUtils.isNotEmpty(shouldCardTimeStr)) {
                try {
                    shouldCardTime = WTCDateUtils.parseDate(shouldCardTimeStr, "yyyy-MM-dd HH:mm:ss");
                } catch (ParseException e) {
                    LOG.warn("MobSupSignBusiness.initAbnormal.parseDate error,shouldCardTime:{}", shouldCardTimeStr);
                }
            }
        }
        return shouldCardTime;
    }

    /**
     * Both branches fill the attfilebasef7 field and return the number of matching files. The
     * date-based lookup is used only when a date is given.
     */
    private int getCurrUserAttFileTop1Ver(IFormView iFormView, Long userId, String appId, String entityTypeId, Date date) {
        if (date == null) {
            return BillUnifyService.initAttFileTopVersion(iFormView, userId, appId, entityTypeId, "attfilebasef7");
        } else {
            return BillUnifyService.initAttFileByDate(iFormView, userId, appId, entityTypeId, "attfilebasef7", date);
        }
    }

    /**
     * 设置关联班次和签卡类型
     * @param iFormView 视图
     * @param isAbnormal 是否是按时间，隐藏显示关联班次和签卡类型
     */
    public void showInitEntryCard(IFormView iFormView, boolean isAbnormal) {
        // Lays out every entry card from the cached flags. It expects accessTagIsMustInput and one
        // of the applicant initialisers to have run first; a missing cacheMustInput parses as
        // false.
        CardEntry entryGrid = iFormView.getControl("entryentity");
        DynamicObject[] items = entryGrid.getEntryData().getDataEntitys();

        IPageCache pageCache = iFormView.getPageCache();
        String mustInput = pageCache.get("cacheMustInput");
        String timezone = pageCache.get("cacheTimeZone");

        // An empty entry array also leaves moreThanOne as true. The header is hidden only when
        // there is exactly one row.
        Boolean moreThanOne = Boolean.TRUE;
        if (ArrayUtils.isNotEmpty(items) && items.length == 1) {
            moreThanOne = Boolean.FALSE;
        }
        entryGrid.setChildVisible(moreThanOne, 0, new String[]{"cardentryheadflex"});
        // Row 0 takes the cached time zone only if it has none yet, so a zone set earlier, for
        // example by initAbnormal, is kept.
        if (!StringUtils.isEmpty(timezone)){
            Object timeZoneValue = iFormView.getModel().getValue("timezone", 0);
            if(timeZoneValue==null) {
                iFormView.getModel().setValue("timezone", Long.parseLong(timezone), 0);
            }
        }
        // Row 0 is always laid out here. With several rows it is laid out again in the second loop
        // together with the others.
        cardEntryInitWithAbnormal(iFormView, entryGrid, 0, isAbnormal, Boolean.parseBoolean(mustInput));
        if (moreThanOne) {
            IDataModel model = iFormView.getModel();
            for (int index = 0; index < items.length; index++) {
                // Rows are titled from 1, so index 0 gets the resource text with 1 in place of %d.
                // Locale.ROOT keeps the digits ASCII whatever the user's locale.
                String billEntryName = String.format(Locale.ROOT, ResManager.loadKDString("补签明细%d", "MobSupSignBusiness_2", "wtc-wtpm-business", new Object[0]), index + 1);
                model.setValue("billentryname", billEntryName, index);
                Object value = model.getValue("timezone", index);
                if (!StringUtils.isEmpty(timezone) && value == null) {
                    model.setValue("timezone", Long.parseLong(timezone), index);
                }
            }
            // Cards are laid out only after names and time zones are set, because the layout reads
            // signtimestip from the model.
            for (int index = 0; index < items.length; index++) {
                cardEntryInitWithAbnormal(iFormView, entryGrid, index, isAbnormal, Boolean.parseBoolean(mustInput));
            }
        }
        // The time picker in each row opens on the current time truncated to the minute. For
        // example 14:37:52 becomes 14:37:00, which is 52620 seconds.
        TimeEdit edit = iFormView.getControl("suppleworktime");
        if(edit != null){
            LocalTime localTime = LocalTime.now();
            localTime = localTime.withSecond(0);
            localTime = localTime.withNano(0);
            int secondOfDay = localTime.toSecondOfDay();
            for (int index = 0; index < items.length; index++) {
                edit.setEntryTimeFocusValue(secondOfDay, index);
            }
        }
    }

    public void deleteEntry(IFormView iFormView) {
        CardEntry entryGrid = iFormView.getControl("entryentity");
        iFormView.getPageCache();
        // The focused row is selected first, so the deleteentry operation runs with that row as
        // the selection.
        int focusRow = entryGrid.getEntryState().getFocusRow();

        entryGrid.getEntryState().selectRow(focusRow);
        iFormView.invokeOperation("deleteentry");
    }

    /**
     * 根据是否异常过来设置补签明细卡片的显示
     * @param iFormView 当前表单
     * @param entryGrid 补签明细
     * @param rowindex 行索引
     * @param isAbnormal 是否打开的异常过来
     * @param isMustInput 签卡类型是否必录
     */
    public void cardEntryInitWithAbnormal(IFormView iFormView, CardEntry entryGrid, int rowindex, boolean isAbnormal, boolean isMustInput) {
        // An abnormal-based entry shows the shift point card, the time-of-day picker and a
        // read-only sign date. A free entry instead shows the full date-time field, the access
        // flag and the point tag.
        entryGrid.setChildVisible(isAbnormal, rowindex, new String[]{"cardentrypointflex"});
        entryGrid.setChildVisible(!isAbnormal, rowindex, new String[]{"supsigndatetimeflex"});
        entryGrid.setChildVisible(isAbnormal, rowindex, new String[]{"suppleworktime"});
        entryGrid.setChildVisible(!isAbnormal, rowindex, new String[]{"flexaccessflag"});
        entryGrid.setChildVisible(!isAbnormal, rowindex, new String[]{"pointtag"});
        Object timesValue = iFormView.getModel().getValue("signtimestip", rowindex);
        // The remaining-times tip is shown only when signtimestip has a non-empty text in this
        // row.
        boolean isShowSupTimes = timesValue != null && !StringUtils.isEmpty(timesValue.toString());
        entryGrid.setChildVisible(isShowSupTimes, rowindex, new String[]{"suptimestipflex"});
        entryGrid.setChildVisible(isMustInput, rowindex, new String[]{"labelmustinput"});
        entryGrid.setChildVisible(isAbnormal, rowindex, new String[]{"signdate"});
        entryGrid.setChildEnable(Boolean.FALSE, rowindex, new String[]{"signdate"});
    }

    /**
     * 按照异常过来的情况初始化界面，当前无处理
     * @param view 当前界面
     * @param isAbnormal 是否按时间补签
     */
    public void pageInitWithAbnormal(IFormView view, boolean isAbnormal) {

    }

    /**
     * 根据单据状态初始化界面
     * @param view 当前视图
     */
    public void initViewWithStatus(IFormView view) {
        // Only a mobile bill opened in edit status is restricted. New or view-mode forms keep
        // their controls as they are.
        if (view.getFormShowParameter() instanceof MobileBillShowParameter
                && BillOperationStatus.EDIT.equals(((MobileBillShowParameter) view.getFormShowParameter()).getBillStatus())) {
            view.setEnable(Boolean.FALSE, "applytyperadio");
            view.setEnable(Boolean.FALSE, "applytyperadio");

            // When the bill comes from a workflow, the applicant is locked as well as the apply
            // type.
            boolean sourceWF = BillCommonService.getInstance().sourceWF(view);
            if (sourceWF) {
                // 来源于工作流时不能修改人员
                view.setEnable(Boolean.FALSE, "flexsignmantext");
                view.setVisible(Boolean.FALSE, "vectorchoose");
            }
        }
    }

    /**
     * 判断指定日期的方案
     * @param attFileBoId 考勤经历
     * @param signDate 申请日期
     * @return 是否存在
     */
    public boolean isHavePlan(long attFileBoId, Date signDate) {
        // signDate must not be null, because it is dereferenced for logging before the lookup.
        LOG.info("mobsupsign isHavePlan attFileBoId:{} signDate:{}", attFileBoId, signDate.toString());
        Optional<DynamicObject> plan = mobileSupSignService.getPlan(attFileBoId, signDate);
        return plan.isPresent();
    }

    /**
     * 获取剩余补签次数
     * @param iFormView 补签单视图
     * @param personId 人员
     * @param attFileBoId 考勤经历boid
     * @param reasonDy 申请原因
     * @param signDate 申请日期
     **/
    @SdkDeprecated
    public Optional<String> getSupTimes(IFormView iFormView, long personId, long attFileBoId, DynamicObject reasonDy, Date signDate) {
        // signDate is dereferenced here, outside the try, so a null date throws instead of
        // returning empty.
        LOG.info("mobsupsign getSupTimes personId:{} attFileBoId:{} signDate:{}", personId, attFileBoId, signDate.toString());
        try {
            // 根据人员，档案，申请日期查询，次数与提示文案
            Optional<MultipleCountLimitVo> countLimit = mobileSupSignService.getCountLimit(personId, attFileBoId , reasonDy, signDate);
            Optional<String> limitDescOptional = Optional.empty();
            if (countLimit.isPresent()) {
                // 存在时才更新剩余次数
                MultipleCountLimitVo countLimitVo = countLimit.get();
                int leftTimes = countLimitVo.getRemainCount();
                // A negative remaining count is cached as 0, for example -2 becomes "0". The cache
                // is written only when a limit exists, so otherwise an earlier "supTimes" value
                // stays.
                leftTimes = Math.max(leftTimes, 0);
                iFormView.getPageCache().put("supTimes", String.valueOf(leftTimes));
                limitDescOptional = Optional.of(countLimitVo.getCountLimitDesc());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("mobsupsign getSupTimes countLimit tip:{}", SerializationUtils.toJsonString(countLimitVo));
                }
            }
            return limitDescOptional;
        } catch (Exception ex) {
            // Business exceptions reach the caller so their message can be shown. Any other
            // failure is logged and treated as "no limit", which returns an empty Optional.
            if (ex instanceof KDBizException) {
                throw ex;
            }
            LOG.warn("MobSupSignBusiness.getSupTimes cause err", ex);
            return Optional.empty();
        }
    }

    /**
     * 缓存异常处理数据
     */
    private void initAbnormalDealList(IFormView iFormView, AbnormalDealModel abnormalDealModel){
        //转序列化
        List<AbnormalDealModel.AbnormalDetail> abnormalDeal = new ArrayList<>(1);
        List<AbnormalDealModel.AbnormalDetail> abnormalAdd = abnormalDealModel.getOtherAbnormal();
        abnormalDeal.add(abnormalDealModel.getSelectedAbnormal());
        //暂存到页面缓存
        IPageCache pageCache = iFormView.getPageCache();
        pageCache.put("abnormalDeal", SerializationUtils.serializeToBase64(abnormalDeal));
        pageCache.put("abnormalAdd", SerializationUtils.serializeToBase64(abnormalAdd));
        pageCache.put("abnormalDate", abnormalDealModel.getAbnormalDate());
        // "abnormalAllTimeRange" is read back by getShiftIndex to number the shifts.
        pageCache.put("abnormalAllTimeRange", SerializationUtils.serializeToBase64(abnormalDealModel.getAllTimeRange()));
    }

    /**
     * 获取申请原因，排除无效数据
     * @param iFormView 视图
     * @param rowId 行索引
     * @param attFileBoId 考勤经历boid
     * @param signDate 补签日期
     * @return 原因列表
     */
    public List<Map<String, String>> getReasonByFile(IFormView iFormView, int rowId, long attFileBoId, Date signDate) {
        // Returns null, not an empty list, when the file has no reasons for the date. Callers must
        // check for null.
        Optional<List<DynamicObject>> reasonByFileFromUnify = mobileSupSignService.getReasonByFile(attFileBoId, signDate);
        if (reasonByFileFromUnify.isPresent() && reasonByFileFromUnify.get().size() > 0) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("mobsupsign getReasonByFile reasonByFile:{}", SerializationUtils.toJsonString(reasonByFileFromUnify.get()));
            }
            // Reasons from the file are reloaded by id and kept only if they are in valid status
            // and allowed for the selected organisation's base-data scope.
            Set<Long> ids = reasonByFileFromUnify.get().stream().map(re -> re.getLong("id")).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("id", "in", ids);
            qFilter.and(WTCHisServiceHelper.statusValidQFilter());
            DynamicObject orgDy = (DynamicObject) iFormView.getModel().getValue("org");
            // An organisation is required once reasons exist; without it a business exception asks
            // the user to choose one.
            if (orgDy != null) {
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("wtbd_reason", orgDy.getLong("id"));
                if (baseDataFilter != null) {
                    qFilter.and(baseDataFilter);
                }
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtbd_reason");
                DynamicObject[] reasonDyArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
                List<Map<String, String>> result = Lists.newArrayListWithExpectedSize(reasonDyArr.length);
                DynamicObject selectedReason = (DynamicObject) iFormView.getModel().getValue("applyreason", rowId);
                for (DynamicObject reasonType : reasonDyArr) {
                    Map<String, String> param = Maps.newHashMapWithExpectedSize(5);
                    long id = reasonType.getLong("id");
                    // The reason already chosen in this row is marked with "select"="1" so the
                    // picker can preselect it.
                    if (selectedReason != null && id == selectedReason.getLong("id")) {
                        param.put("select", "1");
                    }
                    param.put("id", String.valueOf(id));
                    param.put("text", reasonType.getString("name"));
                    // Each option also carries the file id and the yyyy-MM-dd date, so the
                    // picker's answer can be tied back to its query.
                    param.put("attFileBoId", String.valueOf(attFileBoId));
                    param.put("chooseDate", WTCDateUtils.date2Str(signDate, "yyyy-MM-dd"));
                    result.add(param);
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("mobsupsign getReasonByFile rowId:{} attFileBoId:{} result:{}", rowId, attFileBoId, SerializationUtils.toJsonString(result) );
                }
                return result;
            } else {
                throw new KDBizException(ResManager.loadKDString("请先选择考勤管理组织。", "MobSupSignBusiness_6", "wtc-wtpm-business", new Object[0]));
            }
        }
        return null;
    }

    /**
     * 获取时间换秒
     * @param chooseDate 补签日期
     * @return 秒数
     */
    public int getSeconds(Date chooseDate) {
        // Only the time of day is kept and the date part is dropped. For example 08:30:15 gives
        // 28800 + 1800 + 15 = 30615.
        LocalDateTime localDateTime = WTCDateUtils.toLocalDateTime(chooseDate);
        LocalTime localTime = localDateTime.toLocalTime();
        return localTime.toSecondOfDay();
    }

    /**
     * Writes the chosen reason and its sign policy into the focused row. Both "id" and
     * "supsignexpid" must be numeric strings, while an empty or null map is ignored.
     */
    public void setReason(IFormView iFormView, Map<String, String> returnData) {
        if (MapUtils.isEmpty(returnData)) {
            return;
        }
        CardEntry entryGrid = iFormView.getControl("entryentity");
        int focusRow = entryGrid.getEntryState().getFocusRow();
        if (LOG.isDebugEnabled()) {
            LOG.debug("mobsupsign setReason focusRow:{} returnData:{}", focusRow, SerializationUtils.toJsonString(returnData));
        }

        long id = Long.parseLong(returnData.get("id"));
        long policyId = Long.parseLong(returnData.get("supsignexpid"));
        iFormView.getModel().setValue("applyreason", id, focusRow);
        iFormView.getModel().setValue("attpolicy", policyId, focusRow);
    }

    /**
     * Returns the 1-based position of timeRange among the cached shift ranges, or 0 when it is not
     * found or nothing is cached. For example, with ranges [A, B], B gives 2.
     */
    public int getShiftIndex(IFormView iFormView, String timeRange) {
        String allStr = iFormView.getPageCache().get("abnormalAllTimeRange");
        if (!StringUtils.isEmpty(allStr)) {
            List<String> allTimeRanges = (List<String>)SerializationUtils.deSerializeFromBase64(allStr);
            for (int index = 0; index < allTimeRanges.size(); index++) {
                if (StringUtils.equals(allTimeRanges.get(index), timeRange)) {
                    return index + 1;
                }
            }
        }
        return 0;
    }

    public void accessTagIsMustInput(IFormView iFormView) {
        // The flag is cached as "true" or "false", which showInitEntryCard reads with
        // Boolean.parseBoolean to show the must-input label.
        boolean isMustInput = mobileSupSignService.accessTagIsMustInput();
        FieldEdit fieldEdit = iFormView.getControl("accesstag");
        fieldEdit.setMustInput(isMustInput);
        iFormView.getPageCache().put("cacheMustInput", String.valueOf(isMustInput));
    }

    public void setDefaltTimeZone(IFormView iFormView,long attfileid,Date chooseDate,int index){
        // The zone is always queried, but it is written to row index only when the model's
        // timezone value read without a row index is still empty.
        long tzid  = getAttfileTimeZone(attfileid,chooseDate);
        Object tz = iFormView.getModel().getValue("timezone");
        if(tz == null){
            iFormView.getModel().setValue("timezone",tzid, index);
        }
    }

    /**
     * Queries the file's time-zone schedule for the single day chooseDate and takes the tz.id of
     * the first record found. The code falls back to SupSignConstants.DEFAULT_TIME_ZONE when the
     * result map, the file's entry or its list is missing or empty.
     */
    public long getAttfileTimeZone(long attfileid, Date chooseDate) {
        AttFileScheduleQueryParam attFileScheduleQueryParam=new AttFileScheduleQueryParam();
        attFileScheduleQueryParam.setBoId(attfileid);
        attFileScheduleQueryParam.setStartDate(chooseDate);
        attFileScheduleQueryParam.setEndDate(chooseDate);
        Map<Long, List<DynamicObject>> timeZoneScheduleMap = AttFileScheduleServiceImpl.getInstance()
                .queryAttFileSchedule(AttFileScheduleEnum.TZ ,attFileScheduleQueryParam);
        long tzid = SupSignConstants.DEFAULT_TIME_ZONE;
        if(timeZoneScheduleMap!=null && timeZoneScheduleMap.get(attfileid)!=null){
            List<DynamicObject> timeZone = timeZoneScheduleMap.get(attfileid);
            if(!CollectionUtils.isEmpty(timeZone)){
                tzid =  timeZone.get(0).getLong("tz.id");
            }
        }
        return tzid;
    }

    /**
     * Returns true only if a bos_datalock row exists for the "modify" operation on this form and
     * bill id that belongs to the current user. The bill id is compared as a string, matching how
     * releaseMutex passes it.
     */
    public boolean currentUserHasMutex(Long supsignId, String formId) {
        QFilter operateKeyFilter = new QFilter(MUTEX_OPERATE_KEY, "=", OPERATE_KEY);
        QFilter entityKeyFilter = new QFilter(MUTEX_ENTITY_ID, "=", formId);
        QFilter objectIdFilter = new QFilter(MUTEX_PK_ID, "=", String.valueOf(supsignId));
        QFilter userFilter = new QFilter(MUTEX_DATA_LOCK_USER, "=", RequestContext.get().getCurrUserId());
        HRBaseServiceHelper dataLockHelper = new HRBaseServiceHelper("bos_datalock");
        DynamicObject[] dynamicObjects = dataLockHelper.query("id", new QFilter[]{objectIdFilter, operateKeyFilter, entityKeyFilter, userFilter});
        return dynamicObjects != null && dynamicObjects.length > 0;
    }

    public void releaseMutex(Long supsignId, String formId) {
        // Releases the lock whoever holds it and only logs whether the release succeeded.
        boolean release = WTCMutexHelper.release(formId, OPERATE_KEY, String.valueOf(supsignId));
        LOG.info("mobsupsign releaseMutex entityId:{},pkId:{},operateKey:{},result:{}", formId, supsignId, OPERATE_KEY, release);
    }

    public void releaseMutexIfIsCurrentUser(Long supsignId, String formId) {
        // The owner check comes first, so a lock held by another user is never released from here.
        if (currentUserHasMutex(supsignId, formId)) {
            releaseMutex(supsignId, formId);
        }
    }

    /**
     * Appends ": <type> <time> <status>" for the abnormal at index. A null abnormal time becomes
     * an empty string, which leaves two spaces between type and status.
     */
    public void initStringBuilder(StringBuilder stringBuilder, List<AbnormalDealModel.AbnormalDetail> abnormalDeal, int index) {
        stringBuilder.append(": ");
        stringBuilder.append(abnormalDeal.get(index).getCardTypeName());
        stringBuilder.append(' ');
        stringBuilder.append(abnormalDeal.get(index).getAbnormalTime() == null ? "" : abnormalDeal.get(index).getAbnormalTime());
        stringBuilder.append(' ');
        stringBuilder.append(abnormalDeal.get(index).getAbnormalStatusName());
    }
    /**
     * 获取补签日期最大值选择范围
     * @return 日期
     */
    private Date getMaxDate() {
        // The end of today is built through a string round trip, so "yyyy-MM-dd" becomes
        // "yyyy-MM-dd 23:59:59" and the whole current day stays selectable.
        String todayStr = WTCDateUtils.date2Str(new Date(), "yyyy-MM-dd");
        todayStr = todayStr + " 23:59:59";
        return WTCDateUtils.str2Date(todayStr, "yyyy-MM-dd HH:mm:ss");
    }

    public String getPointTag(String dateDeal, String datePoint) {
        // Either value empty, or both strings identical, gives MANUAL_CURRENT straight away.
        // Otherwise both are parsed with the day pattern and compared.
        if (!StringUtils.isEmpty(dateDeal) && !StringUtils.isEmpty(datePoint) && !StringUtils.equals(dateDeal, datePoint)) {
            Date dealDate = WTCDateUtils.str2Date(dateDeal, "yyyy-MM-dd");
            Date pointDate = WTCDateUtils.str2Date(datePoint, "yyyy-MM-dd");
            // A deal date later than the point date gives MANUAL_NEXT, an earlier one gives
            // MANUAL_PREVIOUS, and the same day gives MANUAL_CURRENT.
            if (dealDate.after(pointDate)) {
                return PointTagEnum.MANUAL_NEXT.getCode();
            } else if (dealDate.before(pointDate)) {
                return PointTagEnum.MANUAL_PREVIOUS.getCode();
            } else {
                return PointTagEnum.MANUAL_CURRENT.getCode();
            }
        } else {
            return PointTagEnum.MANUAL_CURRENT.getCode();
        }
    }

    /**
     * 根据手机端补签日期和签卡时间，设置签卡时间
     * @param model 模型
     */
    public void setMobileSignPoint(IDataModel model) {
        // Builds each row's signpoint from its sign date plus suppleworktime seconds. For example
        // 30600 seconds on a sign date gives that day at 08:30:00.
        DynamicObject billDy = model.getDataEntity();
        DynamicObjectCollection dynamicObjectCollection = billDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryEntity : dynamicObjectCollection) {
            Date signPoint = null;
            if (signPoint == null) {
                Date signDate = entryEntity.getDate("signdate");
                // Rows without a sign date are left unchanged.
                if(signDate == null){
                    continue;
                }
                int suppleTime = entryEntity.getInt("suppleworktime");
                // A negative time keeps the sign date itself as the sign point, without any time
                // of day.
                if (suppleTime < 0) {
                    entryEntity.set("signpoint", signDate);
                    continue;
                }
                // LocalTime.ofSecondOfDay accepts only 0 to 86399, and a larger stored value
                // throws a DateTimeException.
                LocalTime localTime = LocalTime.ofSecondOfDay(suppleTime);
                LocalDate localDate = WTCDateUtils.toLocalDate(signDate);
                LocalDateTime localDateTime = LocalDateTime.of(localDate, localTime);
                signPoint = WTCDateUtils.toDate(localDateTime);
                entryEntity.set("signpoint", signPoint);
            }
        }
    }
}
