package kd.wtc.wtpm.common.config;

/**
 * Keys of the module's configuration parameters.
 */
public interface ConfigName {

    /** Whether supplementary signs may be applied for dates after today. */
    String ALLOW_SIGN_FUTURE = "allowSignFuture";

    /** Whether a batch bill is submitted when only some of its records passed. */
    String PART_SUCCESS_SUBMIT = "partSuccessSubmit";

    /** Whether the access tag (on/off) of a supplementary sign must be entered. */
    String ACCESS_TAG_MUST_INPUT = "accessTagMustInput";
}
