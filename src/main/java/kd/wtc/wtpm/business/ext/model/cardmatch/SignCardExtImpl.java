/*
 * Read-through view of one raw punch (SignCard) handed to the intersection extension event.
 * Every getter reads the wrapped card on each call, so later changes show through.
 */
package kd.wtc.wtpm.business.ext.model.cardmatch;

import java.time.LocalDateTime;

import kd.sdk.wtc.wtpm.model.cardmatch.SignCardExt;
import kd.wtc.wtbs.common.model.sign.SignCard;

/**
 * @Class SignCardExtImpl
 * @Description 原始刷卡数据标准实现
 */
public class SignCardExtImpl implements SignCardExt {

    private final SignCard signCard;

    public SignCardExtImpl(SignCard signCard) {
        this.signCard = signCard;
    }

    public Long getId() {
        return signCard.getId();
    }

    public Long getAttPersonId() {
        return signCard.getAttPersonId();
    }

    public LocalDateTime getSignPoint() {
        return signCard.getSignPoint();
    }

    public LocalDateTime getSignPointUtc() {
        return signCard.getSignPointUtc();
    }

    public Long getSource() {
        return signCard.getSource();
    }

    public Long getTimeZoneId() {
        return signCard.getTimeZoneId();
    }

    public Long getDeviceId() {
        return signCard.getDeviceId();
    }

    public String getAccessTag() {
        return signCard.getAccessTag();
    }

    public String getPresetBiz1() {
        return signCard.getPresetBiz1();
    }

    public String getPresetBiz2() {
        return signCard.getPresetBiz2();
    }

    public Long getApplyReasonId() {
        return signCard.getApplyReasonId();
    }
}
