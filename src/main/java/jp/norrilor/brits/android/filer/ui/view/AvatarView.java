/*
 * Draws a filled anti-aliased circle under the image. setBackgroundColor sets the circle's paint
 * instead of the view background, and onDraw paints the circle before the image.
 */
package jp.norrilor.brits.android.filer.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round icon: the background colour fills a circle behind the image instead of the whole view.
 */
public class AvatarView extends ImageView {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setStyle(Paint.Style.FILL);
        // Transparent until setBackgroundColor is called, so no circle shows by default.
        circlePaint.setColor(Color.TRANSPARENT);
    }

    @Override
    public void setBackgroundColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is half the shorter side: a 96 by 64 view gets a circle of radius 32 centred
        // at (48, 32). The image is drawn after it, on top.
        canvas.drawCircle(cx, cy, Math.min(cx, cy), circlePaint);
        super.onDraw(canvas);
    }
}
