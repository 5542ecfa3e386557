/*
 * Returns the installer's boolean variable installService as the condition result, boxed by
 * PrimitiveWrapper so evaluate can return an Object.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_59 extends Script {
  private boolean eval(InstallerContext context, InstallAction self) throws Exception {
      return context.getBooleanVariable("installService");
  }
  /**
   * params must hold the context first and the action second, or the casts fail.
   */
  protected Object evaluate(Object[] params) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext)params[0], (InstallAction)params[1]));
  }
}
