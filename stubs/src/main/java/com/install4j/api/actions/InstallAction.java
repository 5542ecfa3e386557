/* Stand-in for the install4j installer host (not served by any registry): only the members the installer scripts call. */
package com.install4j.api.actions;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

public interface InstallAction {
    boolean install(InstallerContext context) throws UserCanceledException;
}
