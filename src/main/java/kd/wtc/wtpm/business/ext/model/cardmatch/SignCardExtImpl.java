/*
 * View of one raw punch (SignCard) handed to the intersection extension event; the SDK's
 * SignCardExt declares nothing to read, so the punch is not kept.
 */
package kd.wtc.wtpm.business.ext.model.cardmatch;

import kd.sdk.wtc.wtpm.model.cardmatch.SignCardExt;
import kd.wtc.wtbs.common.model.sign.SignCard;

/**
 * @Class SignCardExtImpl
 * @Description 原始刷卡数据标准实现
 */
public class SignCardExtImpl implements SignCardExt {

    public SignCardExtImpl(SignCard signCard) {
    }
}
