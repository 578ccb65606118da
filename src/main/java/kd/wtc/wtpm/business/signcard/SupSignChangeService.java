/*
 * Supports changing approved supplementary sign-card bills. It checks a selected bill, opens a
 * change form prefilled from the original, lists a bill's change history, and copies original
 * fields into a new change bill. When changes take effect, it voids the sign cards of their
 * originals and dispatches a quota-pool update. Query and configuration page ids are mapped to
 * their bill entities before any lookup, so data access goes through getEntity. A change bill
 * points to its predecessor through parent and is marked ischange, which blocks a second change
 * and lets the history walk climb the chain. Mobile and temporary change forms are mapped to the
 * desktop change entities before the per-user modify lock is checked and released.
 */
package kd.wtc.wtpm.business.signcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.mobile.BillContainerService;
import kd.wtc.wtbs.common.concurrent.WTCMutexHelper;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;

/**
 * Holds no per-call state besides the shared instance; callers reach it through getInstance.
 */
public class SupSignChangeService {
    /**
     * Operation key of the change lock: currentUserHasMutex matches it in bos_datalock and
     * releaseMutexIfIsCurrentUser passes it to WTCMutexHelper.release.
     */
    private static String OPERATE_KEY = "modify";
    /**
     * Column names of bos_datalock used to find a lock that one user holds on one object.
     */
    private static String MUTEX_OPERATE_KEY = "operationkey";
    private static String MUTEX_ENTITY_ID = "entitykey";
    private static String MUTEX_PK_ID = "objectid";
    private static String MUTEX_DATA_LOCK_USER = "user";
    private static String CHANGENUM = "changenum";

    private static final Log LOG = LogFactory.getLog(SupSignChangeService.class);

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static SupSignChangeService getInstance() {
        if (instance == null) {
            instance = new SupSignChangeService();
        }
        return instance;
    }

    private static SupSignChangeService instance;

    /**
     * Maps the self-service and for-others query pages, and their configuration pages, to the bill
     * entity whose rows they show.
     */
    private static final Map<String, String> ENTITY_QUERYCONF_MAP = new HashMap<>(16);

    static {
        ENTITY_QUERYCONF_MAP.put("wtpm_supsignselfquery", "wtpm_supsignself");
        ENTITY_QUERYCONF_MAP.put("wtpm_supsignselfqueryconf", "wtpm_supsignself");
        ENTITY_QUERYCONF_MAP.put("wtpm_supsignpcquery", "wtpm_supsignpc");
        ENTITY_QUERYCONF_MAP.put("wtpm_supsignpcqueryconf", "wtpm_supsignpc");
    }


    /**
     * 打开单据前设置标题
     *
     * @param billShowParameter
     */
    public void preOpenFormOfSetCaption(BillShowParameter billShowParameter) {
        // Only an existing bill gets a caption; with no primary key the parameter is left
        // unchanged.
        Object pkId = billShowParameter.getPkId();
        if (pkId != null) {
            String formId = billShowParameter.getFormId();
            String caption;
            if (HRStringUtils.equals("wtpm_supsignpc", formId)) {
                caption = ResManager.loadKDString("为他人申请补签", "SupSignChangeService_0", "wtc-wtpm-business");
            } else if (HRStringUtils.equals("wtpm_supsignpcchange", formId)) {
                caption = ResManager.loadKDString("为他人申请补签变更", "SupSignChangeService_1", "wtc-wtpm-business");
            } else if (HRStringUtils.equals("wtpm_supsignself", formId)) {
                caption = ResManager.loadKDString("补签申请", "SupSignChangeService_2", "wtc-wtpm-business");
            } else if (HRStringUtils.equals("wtpm_supsignselfchange", formId)) {
                caption = ResManager.loadKDString("补签申请变更", "SupSignChangeService_3", "wtc-wtpm-business");
            } else {
                // Any other form keeps its default caption and no query is made.
                return;
            }
            // The bill is read from wtpm_supsignpc for every recognised form id. When it exists and
            // has an attendance file, the file name is appended after a hyphen.
            HRBaseServiceHelper helper = new HRBaseServiceHelper("wtpm_supsignpc");
            DynamicObject dy = helper.queryOne(pkId);
            DynamicObject attFile = dy == null ? null : dy.getDynamicObject("attfile");
            if (attFile != null) {
                caption = caption + "-" + attFile.getLocaleString("name");
            }
            billShowParameter.setCaption(caption);
        }
    }

