/* Stand-in for Apache AsyncWeb's HTTP codec on MINA 2.0.0-M1 (not served by any registry): only the members the server calls. */
package org.apache.asyncweb.common;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.mina.common.IoBuffer;

/**
 * An HTTP request as {@link HttpRequestDecoder} parsed it: request line, headers, the parameters
 * of the query and of a form body, and the body.
 */
public class HttpRequest {
    private String method = "GET";
    private URI requestUri;
    private String protocolVersion = "HTTP/1.1";
    private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();
    private IoBuffer content = IoBuffer.allocate(0);

    public String getMethod() {
        return method;
    }

    void setMethod(String method) {
        this.method = method;
    }

    /** @return the request target; its path is decoded */
    public URI getRequestUri() {
        return requestUri;
    }

    void setRequestUri(URI requestUri) {
        this.requestUri = requestUri;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /** @return the header's value, the name compared without case, or null */
    public String getHeader(String name) {
        return headers.get(name);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /** @return the first value of the query or form parameter, or null */
    public String getParameter(String name) {
        return parameters.get(name);
    }

    void addParameter(String name, String value) {
        if (!parameters.containsKey(name)) {
            parameters.put(name, value);
        }
    }

    /** @return the body from its start (a new view on each call, so every reader sees all of it) */
    public IoBuffer getContent() {
        return content.duplicate();
    }

    void setContent(IoBuffer content) {
        this.content = content;
    }
}
