/*
 * Keeps HistoryEntry objects in an ArrayDeque used as a stack: push adds at the head, and pop
 * reads or removes that same head.
 */
package jp.norrilor.brits.android.filer.util;

import java.util.ArrayDeque;
import java.util.Deque;

import jp.norrilor.brits.android.filer.model.HistoryEntry;

/**
 * Back stack of visited locations, newest on top.
 */
public class HistoryStack {

    private final Deque<HistoryEntry> entries = new ArrayDeque<>();

    public void push(HistoryEntry entry) {
        // ArrayDeque rejects null, so pushing null throws NullPointerException.
        entries.push(entry);
    }

    /**
     * The newest entry, taken off the stack when remove is true. Null when the stack is empty.
     */
    public HistoryEntry pop(boolean remove) {
        // pollFirst and peekFirst return null on an empty deque rather than throwing.
        return remove ? entries.pollFirst() : entries.peekFirst();
    }

    public boolean canPop() {
        return !entries.isEmpty();
    }

    public void clear() {
        entries.clear();
    }
}
