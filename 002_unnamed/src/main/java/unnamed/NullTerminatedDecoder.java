/*
 * Splits a byte stream into zero-terminated frames and decodes each into a Message through the
 * Services cache. Bytes of an unfinished frame are kept across calls in a PacketBuffer stored as a
 * session attribute. It is created on the first decode and removed on dispose.
 */
package unnamed;

import org.apache.mina.common.IoBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class NullTerminatedDecoder implements ProtocolDecoder {

	/**
	 * The session attribute key under which the per-session decoding buffer is stored.
	 */
	private static final String contextKey = NullTerminatedDecoder.class.getName() + ".context";

	public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {
		PacketBuffer s = null;

		if ((s = (PacketBuffer) session.getAttribute(contextKey)) == null) {
			s = new PacketBuffer(this);
			session.setAttribute(contextKey, s);
		}

		// wNLen starts from the stored length and is reset by every nonzero byte and after every
		// frame. At a terminator it is cut from the assembled frame's limit.
		int wNLen = s.getLength();
		int wPos = in.position();
		int wLim = in.limit();

		while (in.hasRemaining()) {
			boolean wEOF = false;
			byte wBt = in.get();
			// a zero byte terminates a message
			switch (wBt) {
			case 0: {
				wEOF = true;
				break;
			}
			default:
				wNLen = 0;
			}

			if (wEOF) {
				int wNxtPos = in.position();

				// append the bytes before the terminator to the buffer
				in.limit(wNxtPos - 1);
				in.position(wPos);
				s.append(in);

				in.limit(wLim);
				in.position(wNxtPos);

				IoBuffer buffer = s.getBuffer();
				buffer.flip();
				buffer.limit(buffer.limit() - wNLen);

				try {
					Message wMessage = null;
					int wLen = buffer.limit();
					// Frames of zero or one byte are dropped, so "A\0" yields no message.
					if (wLen > 1) {
						byte[] data = new byte[wLen];
						buffer.get(data);
						wMessage = Services.getInstance().getCache().decode(data);
					}

					if (wMessage != null) {
						out.write(wMessage);
					}
				} finally {
					// Clearing in finally keeps a failed decode from leaving bytes in front of the
					// next frame.
					buffer.clear();
				}

				wPos = wNxtPos;
				wNLen = 0;
			}
		}
		// Bytes after the last terminator are kept for the next call.
		in.position(wPos);
		s.append(in);
		s.setLength(wNLen);
	}

	public void finishDecode(IoSession session, ProtocolDecoderOutput out) {
	}

	public void dispose(IoSession session) {
		PacketBuffer s = null;

		if ((s = (PacketBuffer) session.getAttribute(contextKey)) != null) {
			session.removeAttribute(contextKey);
		}
	}
}
