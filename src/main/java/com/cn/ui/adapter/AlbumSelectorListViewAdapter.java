/*
 * Adapts an in-memory list of Album items for a ListView, one row per album showing its title, in
 * insertion order. Callers change the list only through clearItems and addItem, and neither
 * notifies the view.
 */
package com.cn.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cn.model.Album;
import com.cn.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the video album picker: the album's title.
 */
public class AlbumSelectorListViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Album> dataList = new ArrayList<Album>();

	public AlbumSelectorListViewAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void clearItems() {
		dataList.clear();
	}

	public void addItem(Album item) {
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
		// The id is simply the row position, so it does not follow an album across clearItems and
		// re-adding.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and only its title text is replaced.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.album_selector_listview_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.albumTitleView)).setText(dataList.get(position).getAlbumTitle());
		return convertView;
	}
}
