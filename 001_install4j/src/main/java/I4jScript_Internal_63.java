/*
 * Form component condition that holds when compiler variable version_server is "true", compiler
 * variable linux is not "true", and the installer boolean variable onlyService is false.
 */
import com.install4j.api.context.Context;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import javax.swing.JCheckBox;

public class I4jScript_Internal_63 extends Script {
  private boolean eval(Context context, FormComponent self, FormEnvironment environment, JCheckBox swingEditor) throws Exception {
      // && short-circuits left to right, so onlyService is read only after both compiler checks
      // pass; version_server "true", linux "false", onlyService true gives false.
      return (context.getCompilerVariable("version_server").equals("true") && !context.getCompilerVariable("linux").equals("true") && !context.getBooleanVariable("onlyService"));
  }
  protected Object evaluate(Object[] params) throws Exception {
    return PrimitiveWrapper.wrap(eval((Context)params[0], (FormComponent)params[1], (FormEnvironment)params[2], (JCheckBox)params[3]));
  }
}
