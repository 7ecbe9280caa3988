/*
 * Bridges HTTP GET, POST and HEAD requests for the SDK: each method converts a JSON array of
 * [name, value] pairs into a header map, starts an asynchronous HttpRequest and immediately
 * returns a Result carrying the caller's request id. The outcome arrives later through
 * SdkContext.dispatch on Module.HTTP, as COMPLETE with body, status code and response headers
 * flattened back into [name, value] pairs, or as FAILED with the id and url. Nothing is sent when
 * SdkContext has no instance.
 */
package mobi.oneway.sdk.port;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.oneway.sdk.core.SdkContext;
import mobi.oneway.sdk.common.bridge.Exported;
import mobi.oneway.sdk.common.bridge.HttpError;
import mobi.oneway.sdk.common.bridge.Module;
import mobi.oneway.sdk.common.bridge.Status;
import mobi.oneway.sdk.common.http.HttpRequest;
import mobi.oneway.sdk.common.http.HttpResponse;
import mobi.oneway.sdk.common.result.Result;
import mobi.oneway.sdk.common.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 网络模块
 */
public class Http {
    /**
     * When non-empty, POST requests whose url contains "getCampaign" get "&campaignId=" plus this
     * value appended.
     */
    public static String testCampaignId = null;

    /**
     * 发起 Http Get 请求
     *
     * @param id             请求ID
     * @param url            请求地址
     * @param headers        请求Header
     * @param connectTimeout 超时时间
     * @param readTimeout    读取超时时间
     * @return 请求的结果
     */
    @Exported
    public static Result get(final String id, final String url, JSONArray headers, Integer connectTimeout, Integer readTimeout) {
        final SdkContext sdkContext = SdkContext.getInstance();
        // Without an SDK context there is nowhere to dispatch results, so the call returns an
        // empty Result and no request is made.
        if (sdkContext == null) {
            return Result.of();
        }

        // An empty header array is turned into null so getHeadersMap returns null instead of an
        // empty map; post and head pass empty arrays through unchanged.
        if (headers != null && headers.length() == 0) {
            headers = null;
        }
        Map<String, String> headersMap;
        try {
            headersMap = getHeadersMap(headers);
        } catch (Exception e) {
            Log.error("handling request headers In Http Error", e);
            // A malformed header entry stops the request before it is built; the error result
            // carries the id and the exception message.
            return Result.of(HttpError.MAPPING_HEADERS_FAILED, id, e.getMessage());
        }

        new HttpRequest(url).setTimeout(connectTimeout, readTimeout).setHeaders(headersMap).setCallback(new HttpRequest.Callback() {
            @Override
            public void onSuccess(HttpResponse response) {
                try {
                    JSONArray responseHeadersMap = getResponseHeadersMap(response.getHeaders());
                    // The request id and url are echoed in every dispatch so the receiver can
                    // match the event to its call.
                    sdkContext.dispatch(Module.HTTP, Status.COMPLETE, id, url, response.getBody(), response.getStatusCode(), responseHeadersMap);
                } catch (Exception e) {
                    // A header conversion failure becomes a FAILED event with a fixed message
                    // instead of propagating out of the callback.
                    e.printStackTrace();
                    sdkContext.dispatch(Module.HTTP, Status.FAILED, id, url, "Error parsing response headers");
                }
            }

            @Override
            public void onError(Throwable e, HttpResponse response) {
                sdkContext.dispatch(Module.HTTP, Status.FAILED, id, url, e);
            }
        });
        // Returning the id only signals that the request was started; success or failure is
        // reported through dispatch.
        return Result.of(id);
    }

    /**
     * 发起 Http Post 请求
     *
     * @param id             请求ID
     * @param url            请求地址
     * @param requestBody    请求Body
     * @param headers        请求Header
     * @param connectTimeout 超时时间
     * @param readTimeout    读取超时时间
     * @return 请求的结果
     */
    @Exported
    public static Result post(final String id, String url, final String requestBody, JSONArray headers, Integer connectTimeout, Integer readTimeout) {
        final SdkContext sdkContext = SdkContext.getInstance();
        if (sdkContext == null) {
            return Result.of();
        }
        if (url.contains("getCampaign") && !TextUtils.isEmpty(testCampaignId)) {
            // Example: a url ending in "getCampaign?x=1" with testCampaignId "c7" ends in
            // "getCampaign?x=1&campaignId=c7".
            url += "&campaignId=" + testCampaignId;
        }
        Map<String, String> headersMap;
        try {
            headersMap = getHeadersMap(headers);
        } catch (Exception e) {
            Log.error("handling request headers In Http Error:" + e.getMessage(), e);
            return Result.of(HttpError.MAPPING_HEADERS_FAILED, id, e.getMessage());
        }
        // url is reassigned above, so a final copy is captured for the anonymous callback.
        final String finalUrl = url;
        new HttpRequest(url).setMethod("POST").setBody(requestBody).setTimeout(connectTimeout, readTimeout).setHeaders(headersMap).setCallback(new HttpRequest.Callback() {
            @Override
            public void onSuccess(HttpResponse response) {
                JSONArray responseHeadersMap;
                try {
                    responseHeadersMap = getResponseHeadersMap(response.getHeaders());
                } catch (Exception e) {
                    Log.error("handling response headers In Http Error", e);
                    sdkContext.dispatch(Module.HTTP, Status.FAILED, id, finalUrl, "Error parsing response headers");
                    return;
                }
                sdkContext.dispatch(Module.HTTP, Status.COMPLETE, id, finalUrl, response.getBody(), response.getStatusCode(), responseHeadersMap);
            }

            @Override
            public void onError(Throwable e, HttpResponse response) {
                // A cancelled request ends silently, with no FAILED event.
                if (response.isCancelled()) {
                    return;
                }
                sdkContext.dispatch(Module.HTTP, Status.FAILED, id, finalUrl, e);
            }
        });
        return Result.of(id);
    }

