/*
 * Install action that only updates the progress display, switching to indeterminate progress,
 * clearing the status message and showing a detail message, then reporting success.
 */
package bruce.install4j;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UserCanceledException;

public class InstallingDotNet extends AbstractInstallAction {
    @Override
    public boolean install(InstallerContext context) throws UserCanceledException {
        final ProgressInterface progress = context.getProgressInterface();

        // Indeterminate mode shows activity without a percentage.
        progress.setIndeterminateProgress(true);
        progress.setStatusMessage("");
        progress.setDetailMessage("Installing .Net Framework 3.0...");

        // Returns true unconditionally, so this action always reports success.
        return true;
    }
}
