/*
 * Feeds a sticky-header grid with collection thumbnails grouped under titled sections. addItems
 * wraps each Collection in a CollectionItem that records its section title and a numeric header
 * id. getHeaderId and getHeaderView read those two fields back per position. headerKeys and
 * headerId are the state shared between calls: clearItems resets both, and ids count up from 1 as
 * new titles arrive.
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

import com.cn.model.Collection;
import com.cn.ui.R;
import com.cn.ui.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.cn.utils.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MyCollectionListViewAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

	private LayoutInflater inflater;
	private DisplayImageOptions options;
	private List<CollectionItem> dataList = new ArrayList<CollectionItem>();
	/**
	 * This map is used only as a set of titles already seen, so each key and its value are the
	 * same string.
	 */
	private Map<String, String> headerKeys;
	private long headerId = 0;

	public MyCollectionListViewAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		headerKeys = new HashMap<String, String>();

		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.zhanwei)
				.showImageForEmptyUri(R.drawable.image_placeholder).showImageOnFail(R.drawable.image_placeholder)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565);

		options = builder.build();
	}

	public void clearItems() {

		dataList.clear();
		headerKeys.clear();
		headerId = 0;
	}

	/**
	 * A new title raises headerId before its items are stored, so the first section gets id 1. For
	 * example, addItems("A", two items) followed by addItems("B", three items) gives ids 1, 1, 2,
	 * 2, 2. A title seen before leaves the counter alone, so its items take the current id, which
	 * equals that title's own id only if it was also the last new title.
	 */
	public void addItems(String title, List<Collection> list) {

		if (!headerKeys.containsKey(title)) {

			headerId++;
			headerKeys.put(title, title);
		}

		Iterator<Collection> iter = list.iterator();

		while (iter.hasNext()) {

			Collection item = iter.next();
			CollectionItem obj = new CollectionItem();
			obj.headerId = headerId;
			obj.collection = item;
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

		CollectionItem item = dataList.get(position);
		// This returns the wrapped Collection rather than the CollectionItem, so callers receive
		// the model object.
		return item.collection;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ItemHolder holder = null;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.home_my_record_listview_item, parent, false);

			holder = new ItemHolder();

			holder.thumbnailView = (ImageView) convertView.findViewById(R.id.thumbnailView);

			convertView.setTag(holder);
		} else {

			holder = (ItemHolder) convertView.getTag();
		}

		CollectionItem item = dataList.get(position);

		if (item.collection == null) {

			Logger.e("simplesimplesimple");
		}

		ImageLoader.getInstance().displayImage(item.collection.getThumbnailUrl(), holder.thumbnailView, options);

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {

		return dataList.get(position).headerId;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		HeaderHolder holder = null;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.home_my_record_listview_header, parent, false);

			holder = new HeaderHolder();

			holder.titleView = (TextView) convertView.findViewById(R.id.titleView);

			convertView.setTag(holder);
		} else {

			holder = (HeaderHolder) convertView.getTag();
		}

		// The header text is the title stored with the item at this position, so every position in
		// a section yields the same title.
		holder.titleView.setText(dataList.get(position).title);

		return convertView;
	}

	class ItemHolder {

		public ImageView thumbnailView;
	}

	class HeaderHolder {

		public TextView titleView;
	}

	class CollectionItem {

		public String title;
		public long headerId;
		public Collection collection;
	}

}
