/*
 * Lists IncomeDetail rows with description, time and amount, in the order they are added;
 * clearItems empties the list before a reload. Rows reuse a view holder stored in their tag, and
 * one shared date format renders every row's time.
 */
package com.cn.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cn.model.IncomeDetail;
import com.cn.ui.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * List adapter for income rows (also used by the payout list, which reads the same rows); each row
 * shows the description, the time and the amount.
 */
public class CoachCurrentIncomeListViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<IncomeDetail> dataList = new ArrayList<IncomeDetail>();
	/**
	 * Used from getView on the UI thread only, since SimpleDateFormat is not thread-safe.
	 */
	private DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE);

	public CoachCurrentIncomeListViewAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void clearItems() {

		dataList.clear();
	}

	public void addItem(IncomeDetail item) {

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

			convertView = inflater.inflate(R.layout.coach_current_income_listview_item, parent, false);

			holder = new ItemHolder();

			holder.descriptionView = (TextView) convertView.findViewById(R.id.descriptionView);
			holder.timeView = (TextView) convertView.findViewById(R.id.timeView);
			holder.amountView = (TextView) convertView.findViewById(R.id.amountView);

			// The tag holds the holder so recycled rows skip the three findViewById lookups.
			convertView.setTag(holder);
		} else {

			holder = (ItemHolder) convertView.getTag();
		}

		IncomeDetail item = dataList.get(position);

		holder.descriptionView.setText(item.getDescription());
		// The pattern gives a 24-hour year-month-day hour:minute string.
		holder.timeView.setText(format.format(item.getIncomeTime()));
		// The amount is rounded to two decimals between the yuan sign and the 元 suffix, so 8.5
		// prints as ￥8.50元 in a locale using a dot; getAmount must give a floating-point or
		// BigDecimal value, since %.2f throws for any other type.
		holder.amountView.setText(String.format("￥%.2f元", item.getAmount()));

		return convertView;
	}

	class ItemHolder {

		public TextView descriptionView;
		public TextView timeView;
		public TextView amountView;
	}
}
