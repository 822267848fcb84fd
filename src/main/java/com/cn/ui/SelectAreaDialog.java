/*
 * Lets the user pick one hot city on a wheel picker. The constructor fills the picker from the
 * application's hot-city list and preselects the entry equal to selectText. The OK button writes
 * the chosen name into targetView before closing, while cancel only closes.
 */
package com.cn.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.cn.CnApplication;
import com.cn.model.City;

import java.util.List;

/**
 * 选择所在地：从热点城市中选一个，确定后写入调用方给的TextView
 */
public class SelectAreaDialog extends Dialog implements View.OnClickListener {

	private NumberPicker cityPicker;
	private TextView targetView;
	private String[] cityNames;

	public SelectAreaDialog(Context context, String selectText, TextView targetView) {
		super(context);
		this.targetView = targetView;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.select_area_dialog_layout);
		this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		List<City> list = CnApplication.getInstance().getHotCityList();
		cityNames = new String[list.size()];
		// Stays 0 when selectText matches no city name, so the first city is shown; with duplicate
		// names the last match wins.
		int selected = 0;
		for (int i = 0; i < list.size(); i++) {
			cityNames[i] = list.get(i).getCityName();
			if (cityNames[i].equals(selectText)) {
				selected = i;
			}
		}
		cityPicker = (NumberPicker) findViewById(R.id.id_city);
		cityPicker.setDisplayedValues(cityNames);
		cityPicker.setMinValue(0);
		cityPicker.setMaxValue(cityNames.length - 1);
		cityPicker.setValue(selected);
		cityPicker.setWrapSelectorWheel(false);

		findViewById(R.id.okBtn).setOnClickListener(this);
		findViewById(R.id.cancleBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.okBtn:
			// getValue lies in 0..length-1 and is a valid index into cityNames, because the
			// displayed values and the range were both set from that array.
			targetView.setText(cityNames[cityPicker.getValue()]);
			dismiss();
			break;
		case R.id.cancleBtn:
			dismiss();
			break;
		}
	}
}
