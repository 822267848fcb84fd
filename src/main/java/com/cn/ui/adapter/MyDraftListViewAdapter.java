/*
 * Lists saved drafts as thumbnail cells with a duration label, grouped under section headers for a
 * sticky-header grid. Drafts arrive in batches under a caller-chosen title through addItems, or
 * one at a time through addItem. addItem uses the text Globals.getTimeText makes from the draft's
 * creation time as its title. Both paths share headerKeys and headerId, so a title is numbered
 * once whichever method brings it first, and clearItems resets all three fields together.
 */
package com.cn.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.model.Draft;
import com.cn.ui.R;
import com.cn.ui.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.cn.utils.Globals;
import com.cn.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MyDraftListViewAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

	private LayoutInflater inflater;
	private List<RecordItem> dataList = new ArrayList<RecordItem>();
	/**
	 * This map acts as a set of seen titles; the first arrival of a title raises headerId by one.
	 */
	private Map<String, String> headerKeys = new HashMap<String, String>();
	private long headerId = 0;

	public MyDraftListViewAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void clearItems() {

		dataList.clear();
		headerKeys.clear();
		headerId = 0;
	}

	public void addItems(String title, List<Draft> list) {

		if (!headerKeys.containsKey(title)) {

			headerId++;
			headerKeys.put(title, title);
		}

		Iterator<Draft> iter = list.iterator();

		while (iter.hasNext()) {

			Draft draft = iter.next();
			RecordItem item = new RecordItem();
			item.headerId = headerId;
			item.draft = draft;
			item.title = title;
			dataList.add(item);
		}
	}

	public void addItem(Draft draft) {

		// Two drafts added back to back whose creation times give the same text share one header
		// id, and a new text raises the id by one.
		String title = Globals.getTimeText(draft.getCreateTime());

		if (!headerKeys.containsKey(title)) {

			headerId++;
			headerKeys.put(title, title);
		}

		RecordItem item = new RecordItem();
		item.headerId = headerId;
		item.draft = draft;
		item.title = title;
		dataList.add(item);
	}

	@Override
	public int getCount() {

		return dataList.size();
	}

	@Override
	public Object getItem(int position) {

		RecordItem item = dataList.get(position);
		// This returns the Draft itself rather than its RecordItem wrapper.
		return item.draft;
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
			holder.timeView = (TextView) convertView.findViewById(R.id.timeView);

			convertView.setTag(holder);
		} else {

			holder = (ItemHolder) convertView.getTag();
		}

		RecordItem item = dataList.get(position);

		if (item.draft.getThumbnailPath() == null) {

			Logger.e("simplesimplesimple");
		}

		// The same getTimeText helper formats the duration here and the creation time for section
		// titles.
		holder.timeView.setText(Globals.getTimeText(item.draft.getDuration()));
		// A draft without a thumbnail path shows no picture.
		holder.thumbnailView.setImageURI(item.draft.getThumbnailPath() == null ? null : Uri.parse(item.draft.getThumbnailPath()));

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {

		// The id is the one stored when the draft was added, so later additions never renumber
		// earlier rows.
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

		// The header text is the title stored on the item at this position, and all items of one
		// section share it.
		holder.titleView.setText(dataList.get(position).title);

		return convertView;
	}

	class ItemHolder {

		public ImageView thumbnailView;
		public TextView timeView;
	}

	class HeaderHolder {

		public TextView titleView;
	}

	class RecordItem {

		public String title;
		public long headerId;
		public Draft draft;
	}

}
