/*
 * Feeds a ListView with CollectionAlbum entries kept in insertion order, one row per album showing
 * its title. clearItems and addItem are the only ways to change the list, and the caller must
 * notify the view afterwards, since neither method does.
 */
package com.cn.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cn.model.CollectionAlbum;
import com.cn.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏合集选择列表，每行显示合集名称
 */
public class CollectionAlbumSelectorListViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<CollectionAlbum> dataList = new ArrayList<CollectionAlbum>();

	public CollectionAlbumSelectorListViewAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void clearItems() {
		dataList.clear();
	}

	public void addItem(CollectionAlbum item) {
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
		// Position is the id, so ids refer to slots, not albums.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.collection_album_selector_listview_item, parent, false);
		}
		// Without a holder, the title view is looked up on every bind, new or recycled.
		TextView albumTitleView = (TextView) convertView.findViewById(R.id.albumTitleView);
		albumTitleView.setText(dataList.get(position).getAlbumTitle());
		return convertView;
	}
}
