package mobi.oneway.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import mobi.oneway.sdk.base.AdMonitor;
import mobi.oneway.sdk.core.AdListeners;
import mobi.oneway.sdk.port.Player;
import mobi.oneway.sdk.views.VideoPlayerView;

import org.json.JSONArray;
import org.junit.Test;

/**
 * The README's example, started alone. It plays the host app (SdkTestCase starts the SDK in a
 * Robolectric activity; here the host registers its AdMonitor) and the ad company's web app (it calls
 * the bridge exactly as the page's JavaScript would), and prints what each side receives.
 */
public class Example extends SdkTestCase {
    @Test
    public void run() throws Exception {
        AdListeners.setListener(1, (AdMonitor) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AdMonitor.class}, (proxy, method, args) -> {
                    System.out.println("host AdMonitor." + method.getName() + " " + Arrays.toString(args));
                    return null;
                }));
        Player.setVideoPlayerView(new VideoPlayerView(activity)); // the host's ad screen hands its video view in

        page("Kit", "loadComplete");
        page("Kit", "initComplete");
        page("AdPlacement", "setDefaultPlacement", 1, "placement-1");
        page("Monitor", "sendReadyEvent", "placement-1");
        page("Monitor", "sendShowEvent", "placement-1", "ad-1");
        String secret = page("Kit", "ea", "hello", "publish-1", "token-1").getJSONArray(1).getString(0);
        page("Kit", "da", secret, "publish-1", "token-1");

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/config", exchange -> {
            byte[] body = "{\"ads\":1}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        page("Http", "get", "req-1", "http://127.0.0.1:" + server.getAddress().getPort() + "/config", null, 5000, 5000);
        System.out.println("web app event HTTP COMPLETE " + event("HTTP", "COMPLETE"));
        server.stop(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray page(String module, String method, Object... params) throws Exception {
        JSONArray answer = call(module, method, params);
        System.out.println("web app " + module + "." + method + " " + Arrays.toString(params) + " -> " + answer);
        return answer;
    }
}
