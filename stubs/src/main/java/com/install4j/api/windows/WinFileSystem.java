/* Stand-in for the install4j installer host (not served by any registry): only the members the installer scripts call. */
package com.install4j.api.windows;

import java.io.File;

public class WinFileSystem {
    /** LOCAL_APPDATA is read from the environment Windows sets for it. */
    public static File getSpecialFolder(SpecialFolder folder, boolean allUsers) {
        String path = System.getenv(folder.name().replace("_", ""));
        return path == null ? null : new File(path);
    }
}
