/*
 * An overlay that fills its parent and shows either a grey error message or a spinner, centred,
 * and turns a tap on the error into an ErrorClickListener callback. showError and showLoading swap
 * one child for the other and set the overlay visible when they add a child, while hide only sets
 * it GONE. The errorShown and loadingShown flags track which child is attached, and the state
 * field records the last request (ok, error or loading) so owners can ask what the overlay was
 * last told to show.
 */
package mobi.oneway.sdk.common.webview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LoadStateView extends RelativeLayout implements View.OnClickListener {

    public enum LoadState {ok, error, loading}

    private RelativeLayout container;

    /**
     * Starts as ok and goes back to ok in hide(). It changes even when a show call returns early,
     * so it reflects the latest request rather than what is on screen.
     */
    private LoadState state = LoadState.ok;

    /**
     * True while the error TextView is a child of this view. Android throws when a view that
     * already has a parent is added again, so both show methods check these flags first.
     */
    private boolean errorShown;
    private TextView errorText;
    private String defaultErrorMessage = "加载失败，请检查网络后点击重试!";

    private boolean loadingShown;
    private ProgressBar loadingBar;

    private ErrorClickListener clickListener;

    public LoadStateView(Context context) {
        super(context);
        // The whole overlay is clickable, and onClick decides whether a tap means anything.
        setOnClickListener(this);

        container = new RelativeLayout(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(container, params);
        // Stays hidden until a show method adds a child.
        setVisibility(GONE);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void showDefaultError() {
        showError(defaultErrorMessage);
    }

    public void showError(String message) {
        state = LoadState.error;
        // While the error is already attached the new message is ignored, so the first message
        // stays on screen.
        if (errorShown) {
            return;
        }

        if (loadingShown) {
            removeView(loadingBar);
            loadingShown = false;
        }

        TextView tvErrMsg = getTvErrMsg();
        tvErrMsg.setText(message);

        addView(tvErrMsg, createCenteredParams());
        errorShown = true;
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
    }

    public void showLoading() {
        state = LoadState.loading;
        if (loadingShown) {
            return;
        }

        if (errorShown) {
            removeView(errorText);
            errorShown = false;
        }
        addView(getPbLoading(), createCenteredParams());
        loadingShown = true;
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
    }

    public void hide() {
        state = LoadState.ok;
        setVisibility(GONE);
    }


    public void setOnErrMsgClickListener(ErrorClickListener onErrMsgClickListener) {
        this.clickListener = onErrMsgClickListener;
    }

    @Override
    public void onClick(View v) {
        // Taps only count while the error text is attached. During loading the clickable overlay
        // takes the touch and forwards nothing.
        if (!errorShown) {
            return;
        }
        if (clickListener != null) {
            clickListener.onErrorClick();
        }
    }

    public interface ErrorClickListener {
        void onErrorClick();
    }

    /**
     * Created once and reused. The default text set here is replaced by showError's message before
     * it is displayed.
     */
    public TextView getTvErrMsg() {
        if (errorText != null) {
            return errorText;
        }
        errorText = new TextView(getContext());
        errorText.setText(defaultErrorMessage);
        errorText.setTextColor(Color.GRAY);
        return errorText;
    }

    public ProgressBar getPbLoading() {
        if (loadingBar != null) {
            return loadingBar;
        }

        loadingBar = new ProgressBar(getContext());
        return loadingBar;
    }

    public LoadState getState() {
        return state;
    }

    private LayoutParams createCenteredParams() {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        return params;
    }

    public void reset() {
        // Drops every child, including the container, and clears the tap listener.
        this.removeAllViews();
        setOnErrMsgClickListener(null);
    }

}
