/* Stand-in for Apache AsyncWeb's HTTP codec on MINA 2.0.0-M1 (not served by any registry): only the members the server calls. */
package org.apache.asyncweb.common;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.mina.common.IoBuffer;

/**
 * An HTTP/1.1 response, status 200 with no headers and no body until set.
 */
public class DefaultHttpResponse implements MutableHttpResponse {
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private HttpResponseStatus status = HttpResponseStatus.OK;
    private IoBuffer content;

    public String getProtocolVersion() {
        return "HTTP/1.1";
    }

    public HttpResponseStatus getStatus() {
        return status;
    }

    public void setStatus(HttpResponseStatus status) {
        this.status = status;
    }

    public String getStatusReasonPhrase() {
        return status.getDescription();
    }

    public String getHeader(String name) {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeader(String name, String value) {
        for (Iterator<String> i = headers.keySet().iterator(); i.hasNext();) {
            if (i.next().equalsIgnoreCase(name)) {
                i.remove();
            }
        }
        headers.put(name, value);
    }

    public void clearHeaders() {
        headers.clear();
    }

    public IoBuffer getContent() {
        return content;
    }

    public void setContent(IoBuffer content) {
        this.content = content;
    }
}
