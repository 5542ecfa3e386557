/* Stand-in for the Red5 media server host (its old API is served by no registry): only the members the whiteboard application calls. */
package org.red5.server.api;

import java.util.Map;

public interface IConnection {
    Map<String, Object> getConnectParams();

    IScope getScope();

    void close();
}
