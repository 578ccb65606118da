/*
 * Static helpers shared by card matching, the supplementary-sign checks and the quota pools:
 * picking the history row valid on a date, reading reference ids and names, deriving the shift
 * belong date of a sign point from its point tag, and counting the records inside a pool's scope.
 */
package kd.wtc.wtpm.business.signcard;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.enums.signcard.PointTagEnum;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

public class SignCardCommonService {

    private SignCardCommonService() {
    }

    /**
     * 获取日期所在的有效行
     *
     * @param hisFields true 按 bsed/bsled 判断，false 按 startdate/enddate 判断
     * @return 第一条覆盖该日期的行，没有时返回 null
     */
    public static DynamicObject getDyDate(List<DynamicObject> rows, Date date, boolean hisFields) {
        // Null or empty rows, or a null date, give null before any field is read.
        if (CollectionUtils.isEmpty(rows) || date == null) {
            return null;
        }
        String beginField = hisFields ? "bsed" : "startdate";
        String endField = hisFields ? "bsled" : "enddate";
        // Only the target date is cut to midnight, so a row is found by day, not by time; e.g. a
        // date of 15:40 on day D matches a row that begins at 09:00 on D.
        Date day = WTCDateUtils.getZeroDate(date);
        for (DynamicObject row : rows) {
            // Rows are not sorted here, so when versions overlap the first one in list order wins.
            if (inDays(day, row.getDate(beginField), row.getDate(endField))) {
                return row;
            }
        }
        return null;
    }

    /**
     * 引用字段的id，为空时返回0；引用值可以是对象也可以是id
     */
    public static long getObjectId(DynamicObject dy, String refProp) {
        if (dy == null) {
            return 0L;
        }
        Object value = dy.get(refProp);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Any other value, such as null or a string, counts as no reference and gives 0.
        return 0L;
    }

    /**
     * 引用字段的名称，为空时返回空串
     */
    public static String getObjectName(DynamicObject dy, String refProp) {
        DynamicObject ref = dy == null ? null : dy.getDynamicObject(refProp);
        if (ref == null) {
            return "";
        }
        String name = ref.getString("name");
        return name == null ? "" : name;
    }

    /**
     * 班次归属日期：签卡日期按点标签前后移动一天
     */
    public static Date getShiftBelongDate(DynamicObject row) {
        // row must not be null; its signdate and pointtag fields feed the two-argument form.
        return getShiftBelongDate(row.getDate("signdate"), row.getString("pointtag"));
    }

    public static Date getShiftBelongDate(Date signDate, String pointTag) {
        if (signDate == null) {
            return null;
        }
        // The time of day is dropped before shifting, so the result is always midnight.
        Date day = WTCDateUtils.getZeroDate(signDate);
        int offset = getPointTagOffset(pointTag);
        // For example, a sign at 01:30 on day D with a tag whose enum name ends in PREVIOUS
        // belongs to midnight of D-1, while an unknown or empty tag keeps D.
        return offset == 0 ? day : WTCDateUtils.addDays(day, offset);
    }

    /**
     * 多主岗分录的班次归属日期
     */
    public static Date getMulPriShiftBelongDate(DynamicObject row) {
        // Same rule as the two-argument form, but it reads prisigndate and pripointtag instead.
        return getShiftBelongDate(row.getDate("prisigndate"), row.getString("pripointtag"));
    }