    /**
     * 发起 Http Head 请求
     *
     * @param id             请求ID
     * @param url            请求地址
     * @param headers        请求Header
     * @param connectTimeout 超时时间
     * @param readTimeout    读取超时时间
     * @return 请求的结果
     */
    @Exported
    public static Result head(final String id, final String url, JSONArray headers, Integer connectTimeout, Integer readTimeout) {
        final SdkContext sdkContext = SdkContext.getInstance();
        if (sdkContext == null) {
            return Result.of();
        }

        Map<String, String> headersMap;
        try {
            headersMap = getHeadersMap(headers);
        } catch (Exception e) {
            Log.error("handling request headers In Http Error", e);
            // Unlike get and post, the HEAD error result carries only the id, without the
            // exception message.
            return Result.of(HttpError.MAPPING_HEADERS_FAILED, id);
        }
        // The request is flagged as a HEAD request with no body.
        new HttpRequest(url).setHeadRequest(true).setNoBody(true).setTimeout(connectTimeout, readTimeout).setHeaders(headersMap).setCallback(new HttpRequest.Callback() {
            @Override
            public void onSuccess(HttpResponse response) {
                JSONArray responseHeadersMap;
                try {
                    responseHeadersMap = getResponseHeadersMap(response.getHeaders());
                } catch (Exception e) {
                    Log.error("handling response headers In Http Error", e);
                    sdkContext.dispatch(Module.HTTP, Status.FAILED, id, url, "Error parsing response headers");
                    return;
                }
                sdkContext.dispatch(Module.HTTP, Status.COMPLETE, id, url, response.getBody(), response.getStatusCode(), responseHeadersMap);
            }

            @Override
            public void onError(Throwable e, HttpResponse response) {
                sdkContext.dispatch(Module.HTTP, Status.FAILED, id, url, e);
            }
        }, 100);
        return Result.of(id);
    }

    /**
     * Flattens each header name and each of its values into its own two-element array, so
     * {"Set-Cookie": ["a", "b"]} becomes [["Set-Cookie","a"],["Set-Cookie","b"]]; null or empty
     * input gives an empty array.
     */
    public static JSONArray getResponseHeadersMap(Map<String, List<String>> responseHeaders) {
        JSONArray headersMap = new JSONArray();
        if (responseHeaders != null && responseHeaders.size() != 0) {
            for (String key : responseHeaders.keySet()) {
                List<String> val = responseHeaders.get(key);
                for (String v : val) {
                    JSONArray header = new JSONArray();
                    header.put(key);
                    header.put(v);
                    headersMap.put(header);
                }
            }
        }
        return headersMap;
    }

    /**
     * Reads entries as [name, value] arrays; a null input yields null, and repeated names are
     * joined with "; ", so [["A","1"],["A","2"]] gives {A="1; 2"}. An entry that is not an array
     * or lacks two items throws JSONException, which callers turn into MAPPING_HEADERS_FAILED.
     */
    private static Map<String, String> getHeadersMap(JSONArray jaHeaders) throws JSONException {
        if (jaHeaders == null) {
            return null;
        }
        Map<String, String> headersMap = new HashMap<>();
        int headerCount = jaHeaders.length();
        for (int i = 0; i < headerCount; i++) {
            JSONArray header = jaHeaders.getJSONArray(i);
            String headerKey = header.getString(0);
            String headerValue = header.getString(1);
            if (headersMap.containsKey(headerKey)) {
                headersMap.put(headerKey, headersMap.get(headerKey) + "; " + headerValue);
            } else {
                headersMap.put(headerKey, headerValue);
            }
        }
        return headersMap;
    }
}
