/* Stand-in for the install4j installer host (not served by any registry): only the members the installer scripts call. */
package com.install4j.api.windows;

public enum SpecialFolder {
    LOCAL_APPDATA
}
