/* Stand-in for the install4j installer host (not served by any registry): only the members the installer scripts call. */
package com.install4j.api.context;

import java.util.HashMap;
import java.util.Map;

public class Context {
    private final Map<String, Object> variables = new HashMap<>();
    private final Map<String, String> compilerVariables = new HashMap<>();
    private final ProgressInterface progressInterface = new ProgressInterface();

    public Object getVariable(String name) {
        return variables.get(name);
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public boolean getBooleanVariable(String name) {
        Object value = variables.get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public String getCompilerVariable(String name) {
        return compilerVariables.get(name);
    }

    /** Set by the installer compiler in install4j; here by whoever builds the context. */
    public void setCompilerVariable(String name, String value) {
        compilerVariables.put(name, value);
    }

    public ProgressInterface getProgressInterface() {
        return progressInterface;
    }
}
