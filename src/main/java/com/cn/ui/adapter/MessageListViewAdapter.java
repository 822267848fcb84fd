/*
 * Feeds a ListView with Message entries, each row showing the title, the content and a formatted
 * creation time. The list is filled through clearItems and addItem, and getView reuses rows
 * through a view holder stored in each row's tag.
 */
package com.cn.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cn.model.Message;
import com.cn.ui.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Messages in insertion order; each row shows the title, the content and the time it was sent.
 */
public class MessageListViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * One formatter serves every row; SimpleDateFormat is not thread-safe, so it must only be used
	 * on the thread that binds rows.
	 */
	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE);
	private List<Message> dataList = new ArrayList<Message>();

	public MessageListViewAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void clearItems() {
		dataList.clear();
	}

	/** Appends; the caller notifies the list. */
	public void addItem(Message item) {
		dataList.add(item);
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.message_listview_item, parent, false);
			holder = new ItemHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.titleView);
			holder.contentView = (TextView) convertView.findViewById(R.id.contentView);
			holder.timeView = (TextView) convertView.findViewById(R.id.timeView);
			// Stores the holder on the row so the else branch can fetch the three TextViews from a
			// recycled view.
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		Message item = dataList.get(position);
		holder.titleView.setText(item.getTitle());
		holder.contentView.setText(item.getContent());
		// getCreateTime must give a Date or a Number of epoch milliseconds, or DateFormat.format
		// throws IllegalArgumentException.
		holder.timeView.setText(df.format(item.getCreateTime()));
		return convertView;
	}

	class ItemHolder {
		public TextView titleView;
		public TextView contentView;
		public TextView timeView;
	}
}
