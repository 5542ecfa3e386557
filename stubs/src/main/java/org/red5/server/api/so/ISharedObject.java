/* Stand-in for the Red5 media server host (its old API is served by no registry): only the members the whiteboard application calls. */
package org.red5.server.api.so;

public interface ISharedObject {
    void beginUpdate();

    void endUpdate();

    Object getAttribute(String name);

    boolean setAttribute(String name, Object value);
}
