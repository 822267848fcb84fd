/*
 * Lists Category items, each row showing the category name and an icon that Universal Image Loader
 * fetches by URL. The display options are built once in the constructor and shared by every row. A
 * view holder kept in each row's tag avoids repeated view lookups when rows are recycled.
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

import com.cn.model.Category;
import com.cn.ui.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for the sport categories; each row shows the icon and the name.
 */
public class CategorySelectorListViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private DisplayImageOptions options;
	private List<Category> dataList = new ArrayList<Category>();

	public CategorySelectorListViewAdapter(Context context) {
		inflater = LayoutInflater.from(context);

		// zhanwei shows while loading, and image_placeholder shows when the URL is empty or the
		// load fails; images are cached in memory and on disk, EXIF orientation is honored, and
		// RGB_565 decodes at 2 bytes per pixel instead of 4.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.zhanwei)
				.showImageForEmptyUri(R.drawable.image_placeholder).showImageOnFail(R.drawable.image_placeholder)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565);

		options = builder.build();
	}

	public void addItem(Category item) {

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

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.category_selector_listview_item, parent, false);

			holder = new ItemHolder();

			holder.categoryAvatarView = (ImageView) convertView.findViewById(R.id.categoryAvatarView);
			holder.categoryNameView = (TextView) convertView.findViewById(R.id.categoryNameView);

			// The holder is stored as the row's tag so a recycled convertView gets its views back
			// without findViewById.
			convertView.setTag(holder);
		} else {

			holder = (ItemHolder) convertView.getTag();
		}

		Category item = dataList.get(position);

		holder.categoryNameView.setText(item.getCategoryName());
		// The loader is handed the row's ImageView itself, so on a recycled row the new URL's
		// request is tied to that same view.
		ImageLoader.getInstance().displayImage(item.getImageUrl(), holder.categoryAvatarView, options);

		return convertView;
	}

	class ItemHolder {

		public ImageView categoryAvatarView;
		public TextView categoryNameView;
	}
}
