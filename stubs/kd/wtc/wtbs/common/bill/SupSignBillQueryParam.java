// Stand-in for the attendance base library's query parameter of the unified supplementary sign-card bill query.
package kd.wtc.wtbs.common.bill;

import java.util.Date;

import kd.bos.orm.query.QFilter;

public class SupSignBillQueryParam {

    /** Comma-separated fields; empty selects the default fields. */
    private String properties;
    private boolean queryOriginal;
    private QFilter qFilter;
    private Date startDate;
    private Date endDate;

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public boolean isQueryOriginal() {
        return queryOriginal;
    }

    public void setQueryOriginal(boolean queryOriginal) {
        this.queryOriginal = queryOriginal;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
