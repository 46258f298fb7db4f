// Stand-in for the equalizer widget library, written from its callers: three bars that move
// while the radio plays.
package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class EqualizerView extends View {
    private static final float REST_LEVEL = 0.25f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private int duration = 1000;
    private float phase;

    public EqualizerView(Context context) {
        this(context, null);
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Bars are always white here, while the library reads its bar colour and animation
        // duration from layout attributes, which this stub ignores.
        paint.setColor(Color.WHITE);
    }

    public void setAnimationDuration(int duration) {
        this.duration = duration;
        if (animator != null) {
            animator.setDuration(duration);
        }
    }

    public void animateBars() {
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(animation -> {
                phase = (float) animation.getAnimatedValue();
                invalidate();
            });
        }
        animator.setDuration(duration);
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    public void stopBars() {
        if (animator != null) {
            animator.cancel();
        }
        phase = 0;
        invalidate();
    }

    public boolean isAnimating() {
        return animator != null && animator.isStarted();
    }

    /**
     * Ends the animation and drops the animator, for when the view goes away.
     */
    public void release() {
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barWidth = getWidth() / 5f;
        boolean moving = isAnimating();
        for (int i = 0; i < 3; i++) {
            float level = moving
                    ? REST_LEVEL + (1 - REST_LEVEL) * Math.abs((float) Math.sin((phase + i / 3f) * Math.PI * 2))
                    : REST_LEVEL;
            float left = i * 2 * barWidth;
            canvas.drawRect(left, getHeight() * (1 - level), left + barWidth, getHeight(), paint);
        }
    }
}
