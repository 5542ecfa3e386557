package unnamed;

import org.apache.mina.common.IoBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Send message encoder. This class will transform all messages from <code>Message</code> to
 * <code>IoBuffer</code>. The gzip will be considered there.
 * 
 */
public final class MessageEncoder extends ProtocolEncoderAdapter {

	/**
	 * @see org.apache.mina.filter.codec.ProtocolEncoder#encode(org.apache.mina.common.IoSession,
	 * java.lang.Object, org.apache.mina.filter.codec.ProtocolEncoderOutput)
	 */
	public final void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		Message msg = (Message) message;
		IoBuffer retBuf = null;

		if (session.getAttribute("z") != null) {
			retBuf = msg.getDeflatedBuffer();
		} else {
			retBuf = msg.getInflatedBuffer();
		}

		if (retBuf != null) {
			out.write(retBuf);
		} else {
			throw new Exception("duplicate buffer is null");
		}
	}
}
