/*
 * Binds Coach records to list rows showing avatar, user name, title and signature, with the
 * background of the age badge chosen by sex. Data comes in through clearItems and addItem. getView
 * inflates a row only when no recycled one is offered and otherwise reuses the ItemHolder kept in
 * the row's tag.
 */
package com.cn.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cn.model.Coach;
import com.cn.ui.R;
import com.cn.ui.controls.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MyCoachListViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private DisplayImageOptions options;
	private List<Coach> dataList = new ArrayList<Coach>();

	public MyCoachListViewAdapter(Context context) {
		inflater = LayoutInflater.from(context);

		// Avatars show zhanwei while loading and image_placeholder for an empty URI or a failed
		// load; images are cached in memory and on disk as RGB_565 bitmaps.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.zhanwei)
				.showImageForEmptyUri(R.drawable.image_placeholder).showImageOnFail(R.drawable.image_placeholder)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565);

		options = builder.build();
	}

	public void clearItems() {
		
		dataList.clear();
	}
	
	public void addItem(Coach item) {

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

		// Ids are positions, so they are not stable across calls to clearItems and addItem.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ItemHolder holder = null;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.my_coach_listview_item, parent, false);

			holder = new ItemHolder();

			holder.avatarView = (CircleImageView) convertView.findViewById(R.id.avatarView);
			holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
			holder.titleView = (TextView) convertView.findViewById(R.id.titleView);
			holder.signatureView = (TextView) convertView.findViewById(R.id.signatureView);
			holder.ageView = (TextView) convertView.findViewById(R.id.ageView);

			convertView.setTag(holder);
		} else {

			holder = (ItemHolder) convertView.getTag();
		}

		Coach item = dataList.get(position);
		
		holder.nameView.setText(item.getUserName());
		holder.titleView.setText(item.getTitle());
		holder.signatureView.setText(item.getSignature());
		
		// Only a sex value of 0 selects g_nianling, and every other value selects b_nianling. Both
		// branches set the background, so a recycled row never keeps the previous coach's badge.
		if(item.getSex() == 0) {
			
			holder.ageView.setBackgroundResource(R.drawable.g_nianling);
		} else {
			
			holder.ageView.setBackgroundResource(R.drawable.b_nianling);
		}
		
		// The avatar is requested on every bind, recycled rows included, so the image shown
		// follows the current item's URL.
		ImageLoader.getInstance().displayImage(item.getAvatar(), holder.avatarView, options);

		return convertView;
	}

	class ItemHolder {

		public CircleImageView avatarView;
		public TextView nameView;
		public TextView titleView;
		public TextView signatureView;
		public TextView ageView;
	}
}
