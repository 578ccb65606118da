/*
 * Base of the supplementary-sign check services. Each subclass reads the shared AdCheckContext and
 * narrows it to the records that earlier services left passing and running. It marks failures on
 * the records themselves through setErrorMsg, which sets the message and clears the pass flag, so
 * later services skip those records.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtpm.enums.SupSignCheckErrorMsgEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 补卡校验服务基类：共享上下文、待检查记录及档案boid
 */
public abstract class AbstractSupSignCheckService implements ISupSignCheckService {

    protected static final Log LOG = LogFactory.getLog(AbstractSupSignCheckService.class);

    protected AdCheckContext ctx;

    /**
     * 待检查记录，init 前为 null
     */
    protected List<AdCheckVo> remainAdCheckVoList;

    /**
     * 待检查记录的档案boid
     */
    protected List<Long> attFileBoIdList;

    protected AbstractSupSignCheckService(AdCheckContext ctx) {
        this.ctx = ctx;
    }

    /**
     * 取前面服务仍通过、未终止检查的记录
     */
    protected List<AdCheckVo> getRemainAdCheckVoList() {
        // Re-filters the context's full record list on each call. A record failed by an earlier
        // service (checkPass false) or with a non-zero not-run type drops out, and subclasses can
        // narrow the list further by overriding busDiffCheck.
        remainAdCheckVoList = ctx.getAdCheckVoList().stream()
                .filter(vo -> vo.isCheckPass() && vo.getNotRunType() == 0 && busDiffCheck(vo))
                .collect(Collectors.toList());
        // Distinct file ids of the remaining records in first-seen order; the list is empty when
        // no record remains.
        attFileBoIdList = remainAdCheckVoList.stream().map(AdCheckVo::getAttFileId).distinct()
                .collect(Collectors.toList());
        return remainAdCheckVoList;
    }

    protected boolean busDiffCheck(AdCheckVo vo) {
        return true;
    }

    protected void setErrorMsg(AdCheckVo vo, String template, Object... args) {
        // With no arguments the template is used as is and never goes through MessageFormat. With
        // arguments, placeholders such as {0} are filled in order.
        vo.setErrorMsg(args == null || args.length == 0 ? template : MessageFormat.format(template, args));
        vo.setCheckPass(false);
    }

    protected void setErrorMsg(AdCheckVo vo, SupSignCheckErrorMsgEnum msg, Object... args) {
        setErrorMsg(vo, msg.getMsg(), args);
    }

    protected String date2Str(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; a null
        // date gives an empty string so the message still formats.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
