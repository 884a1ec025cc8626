/*
 * An AlertDialog whose content is a white ListView of strings, built by one of two setList
 * overloads. Both copy the strings into the shared list field, create a new ListView with an
 * adapter over that list and install it as the dialog view with no spacing, so setList must run
 * before the dialog is shown and a second call replaces the first view. The position overload
 * marks one row with a filled star image and the rest with empty ones. Touches the dialog receives
 * close it unless isNeedCloseWindowByTouch is cleared.
 */
package cn.ralvitor.eyouhui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;

import java.util.ArrayList;

public class ListDialog extends AlertDialog {
	private Context context;
	ListView listView;
	ArrayList<String> list = new ArrayList<String>();
	/**
	 * Read on every touch event the dialog handles.
	 */
	public  boolean isNeedCloseWindowByTouch = true;
	public ListDialog(Context context) {
		super(context);
		this.context = context;
	}

	public void setList(String[] strings, AdapterView.OnItemClickListener onClick) {
		// Clearing first keeps entries from an earlier setList call from showing.
		list.clear();
		for (int i = 0; i < strings.length; i++) {
			list.add(strings[i]);
		}

		listView = new ListView(context);
		// A transparent cache hint stops the list from drawing a dark background while it scrolls
		// over the white one.
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(new MyListDialogAdapter());
		listView.setOnItemClickListener(onClick);
		setView(listView, 0, 0, 0, 0);
	}

	public void setList(String[] strings, int position,
			AdapterView.OnItemClickListener onClick) {
		list.clear();
		for (int i = 0; i < strings.length; i++) {
			list.add(strings[i]);
		}

		listView = new ListView(context);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(new MyListDialogWithPositionAdapter(position));
		listView.setOnItemClickListener(onClick);
		setView(listView, 0, 0, 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dialog.onTouchEvent is reached only by touches that no view inside the window consumed,
		// such as taps outside it.
		if (isNeedCloseWindowByTouch) {
			dismiss();
		}
		return super.onTouchEvent(event);
	}

	class MyListDialogAdapter extends BaseAdapter {
		LayoutInflater inflater;

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Holder holder;
			// The inflater is fetched again on every row; reused rows skip inflation through the
			// tag holder.
			inflater = LayoutInflater.from(context);
			if (view == null) {
				view = inflater.inflate(R.layout.list_dialog_item, null);
				holder = new Holder();
				holder.name = (TextView) view
						.findViewById(R.id.list_dialog_item_TextView);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}

			holder.name.setText(list.get(position));
			return view;
		}

	}

	class MyListDialogWithPositionAdapter extends BaseAdapter {
		LayoutInflater inflater;
		/**
		 * Set from the constructor; a value outside 0..size-1, such as -1, matches no row, so
		 * every row then shows the empty image.
		 */
		private int pos = -1;

		public MyListDialogWithPositionAdapter(int position) {
			pos = position;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Holder_po holder;
			inflater = LayoutInflater.from(context);
			if (view == null) {
				view = inflater.inflate(R.layout.list_dialog_item, null);
				holder = new Holder_po();
				holder.name = (TextView) view
						.findViewById(R.id.list_dialog_item_TextView);
				holder.iv = (ImageView) view.findViewById(R.id.ImageView01);
				view.setTag(holder);
			} else {
				holder = (Holder_po) view.getTag();
			}

			holder.name.setText(list.get(position));
			// The plain adapter never touches this image.
			holder.iv.setVisibility(View.VISIBLE);
			if (position == pos) {
				holder.iv.setImageResource(R.drawable.ratingbar_filled);
			} else {
				holder.iv.setImageResource(R.drawable.ratingbar_empty);
			}
			return view;
		}

	}

	class Holder {
		TextView name;

	}

	class Holder_po {
		TextView name;
		ImageView iv;
	}

}
