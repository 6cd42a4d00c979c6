/*
 * Draws storage usage as a ring: a full circle in the free color, then an arc in the used color on
 * top of it. The owner supplies numbers through setUsage and must invalidate to redraw, the size
 * comes from onSizeChanged, and the paints come from the shared ChartPaints instance.
 */
package jp.norrilor.brits.android.filer.ui.storage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import jp.norrilor.brits.android.filer.free.R;

/**
 * 使用量グラフビュー.
 */
public class GraphView extends View {

    protected ChartPaints paints = null;
    protected long used = 0;
    protected long total = 0;
    /**
     * Zero until the first onSizeChanged, so a draw before layout gets a degenerate oval.
     */
    protected int height = 0;
    protected int width = 0;


    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paints = ChartPaints.getInstance(context);
    }

    public void setUsage(long used, long total) {
        this.used = used;
        this.total = total;
    }

    protected void drawChart(Canvas canvas) {
        final int strokeWidth = getResources().getDimensionPixelSize(R.dimen.circle_chart_stroke_width);
        // Half the stroke width insets the oval so the stroke, which is centered on the path,
        // stays inside the view; a stroke of 8 px on a 100 x 100 view gives an oval from 4,4 to
        // 96,96.
        final int strokeOffset = strokeWidth / 2;
        final RectF oval = new RectF(strokeOffset, strokeOffset,
                width - strokeOffset, height - strokeOffset);

        // 空き
        canvas.drawArc(oval, 0, 360, false, paints.freePaint);

        // 使用済み
        if (total > 0) {
            // The arc starts at 270 degrees (the top) and sweeps clockwise. For example, total 100
            // and used 25 gives a 90-degree sweep. The guard keeps a zero total from dividing.
            canvas.drawArc(oval, 270, (360L * used) / total, false, paints.usedPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawChart(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
        this.width = w;
    }
}
