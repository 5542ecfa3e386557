/*
 * Stores the Windows local application data folder in the installer variable appdataPath when
 * running on Windows; evaluate casts its two parameters to context and screen and returns null.
 */
import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_57 extends Script {
  private void eval(InstallerContext context, InstallerScreen root) throws Exception {
      // On any other platform appdataPath is not set here.
      if (Util.isWindows())
      context.setVariable("appdataPath", WinFileSystem.getSpecialFolder(SpecialFolder.LOCAL_APPDATA, false));
  }
  protected Object evaluate(Object[] params) throws Exception {
    eval((InstallerContext)params[0], (InstallerScreen)params[1]);
    return null;
  }
}
