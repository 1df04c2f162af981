package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Stand-in for DragSortListView (com.mobeta.android.dslv, not served by any registry): a ListView
 * whose rows are reordered by dragging. While drag is enabled, a touch that starts on a row's
 * R.id.drag_handle view and is released over another row calls the adapter's drop(from, to) (no
 * floating row is drawn). A click on a row's R.id.click_remove view calls the adapter's
 * remove(position). The ids are looked up by name in the app's package. Drag starts enabled, as the
 * library's drag_enabled attribute defaults to true.
 */
public class DragSortListView extends ListView {

    private final int dragHandleId;
    private final int clickRemoveId;

    private SimpleDragSortCursorAdapter dragSortAdapter;
    private boolean dragEnabled = true;
    private int dragFrom = INVALID_POSITION;

    private final OnClickListener removeClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = getPositionForView(v);
            if (position != INVALID_POSITION && dragSortAdapter != null) {
                dragSortAdapter.remove(position);
            }
        }
    };

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHandleId = getResources().getIdentifier("drag_handle", "id", context.getPackageName());
        clickRemoveId = getResources().getIdentifier("click_remove", "id", context.getPackageName());
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
        this.dragFrom = INVALID_POSITION;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        dragSortAdapter = (adapter instanceof SimpleDragSortCursorAdapter) ? (SimpleDragSortCursorAdapter) adapter : null;
    }

    @Override
    public void onViewAdded(View row) {
        super.onViewAdded(row);
        View clickRemove = (clickRemoveId != 0) ? row.findViewById(clickRemoveId) : null;
        if (clickRemove != null) {
            clickRemove.setOnClickListener(removeClick);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragFrom = dragStartPosition((int) ev.getX(), (int) ev.getY());
            if (dragFrom != INVALID_POSITION) {
                return true; // the rest of this gesture comes to onTouchEvent
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            int from = dragFrom;
            int to = dropPosition((int) ev.getY());
            dragFrom = INVALID_POSITION;
            if (to != INVALID_POSITION && to != from && dragSortAdapter != null) {
                dragSortAdapter.drop(from, to);
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            dragFrom = INVALID_POSITION;
        }
        return true;
    }

    /** Position of the row whose shown drag handle is under (x, y), if drag is enabled. */
    private int dragStartPosition(int x, int y) {
        if (!dragEnabled || dragSortAdapter == null || dragHandleId == 0) {
            return INVALID_POSITION;
        }
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return INVALID_POSITION;
        }
        View handle = getChildAt(position - getFirstVisiblePosition()).findViewById(dragHandleId);
        if (handle == null || !handle.isShown()) {
            return INVALID_POSITION;
        }
        Rect bounds = new Rect();
        handle.getDrawingRect(bounds);
        offsetDescendantRectToMyCoords(handle, bounds);
        return bounds.contains(x, y) ? position : INVALID_POSITION;
    }

    /** Row under y; above the first row or below the last one gives the first or last shown row. */
    private int dropPosition(int y) {
        int position = pointToPosition(getWidth() / 2, y);
        if (position == INVALID_POSITION && getChildCount() > 0) {
            if (y < getChildAt(0).getTop()) {
                position = getFirstVisiblePosition();
            } else if (y >= getChildAt(getChildCount() - 1).getBottom()) {
                position = getLastVisiblePosition();
            }
        }
        return position;
    }
}
