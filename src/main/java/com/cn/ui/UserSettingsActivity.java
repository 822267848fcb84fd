/*
 * Shows account settings: the current user's mobile number and entries that open the mobile,
 * password and about screens. Changing the mobile number is started for a result, so the number
 * shown can be refreshed when that screen returns RESULT_OK. The password and about screens are
 * started without a result. Quitting asks for confirmation, then logs out through the application
 * object and closes this screen with RESULT_OK.
 */
package com.cn.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.CnApplication;
import com.cn.model.RequestCoder;
import com.cn.utils.Globals;

public class UserSettingsActivity extends Activity implements View.OnClickListener {
	private LinearLayout titleLeft;
	private LinearLayout changePwdBtn;
	private LinearLayout aboutBtn;
	private Button quitBtn;
	private TextView mobileView;
	private LinearLayout changeMobileBtn;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_settings);
		
		TextView titleCenter = (TextView) findViewById(R.id.title_center);
		titleCenter.setText(Globals.getResourceString(R.string.user_settings_title));
		
		titleLeft = (LinearLayout) findViewById(R.id.title_left);
		changePwdBtn = (LinearLayout) findViewById(R.id.changePwdBtn);
		aboutBtn = (LinearLayout) findViewById(R.id.aboutBtn);
		quitBtn = (Button) findViewById(R.id.quitBtn);
		
		changeMobileBtn = (LinearLayout) findViewById(R.id.changeMobileBtn);
		mobileView = (TextView) findViewById(R.id.mobileView);
		
		titleLeft.setOnClickListener(this);
		changePwdBtn.setOnClickListener(this);
		aboutBtn.setOnClickListener(this);
		quitBtn.setOnClickListener(this);
		changeMobileBtn.setOnClickListener(this);
		
		// The number is read from the shared current user, and onActivityResult reads it again
		// after a successful mobile change.
		mobileView.setText(CnApplication.getInstance().getCurrentUser().getMobile());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.title_left:
				finish();
				break;
			case R.id.changeMobileBtn:
				// intent is declared in this case and reused by the later cases, because a switch
				// shares one scope. Moving this case below them would leave those assignments
				// before the declaration, and the code would not compile.
				Intent intent = new Intent(this, UserSetMobileActivity.class);
    			// Request code USER_UPDATE_CODE_FOR_MOBILE must match the case in onActivityResult, or the shown number
    			// is never refreshed.
    			startActivityForResult(intent, RequestCoder.USER_UPDATE_CODE_FOR_MOBILE);
				break;
			case R.id.changePwdBtn:
				intent = new Intent(this, UserChangePasswordActivity.class);
				startActivity(intent);
				break;
			case R.id.aboutBtn:
				intent = new Intent(this, AboutActivity.class);
				startActivity(intent);
				break;
			case R.id.quitBtn:
				// The dialog only asks; nothing changes unless the positive button is pressed.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(Globals.getResourceString(R.string.user_settings_quit_text));
				builder.setTitle(Globals.getResourceString(R.string.dialog_info_title));
				builder.setPositiveButton(Globals.getResourceString(R.string.ok_btn_text),
				        new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	dialog.dismiss();
				            	// doLogout runs before setResult and finish, so the caller gets
				            	// RESULT_OK only after it has returned.
				            	CnApplication.getInstance().doLogout();
				            	UserSettingsActivity.this.setResult(RESULT_OK);
				           	 UserSettingsActivity.this.finish();
				            }
				        });
				builder.setNegativeButton(Globals.getResourceString(R.string.cancle_btn_text),
				        new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				                dialog.dismiss();
				            }
				        });
				builder.show();
				break;
		}
	}
	
	@Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
        // Cancelled returns leave the shown number as it was, and request codes other than the
        // mobile one are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {  
                case RequestCoder.USER_UPDATE_CODE_FOR_MOBILE:
                	mobileView.setText(CnApplication.getInstance().getCurrentUser().getMobile());
                    break;
            }
        }
    }
}
