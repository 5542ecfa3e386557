package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Sends responses and builds a response from raw bytes in the given character encoding.
 */
public interface HttpSession {
    /**
     * Send a message.
     * 
     * @param message
     *            the message to send
     */
    public abstract void send(ReplyStatus message);

    /**
     * Decode a message.
     * 
     * @param encoded
     *            the encoded byte array
     * @param encoding
     *            the character encoding
     * @param mime
     *            the mime type
     * @param response
     *            the response
     * @return the decoded message
     * @throws UnsupportedEncodingException
     *             whenever the character encoding is not supported.
     */
    public abstract ReplyStatus decode(byte[] encoded, String encoding,
            String mime, ReplyStatus response)
            throws UnsupportedEncodingException;
}