    public void setChangeData(IFormView billView) {
        if (billView == null) {
            return;
        }
    }

    /**
     * 打开新的变更单据
     *
     * @param pkId             原单Id
     * @param formView         表单视图
     * @param closeCallBackPlugin 插件
     */
    public void openNewChange(Long pkId, IFormView formView, AbstractFormPlugin closeCallBackPlugin) {
        if (formView == null) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(getEntity(formView));
        DynamicObject dynamicObject = helper.queryOne(pkId);
        if (dynamicObject == null) {
            return;
        }
        // A bill with isnewbill false gets the shared repeated-change tip, and no form opens.
        boolean isNewBill = dynamicObject.getBoolean("isnewbill");
        if (!isNewBill) {
            formView.showTipNotification(BillUnifyKDStringHelper.changeRepeat(BillTypeEnum.SUPPLEMENTBILL.getBillName()));
            return;
        }
        // A bill that is itself a change cannot be changed again; only bills with ischange false
        // go on.
        if (dynamicObject.getBoolean("ischange")) {
            formView.showTipNotification(ResManager.loadKDString("当前变更单不允许多次变更，请勿多次操作。", "SupSignChangeService_4", "wtc-wtpm-business"));
            return;
        }
        String billStatus = dynamicObject.getString("billstatus");
        // Only status C opens a change form; the tip in the else branch describes it as approved.
        // Any other status shows that tip.
        if ("C".equals(billStatus)) {
            BillShowParameter showParameter = new BillShowParameter();
            // 为他人申请时，需要获取申请方式，自己申请取默认即可
            String applytype = dynamicObject.getString("applytyperadio");
            // Both change form ids are passed, and the helper picks the for-others or the self
            // variant from the view and the bill.
            String targetFormId = BillCommonService.getInstance().getOpenChangeViewEntity(formView, dynamicObject, "wtpm_supsignpcchange", "wtpm_supsignselfchange");
            long personId = dynamicObject.getLong("personid.id");
            // A missing attendance person (id 0) ends the call with a business exception instead
            // of a tip.
            if (personId == 0) {
                throw new KDBizException(ResManager.loadKDString("单据考勤人的标识为空。", "SupSignChangeService_5", "wtc-wtpm-business"));
            }
            showParameter.setFormId(targetFormId);
            showParameter.setStatus(OperationStatus.ADDNEW);
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(8);
            DynamicObject attFileBo = dynamicObject.getDynamicObject("attfile");
            DynamicObject attFilebase = dynamicObject.getDynamicObject("attfilebasef7");
            // A missing attendance file, file base data or org becomes id 0 in the map instead of
            // null. The casts assume Long primary keys.
            long attFileBoId = attFileBo != null ? (Long)attFileBo.getPkValue() : 0;
            long attFileId = attFilebase != null ? (Long)attFilebase.getPkValue() : 0;
            DynamicObject org = dynamicObject.getDynamicObject("org");
            long orgId = 0;
            if (org != null) {
                orgId = (Long)org.getPkValue();
            }
            // 考勤人和人事业务单不允许修改，复制原单数据
            map.put("personid", personId);
            map.put("attfile", attFileBoId);
            map.put("attfilebasef7", attFileId);
            map.put("org", orgId);
            map.put("iscancel", dynamicObject.getBoolean("iscancel"));
            map.put("parent", dynamicObject.getPkValue());
            map.put("applytyperadio", applytype);
            // billstyle is copied only when the bill's entity type defines that property, so
            // entity types without it are not read for it.
            if (dynamicObject.getDataEntityType().getProperties().containsKey("billstyle")) {
                map.put("billstyle", dynamicObject.get("billstyle"));
            }
            map.put("parent", dynamicObject.getPkValue());
            // The entry rows go into the map as the collection object itself, not as a list of
            // ids.
            DynamicObjectCollection entryColl = dynamicObject.getDynamicObjectCollection("entryentity");
            map.put("entryentity",entryColl);

            // Values reach the new form only through custom parameters: the prefill map under
            // SUP_CHANGE_DATA and, next, the original id under changebill_parentid.
            showParameter.setCustomParam("SUP_CHANGE_DATA",map);
            // 保存原单Id
            showParameter.setCustomParam("changebill_parentid", dynamicObject.getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Without a plugin no close callback is registered; with one, the callback id is
            // sup_change_close_callback.
            if (closeCallBackPlugin != null) {
                showParameter.setCloseCallBack(new CloseCallBack(closeCallBackPlugin, "sup_change_close_callback"));
            }
            // 传递单据打开来源
            showParameter.setCustomParam("billopenfrom", formView.getFormShowParameter().getCustomParam("billopenfrom"));
            formView.showForm(showParameter);
        } else {
            formView.showTipNotification(ResManager.loadKDString("只允许变更审批通过的单据。", "SupSignChangeService_6", "wtc-wtpm-business"));
        }
    }

    /**
     * 获取当前实体标识
     *
     * @param formView 表单视图
     * @return 实体标识
     */
    public String getEntity(IFormView formView) {
        // A list view reports its entity type id instead of the view's entity id. A mapped query
        // page id is then replaced by its bill entity, e.g. wtpm_supsignpcqueryconf becomes
        // wtpm_supsignpc; any other id is returned as it is.
        String entityId = formView.getEntityId();
        if (formView instanceof ListView) {
            entityId = ((ListView) formView).getEntityTypeId();
        }
        if (ENTITY_QUERYCONF_MAP.containsKey(entityId)) {
            entityId = ENTITY_QUERYCONF_MAP.get(entityId);
        }
        return entityId;
    }

    /**
     * Unlike the view overload, an id missing from the map yields an empty string instead of
     * itself, and empty input also yields an empty string.
     */
    public String getEntity(String pageName) {
        if (HRStringUtils.isEmpty(pageName)) {
            return "";
        }
        String entityName = ENTITY_QUERYCONF_MAP.get(pageName);
        entityName = HRStringUtils.isBlank(entityName) ? "" : entityName;
        return entityName;
    }

    public String billName() {
        return ResManager.loadKDString("原单信息", "SupSignChangeService_7", "wtc-wtpm-business");
    }

    /**
     * Fills %s with index, so 2 gives the label for the second change.
     */
    public String billName(int index) {
        return ResManager.loadKDString("第%s次变更", "SupSignChangeService_8", "wtc-wtpm-business", index);
    }

    /**
     * 启动特殊打开列表
     *
     * @param args
     * @param formView
     */
    public void launchList(HyperLinkClickArgs args, IFormView formView) {
        if (formView != null && args != null) {
            // Assumes a bill list hyperlink event. Only clicks on the barcode column are handled;
            // other fields keep their default behaviour.
            BillListHyperLinkClickEvent clickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            String fieldName = clickEvent.getFieldName();
            if (fieldName.equals("barcode")) {
                BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
                Object primaryKeyValue = billListHyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue();
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getInstance().getEntity(formView));
                DynamicObject dynamicObject = serviceHelper.queryOne(primaryKeyValue);
                // The default hyperlink action is cancelled before the existence check, so a
                // deleted row ends with only the exception.
                args.setCancel(true);
                if (dynamicObject == null) {
                    throw new KDBizException(ResManager.loadKDString("数据已不存在，请刷新页面。", "SupSignChangeService_24", "wtc-wtpm-business"));
                }
                // The history starts with the clicked bill, then getIdList appends each
                // predecessor.
                Long parentId = dynamicObject.getLong("parent");
                List<Long> list = new ArrayList<>();
                list.add((Long) dynamicObject.getPkValue());
                getIdList(list, parentId, formView);
                ListShowParameter lsp = new ListShowParameter();
                ListFilterParameter fParameter = new ListFilterParameter();
                // The modal list is filtered to exactly the collected ids.
                QFilter filter = new QFilter("id", "in", list);
                fParameter.setFilter(filter);
                lsp.setListFilterParameter(fParameter);
                lsp.getOpenStyle().setShowType(ShowType.Modal);
                String formId;
                // applytyperadio 0 opens the self change list and any other value opens the
                // for-others change list. When the for-others list is launched from the
                // self-service bill list, it gets wtcbill_hasright 1; that branch casts the view
                // to ListView.
                if (BillApplyTypeEnum.SELF.getCode().equals(dynamicObject.getString("applytyperadio"))) {
                    formId = "wtpm_supsignselfchange";
                } else {
                    formId = "wtpm_supsignpcchange";
                    ListView listView = (ListView) formView;
                    if (HRStringUtils.equals("wtpm_supsignself", listView.getBillFormId())) {
                        lsp.setCustomParam("wtcbill_hasright", "1");
                    }
                }
                lsp.setBillFormId(formId);
                OpenStyle openStyle = lsp.getOpenStyle();
                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("1050px");
                styleCss.setHeight("400px");
                openStyle.setInlineStyleCss(styleCss);
                lsp.setHasRight(true);
                lsp.setCaption(ResManager.loadKDString("补签变更历史", "SupSignChangeService_23", "wtc-wtpm-business"));
                formView.showForm(lsp);
            }
        }
    }

