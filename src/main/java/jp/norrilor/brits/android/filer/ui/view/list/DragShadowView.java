/*
 * Shows a snapshot of a list item in its own overlay window, added through WindowManager, so the
 * copy floats above the list while an item is dragged. show records the anchor's window location
 * and the offset of its centre, draws it into a bitmap, positions the window and adds it. move
 * only repositions the window, and hide removes it. The attached flag guards each WindowManager
 * call, so the overlay is never added twice or removed when absent.
 */
package jp.norrilor.brits.android.filer.ui.view.list;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import jp.norrilor.brits.android.filer.free.R;

/**
 * Shadow view emulator for dragging.
 */
public class DragShadowView extends ImageView {
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    private boolean attached = false;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private int backgroundColor;
    private int anchorOffset;
    /**
     * Filled with the anchor's x and y in its window by show and read by updatePosition on every
     * reposition.
     */
    private int[] location = new int[2];

    public DragShadowView(Context context) {
        super(context);
        this.windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        initLayoutParams();

        TypedValue attr = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(android.R.attr.windowBackground, attr, true);
        // attr.data is kept as the colour painted behind the snapshot, so transparent parts of the
        // item show the window background.
        backgroundColor = attr.data;

        setElevation(getResources().getDimension(R.dimen.elevation_app_bar));
    }

    private void initLayoutParams() {
        this.layoutParams = new WindowManager.LayoutParams();
        WindowManager.LayoutParams p = this.layoutParams;
        p.gravity = Gravity.TOP|Gravity.START;
        p.width = WindowManager.LayoutParams.WRAP_CONTENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The overlay takes neither focus nor touches, so events keep reaching the list below, and
        // the layout flags let it sit anywhere on screen, even past the edges.
        p.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        p.format = PixelFormat.TRANSLUCENT;
        p.windowAnimations = 0;
    }

    private void updatePosition(int y) {
        layoutParams.x = location[0];
        // The anchor's centre follows the finger: with the anchor at window y 300, getY 100 and
        // height 80, anchorOffset is 140, and a touch at y 150 places the window at 310.
        layoutParams.y = location[1] + y - anchorOffset;
    }

    private void setBitmap(View v) {
        // The bitmap takes the view's current size; a zero width or height makes createBitmap
        // throw, so the anchor must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), BITMAP_CONFIG);
        Canvas c = new Canvas();
        c.setBitmap(bitmap);
        v.draw(c);
        setImageBitmap(bitmap);
        setBackgroundColor(backgroundColor);
    }

    public void hide() {
        if (!attached) return;

        windowManager.removeView(this);
        attached = false;
    }

    public void move(int y) {
        if (!attached) return;

        updatePosition(y);
        windowManager.updateViewLayout(this, layoutParams);
    }

    public void show(int y, View anchor) {
        // Re-showing removes the old window first, since the same view cannot be added twice.
        if (attached) hide();

        anchor.getLocationInWindow(location);
        anchorOffset = (int)anchor.getY() + anchor.getHeight() / 2;
        setBitmap(anchor);

        updatePosition(y);
        windowManager.addView(this, layoutParams);

        attached = true;
    }
}
