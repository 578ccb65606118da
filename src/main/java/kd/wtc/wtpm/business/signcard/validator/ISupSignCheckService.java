/*
 * Contract of each supplementary-sign check step: load its data, then check.
 */
package kd.wtc.wtpm.business.signcard.validator;

/**
 * 补卡校验服务：init 只加载一次数据，check 返回本服务是否全部通过
 */
public interface ISupSignCheckService {

    void init();

    boolean check();
}
