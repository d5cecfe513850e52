package com.cymenex.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A ListView whose rows are reordered by dragging: a long press picks up a row, moving over
 * another row moves it there in the adapter's list, and letting go has the adapter save the order.
 * The adapter must be a BaseAdapter implementing DynamicListAdapter.
 */
public class DynamicListView extends ListView {

	public interface DynamicListAdapter {
		ArrayList getItems();
		void itemsUpdated();
	}

	public interface DynamicListAdapterItemListener {
		void listItemsUpdated();
	}

	private int mDraggedPosition = INVALID_POSITION;

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mDraggedPosition = position;
				return true;
			}
		});
	}

	public boolean isDraggingCell() {
		return mDraggedPosition != INVALID_POSITION;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isDraggingCell()) {
			DynamicListAdapter adapter = (DynamicListAdapter) getAdapter();
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_MOVE:
					int position = pointToPosition((int) event.getX(), (int) event.getY());
					if (position != INVALID_POSITION && position != mDraggedPosition) {
						// moving the row keeps the others in order even when the finger skips rows
						ArrayList items = adapter.getItems();
						items.add(position, items.remove(mDraggedPosition));
						((BaseAdapter) adapter).notifyDataSetChanged();
						mDraggedPosition = position;
					}
					// the dragged row moves instead of the list scrolling
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mDraggedPosition = INVALID_POSITION;
					adapter.itemsUpdated();
					break;
			}
		}
		return super.onTouchEvent(event);
	}
}
