package kd.wtc.wtpm.constants.suppleapply;

/**
 * Constants of supplementary sign applications.
 */
public interface SuppleApplyConstants {

    /** Attendance-file properties read when the check records of a bill are built. */
    String QUERY_ATTFILE_FIELD = "id,boid,attperson.id,attperson.name,startdate,enddate,bsed,bsled,usablestatus";

    /** Properties of one wtpm_supsignlist detail row. */
    String SUP_SIGN_DETAIL_QUERYFIELD = "id,billid,billno,org,attperson,attfile,attfilev,supsigninfo,applyreason,card,"
        + "isvalid,ischeckpass,isexistsworkflow,isinworkflow,creator";
}
