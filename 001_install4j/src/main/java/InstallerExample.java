import bruce.install4j.InstallingDotNet;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UninstallerContext;

/**
 * Runs the installer's scripts as the install4j host would: one context, each script's evaluate(...)
 * with its parameters, then the .NET action; prints what each returned or set.
 * Compiler variables come from system properties (-Dversion_server=true ...).
 */
public class InstallerExample {
    public static void main(String[] args) throws Exception {
        InstallerContext context = new InstallerContext();
        UninstallerContext uninstallerContext = new UninstallerContext();
        for (String name : new String[] {"version_server", "version_client", "linux"}) {
            context.setCompilerVariable(name, System.getProperty(name, "false"));
        }
        context.setVariable("installService", System.getProperty("installService", "true"));
        context.setVariable("onlyService", System.getProperty("onlyService", "false"));

        new I4jScript_Internal_57().evaluate(new Object[] {context, null});
        System.out.println("57 installer appdataPath = " + context.getVariable("appdataPath"));
        System.out.println("58 no response file = " + new I4jScript_Internal_58().evaluate(new Object[] {context, null}));
        System.out.println("59 installService = " + new I4jScript_Internal_59().evaluate(new Object[] {context, null}));
        System.out.println("60 Windows only = " + new I4jScript_Internal_60().evaluate(new Object[] {context, null}));
        Object[] form = {context, null, null, null};
        System.out.println("61 server option visible = " + new I4jScript_Internal_61().evaluate(form));
        System.out.println("62 client option visible = " + new I4jScript_Internal_62().evaluate(form));
        System.out.println("63 service option visible = " + new I4jScript_Internal_63().evaluate(form));
        new I4jScript_Internal_64().evaluate(new Object[] {uninstallerContext, null});
        System.out.println("64 uninstaller appdataPath = " + uninstallerContext.getVariable("appdataPath"));

        boolean installed = new InstallingDotNet().install(context);
        ProgressInterface progress = context.getProgressInterface();
        System.out.println("InstallingDotNet = " + installed + ", indeterminate = " + progress.isIndeterminateProgress()
                + ", detail = " + progress.getDetailMessage());
    }
}
