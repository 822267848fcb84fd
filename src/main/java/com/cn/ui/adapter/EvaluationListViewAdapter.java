/*
 * Adapts a list of Evaluation records into list rows, each showing the reviewer's avatar, name,
 * rating text, content, question title and a month-and-day date. Callers fill the list with
 * clearItems and addItem. getView then binds one row per entry and reuses inflated rows through an
 * ItemHolder kept in the row's tag, so child views are looked up only once per row.
 */
package com.cn.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cn.model.Evaluation;
import com.cn.ui.R;
import com.cn.ui.controls.CircleImageView;
import com.cn.utils.Globals;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EvaluationListViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private DisplayImageOptions options;
	private List<Evaluation> dataList = new ArrayList<Evaluation>();
	/**
	 * One formatter is shared by every row, and its pattern prints only month and day, so the year
	 * of the creation time never appears.
	 */
	private DateFormat format = new SimpleDateFormat("MM月dd日", Locale.CHINESE); 

	public EvaluationListViewAdapter(Context context) {
		inflater = LayoutInflater.from(context);

		// Avatars show zhanwei while loading and image_placeholder when the URI is empty or the
		// load fails; images are cached in memory and on disk and decoded as RGB_565.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.zhanwei)
				.showImageForEmptyUri(R.drawable.image_placeholder).showImageOnFail(R.drawable.image_placeholder)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565);

		options = builder.build();
	}

	public void clearItems() {

		dataList.clear();
	}

	public void addItem(Evaluation item) {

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

		// The row position doubles as the id, so ids change whenever items are cleared or added in
		// a different order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ItemHolder holder = null;

		// A null convertView means no recycled row is offered, so a new row is inflated, its child
		// views are found once and the holder is stored in the tag; a recycled row gets its holder
		// back through getTag.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.coach_info_evaluation_listview_item, parent, false);

			holder = new ItemHolder();

			holder.avatarView = (CircleImageView) convertView.findViewById(R.id.avatarView);
			holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
			holder.evaluationView = (TextView) convertView.findViewById(R.id.evaluationView);
			holder.contentView = (TextView) convertView.findViewById(R.id.contentView);
			holder.questionTitleView = (TextView) convertView.findViewById(R.id.questionTitleView);
			holder.timeView = (TextView) convertView.findViewById(R.id.timeView);

			convertView.setTag(holder);
		} else {

			holder = (ItemHolder) convertView.getTag();
		}

		Evaluation item = dataList.get(position);

		// The name and the question title each use a string resource as a format pattern with a
		// single argument.
		holder.nameView.setText(String.format(Globals.getResourceString(R.string.coach_info_name_text), item.getUserName()));
		holder.evaluationView.setText(Globals.getRatingText(item.getRating()));
		holder.contentView.setText(item.getContent());
		holder.questionTitleView.setText(String.format(Globals.getResourceString(R.string.coach_info_question_title_text), item.getQuestionContent()));
		holder.timeView.setText(format.format(item.getCrateTime()));
		
		ImageLoader.getInstance().displayImage(item.getAvatar(), holder.avatarView, options);

		return convertView;
	}

	class ItemHolder {

		public CircleImageView avatarView;
		public TextView nameView;
		public TextView evaluationView;
		public TextView contentView;
		public TextView questionTitleView;
		public TextView timeView;
	}

}
