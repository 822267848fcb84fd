/*
 * Backs a ListView with an append-only in-memory list of Bank items, each row inflated from
 * bank_selector_listview_item and showing the bank name; entries cannot be removed once added.
 */
package com.cn.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cn.model.Bank;
import com.cn.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for the bank selector; each row shows the bank name.
 */
public class BankSelectorListViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Bank> dataList = new ArrayList<Bank>();

	public BankSelectorListViewAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void addItem(Bank item) {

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

		// Position doubles as the id, since entries never move or go away.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Only a null convertView inflates a new row; recycled rows just get new text.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.bank_selector_listview_item, parent, false);
		}

		TextView bankNameView = (TextView) convertView.findViewById(R.id.bankNameView);
		bankNameView.setText(dataList.get(position).getBankName());

		return convertView;
	}
}
