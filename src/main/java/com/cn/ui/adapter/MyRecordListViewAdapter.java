/*
 * Feeds a sticky-header grid with Record rows grouped under section titles. Callers reset with
 * clearItems, then append batches through addItems, and each batch is stamped with a header id.
 * getHeaderId reports that id for each row so the grid can tell groups apart. getView draws each
 * row's duration text and thumbnail, and getHeaderView draws the title stored on the row at the
 * given position.
 */
package com.cn.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.model.Record;
import com.cn.ui.R;
import com.cn.ui.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.cn.utils.Globals;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyRecordListViewAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter  {
	private LayoutInflater inflater;
	private DisplayImageOptions options;
	/**
	 * Flat list of rows in display order; every position passed to the getters indexes into it.
	 */
	private List<RecordItem> dataList = new ArrayList<RecordItem>();
	/**
	 * Used as a set of titles already seen; only the keys matter, and each key maps to itself.
	 */
	private Map<String, String> headerKeys = new HashMap<String, String>();
	/**
	 * Last header id handed out; it starts at 0, so the first title gets 1.
	 */
	private long headerId = 0;

	class RecordItem {
		public long headerId;
		public String title;
		public Record record;
	};

	public MyRecordListViewAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.zhanwei)
		.showImageForEmptyUri(R.drawable.image_placeholder)
		.showImageOnFail(R.drawable.image_placeholder)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}

	public void clearItems() {
		dataList.clear();
		headerKeys.clear();
		headerId = 0;
	}
	
	/**
	 * A new title advances the counter; a title seen before does not, so its rows take the current
	 * id. For example, A with two records gives ids 1 and 1, B then gives 2, and a second B batch
	 * also gets 2 and joins that group. An empty list still registers the title.
	 */
	public void addItems(String title, List<Record> list) {
		if (!headerKeys.containsKey(title)) {
			headerId++;
			headerKeys.put(title, title);
		}
		for (Record record : list) {
			RecordItem obj = new RecordItem();
			obj.headerId = headerId;
			obj.record = record;
			obj.title = title;
			dataList.add(obj);
		}
	}	

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		RecordItem item = dataList.get(position);
		// Returns the wrapped Record, not the RecordItem, so callers never see the grouping data.
		return item.record;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it is not tied to a record and changes once the list is
		// cleared and refilled.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		// Inflates only when no recycled view is offered and keeps the child lookups in the tag; a
		// reused view already carries its ItemHolder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.home_my_record_listview_item, parent, false);
			holder = new ItemHolder();
			holder.thumbnailView = (ImageView)convertView.findViewById(R.id.thumbnailView);
			holder.timeView = (TextView)convertView.findViewById(R.id.timeView);
			convertView.setTag(holder);
		}
		else {
			holder = (ItemHolder)convertView.getTag();
		}

		RecordItem item = dataList.get(position);
		holder.timeView.setText(Globals.getTimeText(item.record.getDuration()));
		ImageLoader.getInstance().displayImage(item.record.getThumbnailUrl(), holder.thumbnailView, options);
		return convertView;
	}

	class ItemHolder {
		public ImageView thumbnailView;
		public TextView timeView;
	}

	@Override
	public long getHeaderId(int position) {
		return dataList.get(position).headerId;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.home_my_record_listview_header, parent, false);
			holder = new HeaderHolder();
			holder.titleView = (TextView)convertView.findViewById(R.id.titleView);
			convertView.setTag(holder);
		}
		else {
			holder = (HeaderHolder)convertView.getTag();
		}
		holder.titleView.setText(dataList.get(position).title);
		return convertView;
	}

	class HeaderHolder {
		public TextView titleView;
	}
}
