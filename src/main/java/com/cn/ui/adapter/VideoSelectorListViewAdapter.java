/*
 * List adapter for picking videos: each row shows a video's thumbnail, and tapping the row adds
 * the video to or removes it from a selection list. getView derives a row's selected state by
 * matching video ids against selectedList. The click listener flips the row's view state and adds
 * or removes the Video in step with it. getSelectedList hands the caller that live list to read
 * once picking is done.
 */
package com.cn.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cn.model.Video;
import com.cn.ui.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class VideoSelectorListViewAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Video> dataList = new ArrayList<Video>();
	private DisplayImageOptions options;
	/**
	 * Returned as is by getSelectedList, so a caller holding it sees every later tap.
	 */
	private List<Video> selectedList = new ArrayList<Video>();

	public VideoSelectorListViewAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.zhanwei)
				.showImageForEmptyUri(R.drawable.image_placeholder)
				.showImageOnFail(R.drawable.image_placeholder).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	public List<Video> getSelectedList() {
		return selectedList;
	}
	public void addItem(Video item) {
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
		ItemHolder holder = null;
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.video_selector_listview_item,
					parent, false);
			holder = new ItemHolder();
			holder.videoView = (LinearLayout) convertView
					.findViewById(R.id.videoView);
			holder.thumbnailView = (ImageView) convertView
					.findViewById(R.id.thumbnailView);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		Video item = dataList.get(position);
		// Recomputed on every bind because convertView is recycled. A row reused for another video
		// would otherwise keep the previous video's highlight: a row that showed selected video 5
		// and is rebound to unselected video 9 finds no id match and is set unselected.
		boolean selected=false;
		for(Video video:selectedList){
			if(video.getVideoId()==item.getVideoId()){
				selected=true;
				break;
			}
		}
		holder.videoView.setSelected(selected);
		// The tag holds the Video bound now, so the click handler acts on the video this recycled
		// row currently shows.
		holder.videoView.setTag(item);
		ImageLoader.getInstance().displayImage(item.getThumbnailUrl(), holder.thumbnailView, options);
		holder.videoView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Video item=(Video) v.getTag();
				// The view's selected flag, set from selectedList on bind and flipped on each tap,
				// decides whether this tap removes or adds the video.
				if(v.isSelected()){
					selectedList.remove(item);
					v.setSelected(false);
				}else{
					selectedList.add(item);
					v.setSelected(true);
				}
			}
		});
		return convertView;
	}

	class ItemHolder {
		public LinearLayout videoView;
		public ImageView thumbnailView;
	}
}
