/* Stand-in for the install4j installer host (not served by any registry): only the members the installer scripts call. */
package com.install4j.runtime.util;

public class PrimitiveWrapper {
    public static Object wrap(boolean value) {
        return Boolean.valueOf(value);
    }
}
