package org.angmarch.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the nice-spinner library (com.github.arcadefire:nice-spinner), which no registry
 * here serves. It shows the chosen item; a tap opens the list, and choosing an item shows it and
 * calls the listener with that item's position.
 */
public class NiceSpinner extends TextView {
	private final List<String> mItems = new ArrayList<String>();
	private AdapterView.OnItemClickListener mListener;

	public NiceSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showList();
			}
		});
	}

	public <T> void attachDataSource(List<T> items) {
		mItems.clear();
		for (T item : items) {
			mItems.add(String.valueOf(item));
		}
		setSelectedIndex(0);
	}

	public void setSelectedIndex(int position) {
		setText(mItems.get(position));
	}

	public void addOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListener = listener;
	}

	private void showList() {
		new AlertDialog.Builder(getContext())
				.setItems(mItems.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setSelectedIndex(which);
						if (mListener != null) {
							ListView list = ((AlertDialog) dialog).getListView();
							mListener.onItemClick(list, list.getChildAt(which), which, which);
						}
					}
				})
				.show();
	}
}
