/* Stand-in for the Red5 media server host (its old API is served by no registry): only the members the whiteboard application calls. */
package org.red5.server.adapter;

import org.red5.server.Scope;
import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.api.so.ISharedObject;

/** The base of a media application; the host calls its app* methods. Shared objects live in the host. */
public class ApplicationAdapter {
    public boolean appStart(IScope scope) {
        return true;
    }

    public boolean appConnect(IConnection conn, Object[] params) {
        return true;
    }

    public void appDisconnect(IConnection conn) {
    }

    public void measureBandwidth(IConnection conn) {
    }

    public ISharedObject getSharedObject(IScope scope, String name) {
        return ((Scope) scope).getSharedObject(name);
    }
}
