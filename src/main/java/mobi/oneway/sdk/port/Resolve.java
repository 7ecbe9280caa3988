/*
 * Resolves a host name to an IP address in the background and reports the outcome as a RESOLVE
 * event tagged with the caller's id. The synchronous Result only says whether the lookup was
 * started. ResolveTask starts a separate lookup thread and waits up to 20 seconds on a
 * ConditionVariable. An AtomicBoolean lets the lookup result or the timeout, whichever comes
 * first, be reported.
 */
package mobi.oneway.sdk.port;

import android.os.ConditionVariable;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

import mobi.oneway.sdk.core.SdkContext;
import mobi.oneway.sdk.common.bridge.Exported;
import mobi.oneway.sdk.common.bridge.Module;
import mobi.oneway.sdk.common.bridge.ResolveError;
import mobi.oneway.sdk.common.bridge.Status;
import mobi.oneway.sdk.common.result.Result;
import mobi.oneway.sdk.common.util.Log;
import mobi.oneway.sdk.common.util.ThreadUtil;

public class Resolve {
    /**
     * For a rejected host the FAILED event is sent synchronously inside the private resolve, and
     * an INVALID_HOST failure is returned as well, so the caller sees the failure twice.
     */
    @Exported
    public static Result resolve(final String id, final String host) {
        boolean resolveResult = resolve(host, new IResolveHostListener() {

            @Override
            public void onResolve(final String resolveHost, final String ipAddress) {
                SdkContext.sendEvent(Module.RESOLVE, Status.COMPLETE,
                        id, resolveHost, ipAddress);
            }

            @Override
            public void onFailed(final String resolveHost, final ResolveError error, final String errorMessage) {
                SdkContext.sendEvent(Module.RESOLVE, Status.FAILED, id,
                        resolveHost, error.name(), errorMessage);
            }
        });
        if (resolveResult) {
            return Result.success(id);
        }
        return Result.failure(ResolveError.INVALID_HOST, id);
    }

    /**
     * Hosts shorter than three characters are rejected along with null; "ab" fails here with the
     * same "Host is NULL" message.
     */
    private static boolean resolve(String host, IResolveHostListener listener) {
        if (host == null || host.length() < 3) {
            listener.onFailed(host, ResolveError.INVALID_HOST, "Host is NULL");
            return false;
        }

        ThreadUtil.execute(new ResolveTask(host, listener));
        return true;
    }

    private static class ResolveTask extends Thread {
        private String host;
        private IResolveHostListener listener;

        ResolveTask(String host, IResolveHostListener listener) {
            this.host = host;
            this.listener = listener;
        }

        @Override
        public void run() {
            // cv is opened once the lookup thread finishes, ending the wait below. reported is set
            // by whichever path reports first, so the listener normally gets one outcome.
            final ConditionVariable cv = new ConditionVariable();
            final AtomicBoolean reported = new AtomicBoolean();
            Thread resolveThread = null;

            try {
                resolveThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String ipAddress = InetAddress.getByName(host).getHostAddress();
                            if (reported.compareAndSet(false, true)) listener.onResolve(host, ipAddress);
                        } catch (UnknownHostException exe) {
                            Log.error("Unknown host", exe);
                            if (reported.compareAndSet(false, true)) listener.onFailed(host, ResolveError.UNKNOWN_HOST, exe.getMessage());
                        }
                        // Opened after reporting so that the timeout check sees the flag already
                        // set and stays silent.
                        cv.open();
                    }
                });
                resolveThread.start();
            } catch (Exception e) {
                Log.error("resolving host Exception", e);
                // A failure to create or start the lookup thread is reported directly here,
                // without going through the reported flag.
                listener.onFailed(host, ResolveError.UNEXPECTED_EXCEPTION, e.getMessage());
            }

            // Give up on the lookup after 20 seconds
            if (!cv.block(20000) && resolveThread != null && reported.compareAndSet(false, true)) {
                // The flag is already set at this point, so a lookup result that arrives late is
                // discarded instead of producing a second event.
                resolveThread.interrupt();
                listener.onFailed(host, ResolveError.TIMEOUT, "Timeout");
            }
        }
    }

    /**
     * Receives one resolution outcome per lookup; the host passed in is echoed back so the
     * receiver can match results.
     */
    public interface IResolveHostListener {
        void onResolve(final String host, final String ipAddress);

        void onFailed(final String host, final ResolveError error, final String errorMessage);
    }

}
