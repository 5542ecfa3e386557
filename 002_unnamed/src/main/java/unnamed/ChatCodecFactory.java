/*
 * Hands MINA the same MessageEncoder and NullTerminatedDecoder instances for every session,
 * ignoring the session argument, so all connections share those two objects.
 */
package unnamed;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public final class ChatCodecFactory implements ProtocolCodecFactory {
	private final MessageEncoder encoder = new MessageEncoder();

	private final NullTerminatedDecoder decoder = new NullTerminatedDecoder();

	public final ProtocolEncoder getEncoder(IoSession session) {
		return encoder;
	}

	public final ProtocolDecoder getDecoder(IoSession session) {
		return decoder;
	}
}
