/* Stand-in for the Red5 media server host (its old API is served by no registry): a shared object's attributes as the host keeps them; an update between beginUpdate and endUpdate would go to the clients at once (there are none here). */
package org.red5.server;

import java.util.Map;
import java.util.TreeMap;

import org.red5.server.api.so.ISharedObject;

public class SharedObject implements ISharedObject {
    private final Map<String, Object> attributes = new TreeMap<String, Object>();

    public void beginUpdate() {
    }

    public void endUpdate() {
    }

    public synchronized Object getAttribute(String name) {
        return attributes.get(name);
    }

    public synchronized boolean setAttribute(String name, Object value) {
        attributes.put(name, value);
        return true;
    }

    @Override
    public synchronized String toString() {
        return attributes.toString();
    }
}
