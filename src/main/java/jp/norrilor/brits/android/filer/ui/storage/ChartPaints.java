/*
 * Holds the two stroke Paints, free and used, that the storage chart draws with, as one lazily
 * built instance shared by every caller of getInstance. The first call builds and fills it under a
 * lock, so the Context passed then fixes the stroke width and colors, and later contexts are
 * ignored.
 */
package jp.norrilor.brits.android.filer.ui.storage;

import android.content.Context;
import android.graphics.Paint;

import androidx.core.content.ContextCompat;

import jp.norrilor.brits.android.filer.free.R;

/**
 * グラフの描画で使われるPaintの定義
 */
public class ChartPaints {

    private static final Object lock = new Object();
    private static ChartPaints instance;

    public static ChartPaints getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ChartPaints();
                instance.init(context);
            }
        }
        return instance;
    }

    Paint freePaint = null;
    Paint usedPaint = null;

    /**
     * Both paints use the circle_chart_stroke_width dimension, which GraphView also reads to inset
     * its oval, so the two stay in step.
     */
    public void init(Context context) {
        final int strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.circle_chart_stroke_width);

        freePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        freePaint.setStyle(Paint.Style.STROKE);
        freePaint.setStrokeWidth(strokeWidth);
        freePaint.setColor(ContextCompat.getColor(context, R.color.storage_free));

        usedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        usedPaint.setStyle(Paint.Style.STROKE);
        usedPaint.setStrokeWidth(strokeWidth);
        usedPaint.setColor(ContextCompat.getColor(context, R.color.storage_used));
    }
}
