/*
 * Lists Question entries, each row showing an avatar, a name line, content, creation time and
 * status. The wording of the name line depends on the role of the current user held by
 * CnApplication, which is read afresh on each bind. Callers fill the list with addItem after
 * clearItems, and getView recycles row views through a holder in the view tag.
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

import com.cn.CnApplication;
import com.cn.model.Question;
import com.cn.ui.R;
import com.cn.utils.Globals;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class QuestionListViewAdapter  extends BaseAdapter {
	private LayoutInflater inflater;
	private DisplayImageOptions options;
	private List<Question> dataList = new ArrayList<Question>();

	public QuestionListViewAdapter(Context context) {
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

	/**
	 * Appends in arrival order with no duplicate check.
	 */
	public void addItem(Question item) {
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
		// The position serves as the id, so it changes when the list is cleared and refilled.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		// Row views are inflated only when none is recycled; all six child views are looked up
		// once and kept in the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.question_listview_item, parent, false);
			holder = new ItemHolder();
			holder.avatarView = (ImageView)convertView.findViewById(R.id.avatarView);
			holder.nameView = (TextView)convertView.findViewById(R.id.nameView);
			holder.statusView = (TextView)convertView.findViewById(R.id.statusView);
			holder.contentView = (TextView)convertView.findViewById(R.id.contentView);
			holder.timeView = (TextView)convertView.findViewById(R.id.timeView);
			holder.moneyView = (TextView)convertView.findViewById(R.id.moneyView);
			convertView.setTag(holder);
		}
		else {
			holder = (ItemHolder)convertView.getTag();
		}

		Question item = dataList.get(position);
		
		// Role id 1 gets the phrasing of asking the named user; any other role gets the phrasing
		// of that user's question.
		if (CnApplication.getInstance().getCurrentUser().getRoleId() == 1) {
			holder.nameView.setText(String.format("向%s提问", item.getUserName()));
		}
		else {
			holder.nameView.setText(String.format("%s的提问", item.getUserName()));
		}
		
		// Time, content, status and avatar are rebound for every row, so recycled views carry none
		// of these values from an earlier question.
		holder.timeView.setText(Globals.getTimeText(item.getCreateTime()));
		holder.contentView.setText(item.getContent());
		holder.statusView.setText(Globals.getQuestionStatus(item.getStatus()));
		
		ImageLoader.getInstance().displayImage(item.getAvatar(), holder.avatarView, options);
		return convertView;
	}

	class ItemHolder {
		public ImageView avatarView;
		public TextView nameView;
		public TextView statusView;
		public TextView contentView;
		public TextView timeView;
		public TextView moneyView;
	}
}
