/*
 * Builds an untitled dialog with a transparent window background that shows the loading layout and
 * stays open on outside touches; setLoadingText replaces its message.
 */
package com.cn.ui.controls;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.cn.ui.R;

public class LoadingDialog extends Dialog {

	private TextView loadingTextView;
	
	public LoadingDialog(Context context) {
		super(context);
		
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		
		this.setCanceledOnTouchOutside(false);

		this.setContentView(R.layout.loading_dialog_layout);		
		loadingTextView=(TextView)this.findViewById(R.id.loadingTextView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

	}
	
	public void setLoadingText(String text){
		loadingTextView.setText(text);
	}

}
