/*
 * Queries card-replacement bills from wtpm_supsignpc through the shared BillUnifyQueryService. The
 * constructor adapts the query parameters and runs the default query right away. getBillOfDefault
 * then returns the inherited result array. When both a start and an end date are set, it keeps
 * only bills with at least one entry whose shift belong date falls within that range, inclusive.
 */
package kd.wtc.wtpm.business.signcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.web.applybill.service.BillUnifyQueryService;
import kd.wtc.wtbs.common.bill.BillQueryEnum;
import kd.wtc.wtbs.common.bill.SupSignBillQueryParam;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;

public class SignCardBillUnifyQueryService extends BillUnifyQueryService {

    /**
     * The field initialiser runs before the constructor body. That ensures the service exists when
     * defaultQuery uses it.
     */
    private HRBaseServiceHelper service = new HRBaseServiceHelper("wtpm_supsignpc");
    private SupSignBillQueryParam param;


    public SignCardBillUnifyQueryService(SupSignBillQueryParam param) {
        super(BillQueryEnum.AD, param);
        initBuildQFilter(param);
        defaultQuery(param);
        // param is stored after the query has already run. It is read later, in getBillOfDefault.
        this.param = param;
    }

    protected final void initBuildQFilter(SupSignBillQueryParam param) {

    }

    protected final void defaultQuery(SupSignBillQueryParam param) {
        String properties = param.getProperties();
        if (WTCStringUtils.isNotEmpty(properties)) {
            // Requested properties go into a set, so duplicates collapse and their order is not
            // kept. The entry sign date and point tag are always added. An empty property string
            // is left as it is.
            Set<String> queryPropSet = Sets.newHashSet(properties.split(","));
            queryPropSet.add("entryentity.signdate");
            queryPropSet.add("entryentity.pointtag");
            properties = String.join(",", queryPropSet);
            param.setProperties(properties);
        }
        // This flag is set on every call, whether or not properties were given.
        param.setQueryOriginal(false);
        super.defaultQuery(param, service);
    }

    @Override
    public List<DynamicObject> getBillOfDefault() {
        // A missing result gives a modifiable empty list, so callers can add to it.
        if (result == null) {
            return WTCCollections.modifiableEmptyList();
        }
        // Filtering only happens when both dates are set. If only one date is set, all bills are
        // returned unfiltered.
        if (param.getStartDate() != null && param.getEndDate() != null) {
            List<DynamicObject> filterResult = new ArrayList<>(result.length);
            for (DynamicObject adBillDy : result) {
                DynamicObjectCollection entryColl = adBillDy.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryDy : entryColl) {
                    Date belongDate = SignCardCommonService.getShiftBelongDate(entryDy);
                    // Both ends are inclusive, and entries with no belong date never match.
                    if (belongDate != null && belongDate.compareTo(param.getStartDate()) >= 0 && belongDate.compareTo(param.getEndDate()) <= 0) {
                        filterResult.add(adBillDy);
                        // The break means a bill with several matching entries is added only once.
                        break;
                    }
                }
            }
            return filterResult;
        }
        return Arrays.stream(result).collect(Collectors.toList());
    }

}
