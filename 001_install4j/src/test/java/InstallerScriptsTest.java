import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import bruce.install4j.InstallingDotNet;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import org.junit.After;
import org.junit.Test;

public class InstallerScriptsTest {
    private final String osName = System.getProperty("os.name");

    @After
    public void restoreOs() {
        System.setProperty("os.name", osName);
    }

    @Test
    public void appdataPathIsSetOnWindowsOnly() throws Exception {
        InstallerContext installer = new InstallerContext();
        UninstallerContext uninstaller = new UninstallerContext();
        installer.setVariable("appdataPath", "kept");
        uninstaller.setVariable("appdataPath", "kept");
        System.setProperty("os.name", "Linux");
        new I4jScript_Internal_57().evaluate(new Object[] {installer, null});
        new I4jScript_Internal_64().evaluate(new Object[] {uninstaller, null});
        assertEquals("kept", installer.getVariable("appdataPath"));
        assertEquals("kept", uninstaller.getVariable("appdataPath"));

        System.setProperty("os.name", "Windows 10");
        new I4jScript_Internal_57().evaluate(new Object[] {installer, null});
        new I4jScript_Internal_64().evaluate(new Object[] {uninstaller, null});
        assertNotEquals("kept", installer.getVariable("appdataPath"));
        assertNotEquals("kept", uninstaller.getVariable("appdataPath"));
    }

    @Test
    public void actionConditions() throws Exception {
        InstallerContext context = new InstallerContext();
        Object[] params = {context, null};
        assertEquals(true, new I4jScript_Internal_58().evaluate(params));
        context.setVariable("sys.responseFile", "/tmp/response.varfile");
        assertEquals(false, new I4jScript_Internal_58().evaluate(params));

        assertEquals(false, new I4jScript_Internal_59().evaluate(params));
        context.setVariable("installService", Boolean.TRUE);
        assertEquals(true, new I4jScript_Internal_59().evaluate(params));

        System.setProperty("os.name", "Linux");
        assertEquals(false, new I4jScript_Internal_60().evaluate(params));
        System.setProperty("os.name", "Windows 7");
        assertEquals(true, new I4jScript_Internal_60().evaluate(params));
    }

    @Test
    public void formVisibilityFollowsCompilerVariables() throws Exception {
        InstallerContext context = new InstallerContext();
        Object[] params = {context, null, null, null};
        context.setCompilerVariable("version_server", "true");
        context.setCompilerVariable("version_client", "false");
        context.setCompilerVariable("linux", "false");
        assertEquals(true, new I4jScript_Internal_61().evaluate(params));
        assertEquals(false, new I4jScript_Internal_62().evaluate(params));
        assertEquals(true, new I4jScript_Internal_63().evaluate(params));
        context.setVariable("onlyService", "true");
        assertEquals(false, new I4jScript_Internal_63().evaluate(params));

        context.setCompilerVariable("version_client", "true");
        assertEquals(true, new I4jScript_Internal_62().evaluate(params));
        context.setCompilerVariable("linux", "true");
        assertEquals(false, new I4jScript_Internal_61().evaluate(params));
        assertEquals(false, new I4jScript_Internal_62().evaluate(params));
    }

    @Test
    public void dotNetActionShowsProgressAndSucceeds() throws Exception {
        InstallerContext context = new InstallerContext();
        assertTrue(new InstallingDotNet().install(context));
        assertTrue(context.getProgressInterface().isIndeterminateProgress());
        assertEquals("Installing .Net Framework 3.0...", context.getProgressInterface().getDetailMessage());
    }
}
