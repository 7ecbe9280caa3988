/*
 * Builds an HTTP request with chained setters and sends it over HttpURLConnection as a task given
 * to ThreadUtil.execute. setCallback starts the task: it sleeps for the delay, then send fills a
 * new HttpResponse with status, headers and body. The callback gets onSuccess, or onError with the
 * partly filled response if anything throws. Call the setters before setCallback, because the task
 * reads the fields when it runs.
 */
package mobi.oneway.sdk.common.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.oneway.sdk.common.util.Log;
import mobi.oneway.sdk.common.util.ThreadUtil;

/**
 * 在后台线程发送的 HTTP 请求
 */
public class HttpRequest {
    /**
     * Used for both the connect and the read timeout, in milliseconds, which is 30 seconds.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    /**
     * Invoked inside the task given to ThreadUtil.execute, on whatever thread runs that task.
     */
    public interface Callback {
        void onSuccess(HttpResponse response);

        void onError(Throwable e, HttpResponse response);
    }

    private final String url;
    /**
     * Stays GET unless setMethod or setHeadRequest changes it; a method HttpURLConnection rejects
     * surfaces as onError.
     */
    private String method = "GET";
    private String body;
    private Map<String, String> headers;
    private int connectTimeout = DEFAULT_TIMEOUT;
    private int readTimeout = DEFAULT_TIMEOUT;
    /**
     * When true the response body is never read, so getBody returns null.
     */
    private boolean noBody;

    public HttpRequest(String url) {
        this.url = url;
    }

    public HttpRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    /**
     * Passing false resets the method to GET, even if another method such as POST was set before.
     */
    public HttpRequest setHeadRequest(boolean headRequest) {
        return setMethod(headRequest ? "HEAD" : "GET");
    }

    public HttpRequest setNoBody(boolean noBody) {
        this.noBody = noBody;
        return this;
    }

    public HttpRequest setBody(String body) {
        this.body = body;
        return this;
    }

    public HttpRequest setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    /**
     * 设置连接和读取超时 (毫秒)，null 时使用默认值
     */
    public HttpRequest setTimeout(Integer connectTimeout, Integer readTimeout) {
        // For example, setTimeout(5000, null) gives a 5000 ms connect timeout and a 30000 ms read
        // timeout.
        this.connectTimeout = connectTimeout != null ? connectTimeout : DEFAULT_TIMEOUT;
        this.readTimeout = readTimeout != null ? readTimeout : DEFAULT_TIMEOUT;
        return this;
    }

    /**
     * Sends without any delay.
     */
    public void setCallback(Callback callback) {
        setCallback(callback, 0);
    }

    /**
     * 等待 delay 毫秒后在后台线程发送请求，结果交给 callback
     */
    public void setCallback(final Callback callback, final int delay) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = new HttpResponse();
                try {
                    // A delay of 0 returns at once; an interrupt during the sleep lands in the
                    // catch and is reported as a cancelled error.
                    Thread.sleep(delay);
                    send(response);
                } catch (Exception e) {
                    Log.error("Http " + method + " " + url + " failed", e);
                    // An interrupt during the sleep, or any InterruptedIOException (which includes
                    // socket timeouts), sets the cancelled flag; every other failure leaves it
                    // false.
                    response.setCancelled(e instanceof InterruptedException || e instanceof InterruptedIOException);
                    // The return keeps onSuccess from also firing after an error.
                    callback.onError(e, response);
                    return;
                }
                callback.onSuccess(response);
            }
        });
    }

    private void send(HttpResponse response) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // The try-with-resources closes the output stream, so the whole body is written before
            // getResponseCode reads the reply.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // Statuses of 400 and above do not throw here, so they reach onSuccess together with
            // their code.
            int statusCode = connection.getResponseCode();
            // Copied into a mutable map so that the null key, which holds the status line, can be
            // removed.
            Map<String, List<String>> responseHeaders = new HashMap<>(connection.getHeaderFields());
            responseHeaders.remove(null);
            response.setStatusCode(statusCode).setHeaders(responseHeaders);
            if (!noBody && !"HEAD".equals(method)) {
                // Error statuses such as 404 read the error stream, because getInputStream throws
                // for them; a null stream gives an empty body.
                InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                response.setBody(in == null ? "" : read(in));
            }
        } finally {
            // The connection is disconnected whether sending succeeds or fails.
            connection.disconnect();
        }
    }

    /**
     * Reads to the end of the stream in 8 KB chunks, decodes the bytes as UTF-8, and closes the
     * stream afterwards.
     */
    private static String read(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }
}
