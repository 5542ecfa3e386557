/*
 * Encodes an HttpResponse into one buffer for the MINA output: the status line, headers and body,
 * or only the body for a FlaggedHttpResponse with a non-zero flag.
 */
package unnamed;

import java.nio.charset.CharsetEncoder;

import org.apache.asyncweb.common.HttpCodec;
import org.apache.asyncweb.common.HttpResponse;
import org.apache.mina.common.IoBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

import com.alsara.core.http.FlaggedHttpResponse;

public final class HttpResponseEncoder implements ProtocolEncoder {

    /**
     * One encoder per instance; each encode resets it first, so state from the previous response
     * does not carry over.
     */
    private final CharsetEncoder encoder = HttpCodec.charset.newEncoder();

    public final void encode(IoSession session, Object message,
	    ProtocolEncoderOutput out) throws Exception {
	encoder.reset();
	HttpResponse response = (HttpResponse) message;
	IoBuffer buff = IoBuffer.allocate(512);
	// The buffer starts at 512 bytes and grows as headers and body are appended.
	buff.setAutoExpand(true);

	if ((response instanceof FlaggedHttpResponse)) {
	    if (((FlaggedHttpResponse) response).getFlag() != 0) {
		// write only body
		HttpCodec.writeBody(response, buff);
		// The flip sets the limit to the bytes written and the position to zero before the buffer
		// is handed on.
		buff.flip();
		out.write(buff);
		return;
	    }
	}

	buff.putString(response.getProtocolVersion().toString(), encoder);
	// Byte 32 is the ASCII space between status-line fields.
	buff.put((byte) 32);
	HttpCodec.writeString(buff, String.valueOf(response.getStatus().getCode()));
	buff.put((byte) 32);
	HttpCodec.writeString(buff, response.getStatusReasonPhrase());
	HttpCodec.writeCrlf(buff);
	HttpCodec.writeHeaders(response, buff, encoder);
	HttpCodec.writeBody(response, buff);
	buff.flip();
	out.write(buff);

    }

    public final void dispose(IoSession session) {

    }
}
