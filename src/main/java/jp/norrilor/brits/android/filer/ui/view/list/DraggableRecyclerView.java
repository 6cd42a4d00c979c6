/*
 * Lets the user drag list rows by pressing a strip at the right edge of each row, and reports the
 * drag to the adapter through DragListener. Both touch entry points send down, move and up events
 * to beginDrag, onDragMove and endDrag. A DragShadowView follows the finger. Once a press has
 * lasted 500 ms, holding it near the top or bottom edge starts a Handler loop that scrolls every
 * 30 ms and re-runs onDragMove with the last y. dragListener is set only in setAdapter, so an
 * adapter must be set before touches arrive.
 */
package jp.norrilor.brits.android.filer.ui.view.list;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import jp.norrilor.brits.android.filer.free.R;

/**
 * RecyclerView with OS-wide draggable-view.
 */
public class DraggableRecyclerView extends RecyclerView {
    private boolean dragging = false;
    private DragShadowView dragShadow;

    private DragListener dragListener;
    /**
     * Width in pixels of the right-edge strip in which a down event can start a drag.
     */
    private int grabberSize;

    /**
     * Pixels scrolled per step: negative scrolls up, positive scrolls down, and 0 means the loop
     * is idle.
     */
    private int autoScrollSpeed = 0;
    private int scrollSpeed = 0;
    private int scrollArea = 0;
    /**
     * Last finger y in this view's coordinates, reused by scroll steps, which have no event.
     */
    private int lastTouchY = 0;
    private Handler scrollHandler = null;
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {      autoScrollStep();   }
    };

    public DraggableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragShadow = new DragShadowView(context);
        Resources res = getResources();
        grabberSize = res.getDimensionPixelSize(R.dimen.grabber_size);
        scrollSpeed = res.getDimensionPixelSize(R.dimen.scroll_speed);
        scrollArea = res.getDimensionPixelSize(R.dimen.scroll_area);
    }

    // ------------------------------------------------------------------------
    // Dragging
    // ------------------------------------------------------------------------

    private void stopAutoScroll() {
        if (scrollHandler != null) scrollHandler.removeCallbacks(scrollRunnable);
        scrollHandler = null;
        autoScrollSpeed = 0;
    }

    private boolean endDrag() {
        if (!isDragging()) return false;

        stopAutoScroll();
        // Auto-scroll stops before the listener hears the end, so no queued step can report
        // onDragOver after onDragEnd.
        dragListener.onDragEnd();
        dragShadow.hide();

        setDragging(false);

        return true;
    }

    private boolean onDragMove(MotionEvent e) {
        if (!isDragging()) return false;

        int y;
        int position;

        // A null event comes from autoScrollStep: the finger has not moved, but the rows under it
        // have scrolled, so the row is looked up again.
        if (e == null) {
            y = lastTouchY;
            position = findPositionAt(0, y);
        } else {
            // Lookups use x 0, so only the vertical position picks the row.
            y = (int)e.getY();
            position = findPositionAt(0, y);
        }

        // Scroll steps keep the same y, so the shadow stays still while the list moves beneath it.
        if (lastTouchY != y) {
            dragShadow.move(y);
            lastTouchY = y;
        }

        if (position != RecyclerView.NO_POSITION) dragListener.onDragOver(position);

        // With the press down at 1000 ms, a move at 1400 ms does not touch auto-scroll and one at
        // 1600 ms does. Only real move events change the speed, so a running loop lasts until a
        // move leaves the edge band or the drag ends.
        if (e != null && e.getEventTime() - e.getDownTime() >= 500)
            updateAutoScroll(y);

        return true;
    }

    private int findItemPosition(MotionEvent e) {

        return findPositionAt((int)e.getX(), (int)e.getY());
    }

    private boolean beginDrag(MotionEvent e) {
        // Each down clears the flag first, so a down that is refused leaves no drag active.
        setDragging(false);

        final int y = (int)e.getY();

        // With width 1080 and grabberSize 144, only a press at x 936 or more can begin a drag.
        if ((int)e.getX() < getWidth() - grabberSize) return false;

        final int position = findItemPosition(e);
        if (position == RecyclerView.NO_POSITION || !dragListener.canDragAt(position)) return false;

        dragListener.onDragStart(position);
        final View v = getItemView(position);
        if (v == null) return false;

        // The shadow starts at the down y, centred on the row through the anchor offset.
        dragShadow.show(y, v);

        setDragging(true);

        return true;
    }

    private void updateAutoScroll(int y) {
        int speed = 0;

        // With scrollArea 100 and height 1000, y 50 scrolls up, y 950 scrolls down, and y 500
        // stops.
        if (y < scrollArea) speed = -scrollSpeed;
        else if (y > getHeight() - scrollArea) speed = scrollSpeed;

        // At either end of the list the speed drops to 0, which stops the loop.
        if (!canScrollVertically(speed)) speed = 0;

        // A new non-zero speed only updates the field, because the running loop reads it on each
        // step.
        if (autoScrollSpeed == speed) return;

        autoScrollSpeed = speed;
        if (autoScrollSpeed == 0) stopAutoScroll();
        else if (scrollHandler == null) {
            scrollHandler = new Handler();
            scrollHandler.postDelayed(scrollRunnable, 30);
        }
    }

    private View getItemView(int position) {
        // Only rows that are currently bound and laid out have a holder; others give null.
        RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    private int findPositionAt(int x, int y) {
        View child = findChildViewUnder(x, y);
        // Gaps between rows, or y outside every child, yield NO_POSITION.
        return child != null ? getChildAdapterPosition(child) : RecyclerView.NO_POSITION;
    }

    private void setDragging(boolean dragging) {
        if (this.dragging == dragging) return;

        this.dragging = dragging;
    }

    private void autoScrollStep() {
        // The list scrolls first, and then the row under the still finger is reported, so
        // onDragOver sees rows as they scroll in.
        scrollBy(0, autoScrollSpeed);
        onDragMove(null);

        // The step reposts itself every 30 ms while scrollHandler is set. stopAutoScroll removes
        // the pending step and clears the handler.
        if (scrollHandler != null) scrollHandler.postDelayed(scrollRunnable, 30);
    }

    // ------------------------------------------------------------------------
    // Touch event handlers
    // ------------------------------------------------------------------------

    private boolean isDragging() { return dragging; }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        boolean handled;
        // getAction keeps pointer index bits, so secondary-pointer events fall through to the
        // default case.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handled = beginDrag(e);   break;
            case MotionEvent.ACTION_MOVE:
                handled = onDragMove(e);    break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                handled = endDrag();   break;
            default:
                handled = false;    break;
        }

        // Unhandled events go to RecyclerView's normal scrolling; while dragging, moves are
        // consumed, so the finger does not scroll the list.
        if (!handled) handled = super.onInterceptTouchEvent(e);
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean handled;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handled = beginDrag(e);   break;
            case MotionEvent.ACTION_MOVE:
                handled = onDragMove(e);    break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                handled = endDrag();   break;
            default:
                handled = false;    break;
        }

        if (!handled) handled = super.onTouchEvent(e);
        return handled;
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        super.setAdapter(adapter);

        // Adapters without DragListener get one whose canDragAt is always false, so beginDrag
        // refuses every drag for them.
        dragListener = (adapter instanceof DragListener) ? (DragListener)adapter : new DragListener() {
            @Override
            public boolean canDragAt(int position) {
                return false;
            }

            @Override
            public void onDragStart(int position) {
            }

            @Override
            public void onDragOver(int position) {
            }

            @Override
            public void onDragEnd() {

            }
        };
    }
}
