/*
 * Uninstaller counterpart that, on Windows, stores the local application data folder in the
 * variable appdataPath; evaluate casts params to uninstaller context and screen and returns null.
 */
import com.install4j.api.Util;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.screens.UninstallerScreen;
import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_64 extends Script {
  private void eval(UninstallerContext context, UninstallerScreen root) throws Exception {
      // On any other platform appdataPath is not set here.
      if (Util.isWindows())
      context.setVariable("appdataPath", WinFileSystem.getSpecialFolder(SpecialFolder.LOCAL_APPDATA, false));
  }
  protected Object evaluate(Object[] params) throws Exception {
    eval((UninstallerContext)params[0], (UninstallerScreen)params[1]);
    return null;
  }
}
