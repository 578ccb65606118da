/*
 * Contract for quota pool handling: a lock key per attendance file BO id, pool initialisation from
 * check VOs, and save or update for one file or a batch of files under an operation key.
 */
package kd.wtc.wtpm.business.supquotapool;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

public interface SupQuotaPoolService {

    Log LOG = LogFactory.getLog(SupQuotaPoolService.class);

    String getLockKey(long attFileBoId);

    void getOrInitSupQuotaPool(List<AdCheckVo> adCheckVoList, String opKey);

    @Deprecated
    void saveOrUpdateSupQuotaPool(long attFileBoId, List<AdCheckVo> adCheckVoList, String opKey);

    /**
     * 保存或更新补签卡额度池
     */
    void saveOrUpdateSupQuotaPoolBatch(List<Long> attFileBoIdList, List<AdCheckVo> adCheckVoList, String opKey);

}
