/*
 * Lets page JavaScript call static methods of classes in the port package and get answers back.
 * call moves the work to the UI thread. invoke parses the JSON array, findMethod picks an
 * @Exported static method by module, name and argument count, and convert turns each JSON value
 * into the parameter type. The return value, whether a Result or a plain value, becomes a callback
 * script through answer, which uses toJson and script and runs the script on the bridge's
 * OWebView.
 */
package mobi.oneway.sdk.common.bridge;

import android.webkit.JavascriptInterface;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import mobi.oneway.sdk.common.result.Result;
import mobi.oneway.sdk.common.util.Log;
import mobi.oneway.sdk.common.util.ThreadUtil;
import mobi.oneway.sdk.common.webview.OWebView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Web 应用与 SDK 之间的桥。页面调用 {@code onewayBridge.call('[module, method, [params], callbackId]')}，
 * SDK 以 {@code window.onewayCallback(callbackId, "OK"|"ERROR", [values])} 应答，
 * 以 {@code window.onewayEvent(module, event, [params])} 发送事件。
 */
public class JsBridge {
    /**
     * Name under which page JavaScript reaches this bridge.
     */
    public static final String NAME = "onewayBridge";
    /**
     * A module name is resolved inside this package, so module "Foo" maps to class
     * mobi.oneway.sdk.port.Foo.
     */
    private static final String PORT_PACKAGE = "mobi.oneway.sdk.port.";

    private final OWebView webView;

    public JsBridge(OWebView webView) {
        this.webView = webView;
    }

    /**
     * JavaScript interface methods run on a WebView background thread, so posting to the UI thread
     * keeps the reflective call and its answering script on the main thread.
     */
    @JavascriptInterface
    public void call(final String invocation) {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invoke(invocation);
            }
        });
    }

    private void invoke(String invocation) {
        // Declared outside the try so that error answers still reach the page callback; it stays
        // null if parsing fails before slot 3 is read.
        Object callbackId = null;
        try {
            JSONArray call = new JSONArray(invocation);
            callbackId = call.opt(3);
            // A missing or non-array params slot counts as no arguments, so findMethod then looks
            // for a method with no parameters.
            JSONArray params = call.optJSONArray(2) != null ? call.optJSONArray(2) : new JSONArray();
            Method method = findMethod(call.getString(0), call.getString(1), params.length());
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = convert(types[i], params.opt(i), i);
            }
            // A null receiver only works because findMethod accepts only static methods.
            Object value = method.invoke(null, args);
            // A Result answers OK with its values, or ERROR with its error first; a void method
            // answers OK with no values; any other return becomes one value, so returning 5 yields
            // window.onewayCallback(id,"OK",[5]);.
            if (value instanceof Result) {
                Result result = (Result) value;
                answer(callbackId, result.isSuccess() ? null : result.getError(), result.getValues());
            } else if (method.getReturnType() == void.class) {
                answer(callbackId, null);
            } else {
                answer(callbackId, null, value);
            }
        } catch (InvocationTargetException e) {
            // Exceptions thrown by the target method arrive wrapped, and the page receives the
            // cause's toString.
            Log.error("Bridge call failed: " + invocation, e.getCause());
            answer(callbackId, String.valueOf(e.getCause()));
        } catch (Exception e) {
            // Parse, lookup and argument errors answer ERROR with the exception message, which is
            // the text "null" when the exception has no message.
            Log.error("Bridge call refused: " + invocation + ": " + e);
            answer(callbackId, String.valueOf(e.getMessage()));
        }
    }

    private static Method findMethod(String module, String name, int paramCount) throws NoSuchMethodException {
        Class<?> port;
        try {
            port = Class.forName(PORT_PACKAGE + module);
        } catch (ClassNotFoundException e) {
            // Rethrown as NoSuchMethodException so that unknown modules and unknown methods take
            // the same error path.
            throw new NoSuchMethodException("Unknown module: " + module);
        }
        for (Method method : port.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == paramCount
                    && Modifier.isStatic(method.getModifiers()) && method.isAnnotationPresent(Exported.class)) {
                return method;
            }
        }
        throw new NoSuchMethodException("Unknown method: " + module + "." + name + " with " + paramCount + " params");
    }

    /**
     * JSON null becomes null for object types but is refused for primitives; numbers are narrowed
     * to int, long or double, so 3.7 for an int parameter becomes 3; any other value must already
     * be an instance of the type, and a primitive boolean accepts a Boolean.
     */
    private static Object convert(Class<?> type, Object value, int index) {
        if (value == null || value == JSONObject.NULL) {
            if (!type.isPrimitive()) {
                return null;
            }
        } else if (value instanceof Number && (type == Integer.class || type == int.class)) {
            return ((Number) value).intValue();
        } else if (value instanceof Number && (type == Long.class || type == long.class)) {
            return ((Number) value).longValue();
        } else if (value instanceof Number && (type == Double.class || type == double.class)) {
            return ((Number) value).doubleValue();
        } else if (type.isInstance(value) || (type == boolean.class && value instanceof Boolean)) {
            return value;
        }
        // Reached by null for a primitive, or by any value that fits no rule, such as a string for
        // an int.
        throw new IllegalArgumentException("Bad argument " + index + ": " + value + " is no " + type.getSimpleName());
    }

    /**
     * 应答页面的调用；error (错误或原因) 为 null 时为成功
     */
    private void answer(Object callbackId, Object error, Object... values) {
        // values is always an array, so toJson returns a JSONArray here.
        JSONArray answerValues = (JSONArray) toJson(values);
        // On error the error value goes first, ahead of the other values, so failure(TIMEOUT, 2)
        // answers ERROR with ["TIMEOUT",2].
        if (error != null) {
            JSONArray withError = new JSONArray().put(toJson(error));
            for (int i = 0; i < answerValues.length(); i++) {
                withError.put(answerValues.opt(i));
            }
            answerValues = withError;
        }
        webView.runJavascript(script("window.onewayCallback", callbackId, error == null ? "OK" : "ERROR", answerValues));
    }

    /**
     * 生成调用页面函数的脚本，参数转为 JSON
     */
    public static String script(String function, Object... args) {
        // Serializes all arguments as one JSON array and strips its brackets to form the argument
        // list, so script("f", 1, "a") gives f(1,"a");.
        String json = toJson(args).toString();
        return function + "(" + json.substring(1, json.length() - 1) + ");";
    }

    /**
     * Null becomes JSON null and an enum becomes its name; arrays, including primitive arrays, are
     * converted element by element; JSON-native values pass through unchanged, and anything else
     * falls back to toString.
     */
    private static Object toJson(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJson(Array.get(value, i)));
            }
            return array;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        return value.toString();
    }
}
