/*
 * Draws a round control: a half-transparent dark disc, the text over it, then a red circular
 * outline.
 */
package mobi.oneway.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

public class SkipTextView extends TextView {
    private Paint paint = new Paint();
    private int strokeWidth;
    private RectF arcBounds = new RectF();
    /**
     * With the arc starting at -90 (twelve o'clock), a sweep of -360 traces a whole circle
     * counterclockwise.
     */
    private int sweepAngle = -360;

    public SkipTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is used for both dimensions to keep the view square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        // Half the stroke is inset so the stroke stays inside the view; width 100 with stroke 10
        // gives bounds 5 to 95.
        int right = getMeasuredWidth() - strokeWidth / 2;
        arcBounds.set(strokeWidth / 2, strokeWidth / 2, right, right);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x88000000);
        int r = getWidth() / 2;
        canvas.drawCircle(r, r, r - strokeWidth, paint);
        // Text is drawn here, above the disc but under the arc.
        super.onDraw(canvas);


        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        canvas.drawArc(arcBounds, -90, sweepAngle, false, paint);
    }
}
