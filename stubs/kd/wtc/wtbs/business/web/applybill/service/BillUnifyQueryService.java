// Stand-in for the attendance base library's unified bill query: queries the bills of a kind by the parameter's fields and filters.
package kd.wtc.wtbs.business.web.applybill.service;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.bill.BillQueryEnum;
import kd.wtc.wtbs.common.bill.SupSignBillQueryParam;

public class BillUnifyQueryService {

    /** The bills found by the last query; null before any query. */
    protected DynamicObject[] result;

    /** Nothing is kept: the subclass hands the parameter to defaultQuery, and there is one kind of query. */
    public BillUnifyQueryService(BillQueryEnum queryType, SupSignBillQueryParam queryParam) {
    }

    /**
     * Bills matching the parameter's filter whose entries are signed from the day before startDate
     * to the day after endDate (the shift a card belongs to may be a neighbouring day). Empty
     * properties load whole bills; queryOriginal gives flat rows.
     */
    protected void defaultQuery(SupSignBillQueryParam param, HRBaseServiceHelper service) {
        List<QFilter> filters = new ArrayList<>(3);
        if (param.getqFilter() != null) {
            filters.add(param.getqFilter());
        }
        if (param.getStartDate() != null) {
            filters.add(new QFilter("entryentity.signdate", ">=", dayStart(param.getStartDate(), -1)));
        }
        if (param.getEndDate() != null) {
            filters.add(new QFilter("entryentity.signdate", "<", dayStart(param.getEndDate(), 2)));
        }
        QFilter[] filterArray = filters.toArray(new QFilter[0]);
        String properties = param.getProperties();
        boolean noProperties = properties == null || properties.trim().isEmpty();
        if (param.isQueryOriginal()) {
            result = service.queryOriginalArray(noProperties ? "id" : properties, filterArray);
        } else if (noProperties) {
            result = service.loadDynamicObjectArray(filterArray);
        } else {
            result = service.query(properties, filterArray);
        }
    }

    public List<DynamicObject> getBillOfDefault() {
        return result == null ? new ArrayList<>(0) : new ArrayList<>(Arrays.asList(result));
    }

    private static Date dayStart(Date date, int plusDays) {
        LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().plusDays(plusDays);
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
