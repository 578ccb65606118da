/*
 * Hands out one HRBaseServiceHelper per entity number, built on first request and then reused by
 * every later caller in the process.
 */
package kd.wtc.wtpm.business.signcard;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 签卡实体服务助手，按实体编码缓存
 */
public class SignCardHelperFactory {

    private static final Map<String, HRBaseServiceHelper> HELPERS = new ConcurrentHashMap<>(16);

    private SignCardHelperFactory() {
    }

    public static HRBaseServiceHelper getHelper(String entityNumber) {
        // computeIfAbsent builds each helper once; a null entity number throws
        // NullPointerException.
        return HELPERS.computeIfAbsent(entityNumber, HRBaseServiceHelper::new);
    }
}