    /**
     * Walks up the parent chain. The parent id is added when that bill exists, and recursion goes
     * on only while the parent is itself a change. E.g. change C2, whose parent C1 is a change of
     * original O, gives [C2, C1, O]. The walk stops at O because its ischange is false, or sooner
     * if a parent no longer exists. Each level costs one query.
     */
    private void getIdList(List<Long> list, Long parentId, IFormView formView) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getInstance().getEntity(formView));
        DynamicObject parentDynamicObject = serviceHelper.loadDynamicObject(new QFilter("id", "=", parentId));
        if (parentDynamicObject == null) {
            return;
        }
        boolean isChange = parentDynamicObject.getBoolean("ischange");
        list.add(parentId);
        if (isChange) {
            Long id = parentDynamicObject.getLong("parent");
            getIdList(list, id, formView);
        }
    }


    /**
     * 处理特殊生效逻辑
     *
     * @param dataEntities
     */
    public void changeEffectEvent(DynamicObject[] dataEntities) {
        // Null or empty input returns at once, so no quota task is dispatched.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        //IsCancel字段为true时 需要释放额度
        List<DynamicObject> isCancelDyList = Lists.newArrayListWithExpectedSize(dataEntities.length);
        // Only bills with iscancel true are passed on, both to sign-card voiding and to the
        // quota-pool task.
        for (DynamicObject dataEntity : dataEntities) {
            if (dataEntity.getBoolean("iscancel")) {
                isCancelDyList.add(dataEntity);
            }
        }
        DynamicObject[] afterFilter = isCancelDyList.toArray(new DynamicObject[0]);
        handleSignCardByChangeData(afterFilter);
        // 按签卡计算次数时走失效逻辑，否则走审核逻辑
        if (SignCardBatchService.isCalcCountBySignCard()) {
            LOG.info("changeEffectEvent isCalcCountBySignCard is ture");
            SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(afterFilter, "out_effective", SignCardBillTypeEnum.OTHER_BILL, true, false);
        } else {
            LOG.info("changeEffectEvent isCalcCountBySignCard is false");
            SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(afterFilter, "audit", SignCardBillTypeEnum.OTHER_BILL, true, false);
        }
    }

    /**
     * 通过变更单找到原单，再通过原单找到签卡并作废
     * @param dataEntities 变更集合
     */
    private void handleSignCardByChangeData(DynamicObject[] dataEntities) {
        // Original ids are gathered into a set, so several changes of one original query it only
        // once.
        Set<Long> originalIds = Arrays.stream(dataEntities).map(dy -> (dy.getLong("originalid"))).collect(Collectors.toSet());
        // 原单查询
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtpm_supsignpc");
        // Originals are always read from wtpm_supsignpc, loading only their entry ids.
        DynamicObject[] original = serviceHelper.query("entryentity.id",new QFilter[]{new QFilter("id","in",originalIds)});
        if (original == null || original.length == 0) {
            LOG.info("handleSignCardByChangeData_change empty original");
            return;
        }
        Set<Long> signCardIds = new HashSet<>(16);
        // The ids of the originals' entry rows are collected and used as wtpd_signcard ids; an
        // empty entry collection adds nothing.
        for (DynamicObject dynamicObject : original) {
            DynamicObjectCollection coll = dynamicObject.getDynamicObjectCollection("entryentity");
            if (!WTCCollections.isEmpty(coll)) {
                for (DynamicObject entry : coll) {
                    signCardIds.add(entry.getLong("id"));
                }
            }
        }
        // 签卡查询
        HRBaseServiceHelper signCardService = new HRBaseServiceHelper("wtpd_signcard");
        DynamicObject[] signCardDyArr = signCardService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in",signCardIds)});
        if (signCardDyArr == null || signCardDyArr.length == 0) {
            LOG.info("handleSignCardByChangeData_change empty");
            return;
        }

        // All loaded cards get their status set first and are then saved together in a single
        // update call.
        for (DynamicObject signCard : signCardDyArr) {
            // 所有签卡设置作废
            signCard.set("status", "0");
        }
        LOG.info("handleSignCardByChangeData_change.size = {}", signCardDyArr.length);
        signCardService.update(signCardDyArr);
    }

    /**
     * 单据变更前处理
     *
     * @param args
     * @param formView
     */
    public void beforeDoOperationOfChange(BeforeDoOperationEventArgs args, IFormView formView) {
        // Selected rows are deduplicated by primary key, and the check below counts distinct ids,
        // so exactly one distinct bill must be selected.
        Set<ListSelectedRow> selectedRows = new HashSet<>();
        Set<Long> selectedIds = new HashSet<>();
        ListSelectedRowCollection listSelectedDatas = args.getListSelectedData();
        listSelectedDatas.forEach(selectedRow -> {
            long id = (Long) selectedRow.getPrimaryKeyValue();
            selectedIds.add(id);
            selectedRows.add(selectedRow);
        });
        //选择单据行数
        if (selectedIds.size() != 1) {
            formView.showTipNotification(ResManager.loadKDString("请选择一条单据变更。", "SupSignChangeService_10", "wtc-wtpm-business"));
            args.setCancel(true);
            return;
        }
        // 获取单据信息，检查单据的状态是否允许
        ListSelectedRow row = selectedRows.iterator().next();
        Long id = (Long) row.getPrimaryKeyValue();
        // The bill is reloaded by id from the entity resolved for this list, so the checks use
        // stored data instead of the list row.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(getEntity(formView));
        DynamicObject dynamicObject = helper.queryOne(id);
        if (dynamicObject == null) {
            formView.showTipNotification(ResManager.loadKDString("数据发生变化，请刷新列表。", "SupSignChangeService_11", "wtc-wtpm-business"));
            args.setCancel(true);
            return;
        }
        // Each failed check shows a tip, cancels the operation and returns.
        String billStatus = dynamicObject.getString("billstatus");
        if (!HRStringUtils.equals("C", billStatus)) {
            formView.showTipNotification(ResManager.loadKDString("只允许变更审批通过的单据。", "SupSignChangeService_12", "wtc-wtpm-business"));
            args.setCancel(true);
            return;
        }
        if (dynamicObject.getBoolean("ischange")) {
            formView.showTipNotification(ResManager.loadKDString("当前变更单不允许多次变更，请勿多次操作。", "SupSignChangeService_13", "wtc-wtpm-business"));
            args.setCancel(true);
            return;
        }
        // When business-type checks on operations are on, two bills are refused. On the for-others
        // list it is a bill whose attendance file includes the current user. On the self list it
        // is a bill that someone else applied for (applytyperadio OTHER). Neither check returns, so
        // both tips may show.
        boolean checkBillBusTypeOnOp = BillCommonService.getInstance().isCheckBillBusTypeOnOp();
        if (checkBillBusTypeOnOp) {
            ListView listView = (ListView) formView;
            if (HRStringUtils.equals("wtpm_supsignpc", getEntity(listView)) && BillUnifyService.verifyAttFileContainsCurrentUser(new DynamicObject[]{dynamicObject})) {
                formView.showTipNotification(ResManager.loadKDString("不可在为他人申请页面变更本人申请的单据。", "SupSignChangeService_14", "wtc-wtpm-business"));
                args.setCancel(true);
            }
            if (HRStringUtils.equals("wtpm_supsignself", getEntity(listView)) && BillApplyTypeEnum.OTHER.getCode().equals(dynamicObject.getString("applytyperadio"))) {
                formView.showTipNotification(ResManager.loadKDString("不可在本人申请页面变更他人为我申请的单据。", "SupSignChangeService_15", "wtc-wtpm-business"));
                args.setCancel(true);
            }
        }
    }

    public void openMobileChangeView(IFormView view, boolean self) {
        // The current data entity's id is reloaded from wtpm_supsignpc to check the stored status.
        // A missing bill and status F show errors. Status C opens the change page with the id
        // passed as a string. Any other status does nothing.
        long id = view.getModel().getDataEntity().getLong("id");
        HRBaseServiceHelper supSignDao = new HRBaseServiceHelper("wtpm_supsignpc");
        QFilter idFilter = new QFilter("id", "=", id);
        DynamicObject supSignBill = supSignDao.loadDynamicObject(idFilter);
        if (supSignBill == null) {
            view.showErrorNotification(ResManager.loadKDString("您要读取的加班申请单数据在系统中不存在，可能已经被删除。","SupSignChangeService_16", "wtc-wtpm-business"));
        } else if ("F".equals(supSignBill.getString("billstatus"))) {
            view.showErrorNotification(ResManager.loadKDString("您要读取的补签申请单数据在系统中已被废弃。","SupSignChangeService_17", "wtc-wtpm-business"));
        } else if ("C".equals(supSignBill.getString("billstatus"))) {
            Map<String, Object> param = new HashMap<>(16);
            param.put("id", String.valueOf(id));
            String openFormId = BillCommonService.getInstance().getOpenChangeViewEntity(view, view.getModel().getDataEntity(), "wtpm_supsignpcchan_m", "wtpm_supsignselfch_m");
            BillContainerService.getInstance().openChangePage(view, openFormId, param);
        }
    }


    /**
     * Mobile and temporary change form ids are mapped to the desktop change entities, and the lock
     * is looked up and released under that entity. Other ids are used as they are. The lock is
     * released only when a bos_datalock row shows that the current user holds it, so another
     * user's lock is left in place.
     */
    public void releaseMutexIfIsCurrentUser(Long objectId, String entityType) {
        if (HRStringUtils.equals("wtpm_supsignpcchan_tempm", entityType)
                || HRStringUtils.equals("wtpm_supsignpcchan_m", entityType)) {
            entityType = "wtpm_supsignpcchange";
        } else if (HRStringUtils.equals("wtpm_supsignselfch_tempm", entityType)
                || HRStringUtils.equals("wtpm_supsignselfch_m", entityType)) {
            entityType = "wtpm_supsignselfchange";
        }
        if (currentUserHasMutex(objectId, entityType)) {
            //当前用户 释放锁
            WTCMutexHelper.release(entityType, OPERATE_KEY, String.valueOf(objectId));
        }
    }

    /**
     * Matches a bos_datalock row on object id (as a string), the modify operation key, entity and
     * current user id. A null object id never matches, and any row found gives true.
     */
    private boolean currentUserHasMutex(Long objectId, String entityType) {
        if(objectId == null){
            return false;
        }
        QFilter operateKeyFilter = new QFilter(MUTEX_OPERATE_KEY, "=", OPERATE_KEY);
        QFilter entityKeyFilter = new QFilter(MUTEX_ENTITY_ID, "=", entityType);
        QFilter objectIdFilter = new QFilter(MUTEX_PK_ID, "=", String.valueOf(objectId));
        QFilter userFilter = new QFilter(MUTEX_DATA_LOCK_USER, "=", RequestContext.get().getCurrUserId());
        HRBaseServiceHelper dataLockHelper = new HRBaseServiceHelper("bos_datalock");
        DynamicObject[] dynamicObjects = dataLockHelper.query("id", new QFilter[]{objectIdFilter, operateKeyFilter, entityKeyFilter, userFilter});
        return dynamicObjects != null && dynamicObjects.length > 0;
    }

    /**
     * 设置页面标题
     *
     * @param view
     */
    public void setChangeTitleInfo(IFormView view) {
        // Each label is set only when the form has that control, so forms without billtitle or
        // optypechangetips are skipped. The title uses the attendance person's name.
        Label billTitle = (Label) view.getControl("billtitle");
        if (billTitle != null) {
            DynamicObject supSignBill = view.getModel().getDataEntity();
            billTitle.setText(ResManager.loadKDString("%s的补签变更单", "SupSignChangeService_19", "wtc-wtpm-business", supSignBill.getString("personid.name")));
        }
        //变更提示信息
        Label opTypeChangeTips = (Label) view.getControl("optypechangetips");
        if (opTypeChangeTips != null) {
            String text = ResManager.loadKDString("实际没有补签，无需维护补签信息，原补签单做失效处理", "SupSignChangeService_21", "wtc-wtpm-business");
            opTypeChangeTips.setText(text);
        }

    }

    /**
     * The positional placeholders take name, apply type name and apply-or-change name, in that
     * order.
     */
    public String supName(String name, String applyTypeName, String applyOrChangeName) {
        return ResManager.loadKDString("%1$s的%2$s补签%3$s单", "SupSignChangeService_22", "wtc-wtpm-business", name, applyTypeName, applyOrChangeName);
    }

    /**
     * Any form other than the for-others mobile change form maps to the self detail form.
     */
    public String changeToDetail(IFormView view) {
        String curFormId = view.getFormShowParameter().getFormId();
        if (HRStringUtils.equals("wtpm_supsignpcchan_m", curFormId)) {
            return "wtpm_supsignpcchan_tempm";
        } else {
            return "wtpm_supsignselfch_tempm";
        }
    }

    /**
     * Any form other than the for-others temporary detail form maps back to the self mobile change
     * form.
     */
    public String detailToChange(IFormView view) {
        String curFormId = view.getFormShowParameter().getFormId();
        if (HRStringUtils.equals("wtpm_supsignpcchan_tempm", curFormId)) {
            return "wtpm_supsignpcchan_m";
        } else {
            return "wtpm_supsignselfch_m";
        }
    }

    /**
     * 设置页面标题
     *
     * @param view
     */
    public void setChangeDetailTitleInfo(IFormView view) {
        // Sets the same person-based title as the change form, but on the billheader label.
        Label billHeader = (Label) view.getControl("billheader");
        if (billHeader != null) {
            DynamicObject supSignBill = view.getModel().getDataEntity();
            billHeader.setText(ResManager.loadKDString("%s的补签变更单", "SupSignChangeService_20", "wtc-wtpm-business", supSignBill.getString("personid.name")));
        }
    }


    /**
     * 将父单中指定的字段值复制到新单中
     *
     * @param parentId 父单id
     * @param model    页面模型
     * @param openChangeEntity 变更实体标识
     */
    public DynamicObject copyFieldByParent(long parentId, IDataModel model, String openChangeEntity) {
        // 将老的数据对象和新的数据对象进行合并 除开以下的字段
        HRBaseServiceHelper helper = new HRBaseServiceHelper(openChangeEntity);

        // 通过标识获取老的单据对象
        DynamicObject oldDy = helper.loadSingle(parentId);
        // The predecessor is loaded from openChangeEntity itself, so parentId must be a bill
        // stored under that entity; a missing one stops with an exception.
        if (null == oldDy) {
            throw new KDBizException(ResManager.loadKDString("原单数据不存在，请重新刷新页面。", "SupSignChangeService_25", "wtc-wtpm-business"));
        }
        // 获取新的数据对象
        DynamicObject dataEntity = model.getDataEntity(true);
        // Every field is copied except the listed ones. Those keep the new bill's own identity,
        // audit and workflow values, and the change-chain fields are set below.
        HRDynamicObjectUtils.copy(oldDy, dataEntity,
                Sets.newHashSet(
                        "id", //设置新单时 这些值都是新单的基础值 不得直接使用原单数据 否则数据错误
                        "billno",
                        "billstatus",
                        "auditstatus",
                        "creator",
                        "creator_id",
                        "modifier",
                        "modifier_id",
                        "auditor",
                        "auditor_id",
                        "auditdate",
                        "createtime",
                        "modifytime",
                        "isexistsworkflow",
                        "submitter",
                        "submitdate",
                        "applytyperadio",
                        "iscancel",
                        "parent",
                        "isnewbill",
                        "ischange",
                        "originalid"
                )
        );

        // 插入新的值 这些值在变更中都是新的值
        dataEntity.set("ischange", true);
        // Every bill built here is marked as a change, as cancelled and as the newest bill. With
        // ischange true it cannot be changed again, and with iscancel true it passes the filter in
        // changeEffectEvent.
        dataEntity.set("iscancel", true);
        dataEntity.set("isnewbill", true);

        //当前变更单的父单为原单
        model.setValue("parent", parentId);
        BillApplyTypeEnum billApplyTypeEnum = null;
        // The apply type follows the change entity: for-others gives OTHER and self gives SELF.
        // Any other entity throws, but by then the copy and flags have already been applied to the
        // model's entity.
        if ("wtpm_supsignpcchange".equals(openChangeEntity)) {
            billApplyTypeEnum = BillApplyTypeEnum.OTHER;
        } else if("wtpm_supsignselfchange".equals(openChangeEntity)){
            billApplyTypeEnum = BillApplyTypeEnum.SELF;
        }else{
            throw new KDBizException(ResManager.loadKDString("不支持的申请类型。", "SupSignChangeService_26", "wtc-wtpm-business"));
        }
        model.setValue("applytyperadio", billApplyTypeEnum.getCode());
        // Returns the model's data entity after the copy and the new values have been applied.
        return model.getDataEntity(true);
    }
}
