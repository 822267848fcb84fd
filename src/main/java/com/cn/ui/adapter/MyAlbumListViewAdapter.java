/*
 * Shows albums as fixed-size cells whose inner layout depends on how many images the album has.
 * Each row's holder keeps the content layouts it has already inflated, keyed by image count, so a
 * recycled row that switches between album shapes reuses a layout instead of inflating it again.
 * getView picks the layout, swaps it into the row's itemContainer and hands up to four image URLs
 * to the image loader. An entry with album id -1 gets its own layout and no title. Callers fill
 * the data with clearItems and addItem before the list asks for views.
 */
package com.cn.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.model.Album;
import com.cn.ui.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAlbumListViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private DisplayImageOptions options;
	private List<Album> dataList = new ArrayList<Album>();
	
	/**
	 * These are the cell width and height, applied as layout params to each newly inflated row;
	 * recycled rows keep the size they were given then.
	 */
	private int itemWidth;
	private int itemHeight;

	public MyAlbumListViewAdapter(Context context, int itemWidth, int itemHeight) {

		inflater = LayoutInflater.from(context);

		// image_placeholder serves for loading, an empty URI and a failed load alike; images are
		// cached in memory and on disk and decoded as RGB_565.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_placeholder)
				.showImageForEmptyUri(R.drawable.image_placeholder).showImageOnFail(R.drawable.image_placeholder)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565);

		options = builder.build();
		
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
	}

	public void addItem(Album item) {

		dataList.add(item);
	}

	public void clearItems() {

		dataList.clear();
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

		ItemHolder holder = null;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.home_my_album_listview_item, parent, false);
			
			// These params replace the root layout params taken from the layout file with the
			// fixed cell size.
			AbsListView.LayoutParams paras = new AbsListView.LayoutParams(itemWidth, itemHeight);
	        convertView.setLayoutParams(paras);
			
			holder = new ItemHolder();
			
			holder.itemContainer = (LinearLayout) convertView.findViewById(R.id.itemContainer);
			holder.titleView = (TextView) convertView.findViewById(R.id.titleView);

			convertView.setTag(holder);
		} else {
			
			holder = (ItemHolder) convertView.getTag();
		}

		Album item = dataList.get(position);
		
		// An album id of -1 marks the special entry shown with its own layout
		if(item.getAlbumId() == -1) {
			
			// The special entry clears any title left from a recycled album row and swaps the
			// album_bg background for plain white.
			holder.titleView.setText("");
			holder.itemContainer.setBackgroundColor(Color.WHITE);
	
			View contentView = null;
			
			// Key 5 lies outside the 0 to 4 image counts, so the special layout never collides
			// with an album layout in viewMap.
			if(holder.viewMap.containsKey(5)) {
			
				contentView = holder.viewMap.get(5);
			} else {
				
				contentView = inflater.inflate(R.layout.home_my_album_listview_item_5, holder.itemContainer, false);
				holder.viewMap.put(5, contentView);
			}
			
			// Removing all children first detaches the cached layout if it is already shown here,
			// because adding a view that still has a parent throws IllegalStateException.
			holder.itemContainer.removeAllViews();
			holder.itemContainer.addView(contentView);
		} else {
		
			// This restores the album background, which a recycled special-entry row may have
			// replaced with white.
			holder.itemContainer.setBackgroundResource(R.drawable.album_bg);
			holder.titleView.setText(item.getAlbumTitle());

			// Counts 0 to 4 each have a layout; more than four images show the first four.
			switch(item.getImageList().size()) {
			
			// An empty album shows the empty layout and loads no images.
			case 0:
			{
				View contentView = null;
				
				if(holder.viewMap.containsKey(0)) {
				
					contentView = holder.viewMap.get(0);
				} else {
					
					contentView = inflater.inflate(R.layout.home_my_album_listview_item_0, holder.itemContainer, false);
					holder.viewMap.put(0, contentView);
				}
				
				holder.itemContainer.removeAllViews();
				holder.itemContainer.addView(contentView);
			}
			break;
			
			case 1:
			{
				View contentView = null;
				
				if(holder.viewMap.containsKey(1)) {
				
					contentView = holder.viewMap.get(1);
				} else {
					
					contentView = inflater.inflate(R.layout.home_my_album_listview_item_1, holder.itemContainer, false);
					holder.viewMap.put(1, contentView);
				}
				
				holder.itemContainer.removeAllViews();
				holder.itemContainer.addView(contentView);
				
				ImageView iv = (ImageView) contentView.findViewById(R.id.avatarView);
				ImageLoader.getInstance().displayImage(item.getImageList().get(0), iv, options);
			}
			break;
			
			case 2:
			{
				View contentView = null;
				
				if(holder.viewMap.containsKey(2)) {
				
					contentView = holder.viewMap.get(2);
				} else {
					
					contentView = inflater.inflate(R.layout.home_my_album_listview_item_2, holder.itemContainer, false);
					holder.viewMap.put(2, contentView);
				}
				
				holder.itemContainer.removeAllViews();
				holder.itemContainer.addView(contentView);
				
				ImageView iv1 = (ImageView) contentView.findViewById(R.id.avatarView1);
				ImageView iv2 = (ImageView) contentView.findViewById(R.id.avatarView2);
				ImageLoader.getInstance().displayImage(item.getImageList().get(0), iv1, options);
				ImageLoader.getInstance().displayImage(item.getImageList().get(1), iv2, options);
			}
			break;
			
			case 3:
			{
				View contentView = null;
				
				if(holder.viewMap.containsKey(3)) {
				
					contentView = holder.viewMap.get(3);
				} else {
					
					contentView = inflater.inflate(R.layout.home_my_album_listview_item_3, holder.itemContainer, false);
					holder.viewMap.put(3, contentView);
				}
				
				holder.itemContainer.removeAllViews();
				holder.itemContainer.addView(contentView);
				
				ImageView iv1 = (ImageView) contentView.findViewById(R.id.avatarView1);
				ImageView iv2 = (ImageView) contentView.findViewById(R.id.avatarView2);
				ImageView iv3 = (ImageView) contentView.findViewById(R.id.avatarView3);
				// Image URLs are read by index, so case n reads entries 0 to n-1. For example, an
				// album of three images fills avatarView1 to avatarView3 with entries 0, 1 and 2.
				ImageLoader.getInstance().displayImage(item.getImageList().get(0), iv1, options);
				ImageLoader.getInstance().displayImage(item.getImageList().get(1), iv2, options);
				ImageLoader.getInstance().displayImage(item.getImageList().get(2), iv3, options);
			}
			break;
			
			case 4:
			default:
			{
				View contentView = null;
				
				if(holder.viewMap.containsKey(4)) {
				
					contentView = holder.viewMap.get(4);
				} else {
					
					contentView = inflater.inflate(R.layout.home_my_album_listview_item_4, holder.itemContainer, false);
					holder.viewMap.put(4, contentView);
				}
				
				holder.itemContainer.removeAllViews();
				holder.itemContainer.addView(contentView);
				
				ImageView iv1 = (ImageView) contentView.findViewById(R.id.avatarView1);
				ImageView iv2 = (ImageView) contentView.findViewById(R.id.avatarView2);
				ImageView iv3 = (ImageView) contentView.findViewById(R.id.avatarView3);
				ImageView iv4 = (ImageView) contentView.findViewById(R.id.avatarView4);
				// An album with six images still lands here and loads only entries 0 to 3 into the
				// four views.
				ImageLoader.getInstance().displayImage(item.getImageList().get(0), iv1, options);
				ImageLoader.getInstance().displayImage(item.getImageList().get(1), iv2, options);
				ImageLoader.getInstance().displayImage(item.getImageList().get(2), iv3, options);
				ImageLoader.getInstance().displayImage(item.getImageList().get(3), iv4, options);
			}
			break;
			}
		}
		
		return convertView;
	}
	
	/**
	 * One holder is created for each inflated row and travels with the row when it is recycled, so
	 * its view cache is per row.
	 */
	class ItemHolder {

		// Cached content layouts, keyed by image count (5 for the special entry)
		public Map<Integer, View> viewMap = new HashMap<Integer, View>();
		public LinearLayout itemContainer;
		public TextView titleView;
	}

}
