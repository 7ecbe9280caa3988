/*
 * Holds the outcome of a request; HttpRequest fills it on its task through package-private chained
 * setters, and callbacks read it through public getters.
 */
package mobi.oneway.sdk.common.http;

import java.util.List;
import java.util.Map;

/**
 * HTTP 响应：状态码、响应头和响应体
 */
public class HttpResponse {
    /**
     * Stays 0 when the request failed before any response arrived.
     */
    private int statusCode;
    /**
     * Headers and body stay null when no response arrived; the body also stays null for HEAD or
     * no-body requests.
     */
    private Map<String, List<String>> headers;
    private String body;
    private boolean cancelled;

    HttpResponse setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    HttpResponse setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
        return this;
    }

    HttpResponse setBody(String body) {
        this.body = body;
        return this;
    }

    HttpResponse setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        return this;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
