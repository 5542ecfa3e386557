/* Stand-in for the install4j installer host (not served by any registry): only the members the installer scripts call. */
package com.install4j.runtime.installer.helper;

/** The base of the scripts install4j compiles; the host calls evaluate with the script's parameters. */
public abstract class Script {
    protected abstract Object evaluate(Object[] params) throws Exception;
}
