/*
 * Condition that is true only when Util.isWindows reports a Windows platform, wrapped into an
 * Object by evaluate.
 */
import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_60 extends Script {
  private boolean eval(InstallerContext context, InstallAction self) throws Exception {
      return Util.isWindows();
  }
  /**
   * params[0] and params[1] are cast to context and action, so the caller must pass them in that
   * order.
   */
  protected Object evaluate(Object[] params) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext)params[0], (InstallAction)params[1]));
  }
}