    /**
     * 与[start, end]有交集的档案版本，保持原顺序
     */
    public static List<DynamicObject> filterAttFileByDateRange(List<DynamicObject> fileVersions, Date start, Date end) {
        // A new list is returned even for empty input, never null.
        List<DynamicObject> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(fileVersions)) {
            return result;
        }
        // start is cut to midnight for the end check, while end is compared as given.
        Date startDay = start == null ? null : WTCDateUtils.getZeroDate(start);
        for (DynamicObject version : fileVersions) {
            Date bsed = version.getDate("bsed");
            Date bsled = version.getDate("bsled");
            // A version begins in time when its bsed day is not after end; a null bsed or a null
            // end leaves that side open.
            boolean beginOk = end == null || bsed == null || !WTCDateUtils.getZeroDate(bsed).after(end);
            // It ends in time when bsled is not before the start day, e.g. a start of 15:00 on D
            // still keeps a version whose bsled is D 00:00.
            boolean endOk = startDay == null || bsled == null || !bsled.before(startDay);
            if (beginOk && endOk) {
                result.add(version);
            }
        }
        return result;
    }

    /**
     * 同一档案分组内已参与计次的记录数（不含当前记录）
     */
    public static int getBatchCheckedApplyCount(List<AdCheckVo> group, Date begin, Date end, long reasonId) {
        int count = 0;
        for (AdCheckVo vo : group) {
            // With a reason id, only objects flagged by the per-reason count and carrying that
            // same reason are counted; with 0, the general count flag alone decides.
            boolean counted = reasonId != 0L
                    ? vo.isCountReasonChecked() && getReasonId(vo) == reasonId
                    : vo.isCountChecked();
            // inRange is inclusive at both ends and skips objects with no shift belong date.
            if (counted && inRange(vo.getShiftBelongDate(), begin, end)) {
                count++;
            }
        }
        return count;
    }

    /**
     * 额度池范围内该档案校验通过的申请数，原因为空或0时不区分原因
     */
    public static int getApplyCount(List<AdCheckVo> list, Date begin, Date end, Long reasonId, long attFileBoId) {
        int count = 0;
        for (AdCheckVo vo : list) {
            // Only passed checks of the given file count; a null file id is skipped before it
            // would be unboxed.
            if (!vo.isCheckPass() || vo.getAttFileId() == null || vo.getAttFileId() != attFileBoId) {
                continue;
            }
            // A null or 0 reasonId counts all reasons; otherwise an object without a reason reads
            // as 0 and is skipped.
            if (reasonId != null && reasonId != 0L && getReasonId(vo) != reasonId) {
                continue;
            }
            if (inRange(vo.getShiftBelongDate(), begin, end)) {
                count++;
            }
        }
        return count;
    }

    private static long getReasonId(AdCheckVo vo) {
        // A missing reason maps to 0, so it never equals a non-zero reason id.
        return vo.getReason() == null ? 0L : vo.getReason().getLong("id");
    }

    private static boolean inRange(Date date, Date begin, Date end) {
        // A null begin or end leaves that side open; a date equal to either bound is inside.
        return date != null && (begin == null || !date.before(begin)) && (end == null || !date.after(end));
    }

    /**
     * day 为零点；开始日按天比较，结束日包含当天
     */
    private static boolean inDays(Date day, Date begin, Date end) {
        // begin is cut to midnight but end is not, so an end stamped at midnight of the day still
        // includes that day; null bounds are open.
        return (begin == null || !WTCDateUtils.getZeroDate(begin).after(day)) && (end == null || !end.before(day));
    }

    /**
     * NEXT 归属后一天，PREVIOUS 归属前一天，其他为当天
     */
    private static int getPointTagOffset(String pointTag) {
        // Null or empty tags fall on the sign day itself.
        if (HRStringUtils.isEmpty(pointTag)) {
            return 0;
        }
        for (PointTagEnum tag : PointTagEnum.values()) {
            // Tags match by exact code, and the first matching constant decides.
            if (pointTag.equals(tag.getCode())) {
                // The offset comes from the constant's name suffix, not from its code; a matched
                // constant with neither suffix gives 0.
                if (tag.name().endsWith("NEXT")) {
                    return 1;
                }
                return tag.name().endsWith("PREVIOUS") ? -1 : 0;
            }
        }
        // Codes not found in PointTagEnum are treated like an empty tag.
        return 0;
    }
}
