/*
 * Chooses the HTTP encoder by the session's side. Sessions owned by an IoAcceptor get
 * HttpResponseEncoder, and any other session gets asyncweb's HttpRequestEncoder.
 */
package unnamed;

import org.apache.asyncweb.common.HttpCodecFactory;
import org.apache.asyncweb.common.HttpRequestEncoder;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;

public final class HttpEncoderFactory extends HttpCodecFactory {
	
	public final ProtocolEncoder getEncoder(IoSession session) {
        if (session.getService() instanceof IoAcceptor) {
            return new HttpResponseEncoder();
        } else {
            return new HttpRequestEncoder();
        }
    }

}
