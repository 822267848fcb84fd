/*
 * Shows a plain list of User entries, each row with a circular avatar, nickname, title and
 * signature. Callers rebuild the list with clearItems followed by addItem calls, and the adapter
 * keeps no other state. getView recycles row views through a holder stored in the view tag.
 */
package com.cn.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cn.model.User;
import com.cn.ui.R;
import com.cn.ui.controls.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MyStudentListViewAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private DisplayImageOptions options;
	private List<User> dataList = new ArrayList<User>();

	public MyStudentListViewAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		// Image options used for every row: a loading placeholder, a separate image for empty or
		// failed URIs, memory and disk caching, EXIF orientation, and RGB_565 bitmaps at two bytes
		// per pixel.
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
	}

	public void addItem(User student) {
		// Appends with no duplicate check; rows appear in insertion order.
		dataList.add(student);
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
		// The position is the id, so it identifies a slot rather than a user.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.my_student_listview_item, parent, false);
			holder = new ItemHolder();
			holder.avatarView = (CircleImageView)convertView.findViewById(R.id.avatarView);
			holder.nameView = (TextView)convertView.findViewById(R.id.nameView);
			holder.titleView = (TextView)convertView.findViewById(R.id.titleView);
			holder.signatureView = (TextView)convertView.findViewById(R.id.signatureView);
			convertView.setTag(holder);
		}
		else {
			holder = (ItemHolder)convertView.getTag();
		}

		// All four fields are set on every bind, so a recycled view shows nothing left over from
		// its previous user.
		User item = dataList.get(position);
		holder.nameView.setText(item.getNickName());
		holder.titleView.setText(item.getTitle());
		holder.signatureView.setText(item.getSignature());
		ImageLoader.getInstance().displayImage(item.getAvatar(), holder.avatarView, options);
		return convertView;
	}

	class ItemHolder {
		public CircleImageView avatarView;
		public TextView nameView;
		public TextView titleView;
		public TextView signatureView;
	}
}
