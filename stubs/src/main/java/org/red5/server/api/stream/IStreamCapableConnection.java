/* Stand-in for the Red5 media server host (its old API is served by no registry): only the members the whiteboard application calls. */
package org.red5.server.api.stream;

import org.red5.server.api.IConnection;
import org.red5.server.api.stream.support.SimpleBandwidthConfigure;

public interface IStreamCapableConnection extends IConnection {
    void setBandwidthConfigure(SimpleBandwidthConfigure config);
}
