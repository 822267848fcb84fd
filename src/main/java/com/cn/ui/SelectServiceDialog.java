/*
 * Shows a centered, untitled dialog for one of a coach's two paid services. The title, description
 * and price come from the Coach chosen by serviceType, and the avatar loads from the coach's image
 * URL. The OK button dismisses the dialog and opens AskActivity with the coach and the service
 * type. The layout is set in the constructor, so onCreate can look up its views.
 */
package com.cn.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.model.Coach;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 选择购买服务列表
 */
public class SelectServiceDialog extends Dialog implements View.OnClickListener
{
	private ImageView avatarView;
	private TextView titleView;
	private TextView descriptionView;
	private TextView priceView;
	private Button okBtn;
	
	private DisplayImageOptions options;
	private Coach item;
	/**
	 * Only 1 and 2 fill the title, description and price; any other value leaves those texts as
	 * the layout gives them, while the avatar still loads.
	 */
	private int serviceType;
	
	public SelectServiceDialog(Context context, Coach item, int serviceType)
	{
		super(context);
		this.item = item;
		this.serviceType = serviceType;
		// The no-title feature must be requested before setContentView adds content to the window,
		// so it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setGravity(Gravity.CENTER);
		setContentView(R.layout.select_service_dialog_layout);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		avatarView = (ImageView)findViewById(R.id.avatarView);
		titleView = (TextView)findViewById(R.id.titleView);
		descriptionView = (TextView)findViewById(R.id.descriptionView);
		priceView = (TextView)findViewById(R.id.priceView);
		okBtn = (Button)findViewById(R.id.okBtn);
		
		okBtn.setOnClickListener(this);
		options= new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.logo)
			.showImageForEmptyUri(R.drawable.logo)
			.showImageOnFail(R.drawable.logo)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		
		switch(serviceType)
		{
			case 1: //技能指导和诊断服务
				titleView.setText(item.getNickName() + "技能指导和诊断");
				descriptionView.setText("服务介绍：指导和诊断你的运动方法和技能");
				// The price is shown with two decimals, so a price of 12.5 appears as "￥12.50/次".
				priceView.setText(String.format("￥%.2f/次", item.getPrice1()));
				break;
			case 2: //训练点评服务
				titleView.setText(item.getNickName() + "训练点评服务");
				descriptionView.setText("服务介绍：对训练视频进行点评服务");
				priceView.setText(String.format("￥%.2f/次", item.getPrice2()));
				break;
		}
		// The logo stands in while the avatar loads, when its URL is empty and when loading fails.
		ImageLoader.getInstance().displayImage(item.getAvatar(), avatarView, options);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.okBtn:
				dismiss();
				Intent intent = new Intent(getContext(), AskActivity.class);
				intent.putExtra("ServiceType", serviceType);
				Bundle bundle = new Bundle();
				// The coach is passed as a Serializable under "com.cn.model.coach", and the
				// service type under "ServiceType". AskActivity reads these keys.
				bundle.putSerializable("com.cn.model.coach", item);
				intent.putExtras(bundle);
				getContext().startActivity(intent);
				break;
		}
	}
}
