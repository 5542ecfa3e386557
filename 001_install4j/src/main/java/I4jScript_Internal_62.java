/*
 * Form component condition that holds when compiler variable version_client is "true" and compiler
 * variable linux is not; evaluate unpacks four parameters and boxes the boolean result.
 */
import com.install4j.api.context.Context;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import javax.swing.JCheckBox;

public class I4jScript_Internal_62 extends Script {
  private boolean eval(Context context, FormComponent self, FormEnvironment environment, JCheckBox swingEditor) throws Exception {
      // Example: version_client "true" with linux "false" gives true, while linux "true" gives
      // false whatever version_client holds.
      return (context.getCompilerVariable("version_client").equals("true") && !context.getCompilerVariable("linux").equals("true"));
  }
  protected Object evaluate(Object[] params) throws Exception {
    return PrimitiveWrapper.wrap(eval((Context)params[0], (FormComponent)params[1], (FormEnvironment)params[2], (JCheckBox)params[3]));
  }
}
