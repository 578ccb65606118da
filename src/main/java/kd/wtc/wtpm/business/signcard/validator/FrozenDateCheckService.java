/*
 * Fails each remaining record whose shift belong date falls within the frozen period stored on the
 * file version already attached to the record, and reports whether all records passed. init only
 * fills the remaining list and loads no data.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 冻结期校验：归属日期落在档案版本的冻结期（含首尾）内时不通过
 */
public class FrozenDateCheckService extends AbstractSupSignCheckService {

    private boolean checkResult = true;

    public FrozenDateCheckService(AdCheckContext ctx) {
        super(ctx);
    }

    @Override
    public void init() {
        if (remainAdCheckVoList != null) {
            return;
        }
        getRemainAdCheckVoList();
    }

    @Override
    public boolean check() {
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            DynamicObject attFileVersion = adCheckVo.getAttFileVersion();
            // A record without a file version is skipped and stays passing.
            if (attFileVersion == null) {
                continue;
            }
            Date start = attFileVersion.getDate("wtteinfo.frozenstartdate");
            Date end = attFileVersion.getDate("wtteinfo.frozenenddate");
            Date date = adCheckVo.getShiftBelongDate();
            // Both bounds must be set and both are inclusive. For example, a frozen period from
            // the 1st to the 10th fails a record dated the 10th but not one dated the 11th, and a
            // period with only one bound set never fails.
            if (start != null && end != null && date.compareTo(start) >= 0 && date.compareTo(end) <= 0) {
                setErrorMsg(adCheckVo, SupSignKDString.frozenDate(), date2Str(date));
                checkResult = false;
            }
        }
        return checkResult;
    }
}
