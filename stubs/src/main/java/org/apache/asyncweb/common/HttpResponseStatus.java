/* Stand-in for Apache AsyncWeb's HTTP codec on MINA 2.0.0-M1 (not served by any registry): only the members the server calls. */
package org.apache.asyncweb.common;

/**
 * An HTTP status: its code and reason phrase.
 */
public final class HttpResponseStatus {
    public static final HttpResponseStatus OK = new HttpResponseStatus(200, "OK");
    public static final HttpResponseStatus FORBIDDEN = new HttpResponseStatus(403, "Forbidden");
    public static final HttpResponseStatus NOT_FOUND = new HttpResponseStatus(404, "Not Found");

    private final int code;
    private final String description;

    private HttpResponseStatus(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
