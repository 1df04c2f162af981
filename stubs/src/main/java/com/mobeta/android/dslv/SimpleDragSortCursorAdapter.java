package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;

/**
 * Stand-in for DragSortListView's SimpleDragSortCursorAdapter (com.mobeta.android.dslv, not served by
 * any registry): a SimpleCursorAdapter whose rows are reordered by drop() and taken out by remove()
 * without touching the cursor. Both edit a list of cursor positions in list order; getCount, getItem,
 * getItemId and getView read through it, and getListPosition(cursorPosition) tells where a cursor row
 * shows now (-1 once removed). A new cursor (changeCursor/swapCursor) starts again in cursor order.
 */
public class SimpleDragSortCursorAdapter extends SimpleCursorAdapter {

    // list position -> cursor position; null while the list is in cursor order
    private ArrayList<Integer> order;

    public SimpleDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    /** Moves the row at list position from to list position to. */
    public void drop(int from, int to) {
        if (from != to) {
            ArrayList<Integer> positions = order();
            positions.add(to, positions.remove(from));
            notifyDataSetChanged();
        }
    }

    /** Takes the row at list position which out of the list. */
    public void remove(int which) {
        order().remove(which);
        notifyDataSetChanged();
    }

    /** List position of the row at cursorPosition, or -1 if that row was removed. */
    public int getListPosition(int cursorPosition) {
        return (order == null) ? cursorPosition : order.indexOf(cursorPosition);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        this.order = null;
        return super.swapCursor(newCursor);
    }

    @Override
    public int getCount() {
        return (order == null) ? super.getCount() : order.size();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(cursorPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(cursorPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(cursorPosition(position), convertView, parent);
    }

    private int cursorPosition(int listPosition) {
        return (order == null) ? listPosition : order.get(listPosition);
    }

    private ArrayList<Integer> order() {
        if (order == null) {
            order = new ArrayList<Integer>();
            for (int i = 0; i < super.getCount(); i++) {
                order.add(i);
            }
        }
        return order;
    }
}
