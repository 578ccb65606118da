package kd.wtc.wtpm.common.config;

/**
 * Keys of the module's configuration parameters.
 */
public interface ConfigName {

    /** Whether supplementary signs may be applied for dates after today. */
    String ALLOW_SIGN_FUTURE = "allowSignFuture";
}
