/* Stand-in for Apache AsyncWeb's HTTP codec on MINA 2.0.0-M1 (not served by any registry): only the members the server calls. */
package org.apache.asyncweb.common;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.mina.common.IoBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Decodes HTTP requests: waits for the whole head and for Content-Length bytes of body, then
 * writes one {@link HttpRequest}. Query parameters and, for an
 * application/x-www-form-urlencoded body, form parameters are URL-decoded as UTF-8.
 */
public class HttpRequestDecoder extends CumulativeProtocolDecoder {

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        // empty lines before a request are skipped
        while (in.hasRemaining() && (in.get(in.position()) == 13 || in.get(in.position()) == 10)) {
            in.get();
        }
        int start = in.position();
        int headEnd = -1;
        for (int i = start; i < in.limit() && headEnd < 0; i++) {
            if (in.get(i) == 10) {
                if (i + 1 < in.limit() && in.get(i + 1) == 10) {
                    headEnd = i + 2;
                } else if (i + 2 < in.limit() && in.get(i + 1) == 13 && in.get(i + 2) == 10) {
                    headEnd = i + 3;
                }
            }
        }
        if (headEnd < 0) {
            return false;
        }
        byte[] headBytes = new byte[headEnd - start];
        in.get(headBytes);
        String[] lines = new String(headBytes, HttpCodec.charset).split("\r?\n");

        HttpRequest request = new HttpRequest();
        String[] requestLine = lines[0].trim().split(" +");
        if (requestLine.length < 2) {
            throw new ProtocolDecoderException("bad request line: " + lines[0]);
        }
        request.setMethod(requestLine[0]);
        if (requestLine.length > 2) {
            request.setProtocolVersion(requestLine[2]);
        }
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                request.setHeader(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }

        int length = 0;
        String contentLength = request.getHeader("Content-Length");
        if (contentLength != null) {
            try {
                length = Integer.parseInt(contentLength.trim());
            } catch (NumberFormatException e) {
                throw new ProtocolDecoderException("bad Content-Length: " + contentLength);
            }
        }
        if (in.remaining() < length) {
            // the body is not all here yet: keep the whole request for the next call
            in.position(start);
            return false;
        }
        byte[] body = new byte[length];
        in.get(body);
        request.setContent(IoBuffer.wrap(body));

        String target = requestLine[1];
        String path = target;
        String query = null;
        int mark = target.indexOf('?');
        if (mark >= 0) {
            path = target.substring(0, mark);
            query = target.substring(mark + 1);
        }
        // '+' is a plain character in a path
        path = decode(path.replace("+", "%2B"));
        request.setRequestUri(new URI(null, null, path, query, null));
        addParameters(request, query);

        String type = request.getHeader("Content-Type");
        if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            addParameters(request, new String(body, HttpCodec.charset));
        }
        out.write(request);
        return true;
    }

    private static void addParameters(HttpRequest request, String text) {
        if (text == null) {
            return;
        }
        String[] pairs = text.split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].length() == 0) {
                continue;
            }
            int eq = pairs[i].indexOf('=');
            if (eq < 0) {
                request.addParameter(decode(pairs[i]), "");
            } else {
                request.addParameter(decode(pairs[i].substring(0, eq)), decode(pairs[i].substring(eq + 1)));
            }
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // a stray '%' is kept as it is
            return text;
        }
    }
}
