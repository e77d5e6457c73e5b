package antonkozyriatskyi.circularprogressindicator;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the circular progress view library (no registry serves it), with the members the
 * app calls: a ring filled clockwise to the progress (of 100) with the percent in its middle; a
 * change animates while animation is enabled.
 */
public class CircularProgressIndicator extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private double progress;
    private float shown;
    private boolean animationEnabled = true;
    private ValueAnimator animator;

    /**
     * Only attrs reaches the View superclass: no custom XML attribute is read here, while the
     * library's view takes colours, stroke widths, direction and the like from its layout
     * attributes.
     */
    public CircularProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setStyle(Paint.Style.STROKE);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeCap(Paint.Cap.ROUND);
        text.setTextAlign(Paint.Align.CENTER);
        setProgressColor(Color.BLUE);
    }

    public double getProgress() {
        return progress;
    }

    public void setCurrentProgress(double value) {
        progress = value;
        if (animator != null) animator.cancel();
        if (animationEnabled) {
            animator = ValueAnimator.ofFloat(shown, (float) value);
            animator.addUpdateListener(a -> {
                shown = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            shown = (float) value;
            invalidate();
        }
    }

    public void setAnimationEnabled(boolean enabled) {
        animationEnabled = enabled;
    }

    public void setProgressColor(int color) {
        ring.setColor(color);
        track.setColor(color);
        track.setAlpha(60);
        text.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10;
        track.setStrokeWidth(stroke);
        ring.setStrokeWidth(stroke);
        text.setTextSize(size / 3.5f);
        bounds.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
        canvas.drawOval(bounds, track);
        canvas.drawArc(bounds, -90, 360 * shown / 100, false, ring);
        canvas.drawText(Math.round(shown) + "%", size / 2, size / 2 - (text.ascent() + text.descent()) / 2, text);
    }
}
