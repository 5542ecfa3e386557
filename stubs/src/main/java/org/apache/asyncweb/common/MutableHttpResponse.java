/* Stand-in for Apache AsyncWeb's HTTP codec on MINA 2.0.0-M1 (not served by any registry): only the members the server calls. */
package org.apache.asyncweb.common;

import org.apache.mina.common.IoBuffer;

/**
 * An HTTP response that handlers fill in.
 */
public interface MutableHttpResponse extends HttpResponse {
    /** Sets the header, replacing one of the same name (compared without case). */
    void setHeader(String name, String value);

    void clearHeaders();

    void setStatus(HttpResponseStatus status);

    void setContent(IoBuffer content);
}
