/*
 * Condition that is true when the installer variable sys.responseFile is null, boxed into an
 * Object by evaluate.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_58 extends Script {
  private boolean eval(InstallerContext context, InstallAction self) throws Exception {
      // Only a null value yields true; any non-null value yields false.
      return (context.getVariable("sys.responseFile") == null);
  }
  protected Object evaluate(Object[] params) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext)params[0], (InstallAction)params[1]));
  }
}
