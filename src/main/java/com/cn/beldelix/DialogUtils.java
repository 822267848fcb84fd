package com.cn.beldelix;

import android.app.AlertDialog;

import com.cn.CnApplication;
import com.cn.ui.R;

public class DialogUtils {
    /**
     * Commas in the message become line breaks; a null message shows no dialog. The dialog is
     * built on the application context, not an activity.
     */
    public static void showResultDialog(String msg, String title) {
        if (msg != null) {
            msg = msg.replace(",", "\n");
            Logger.d(msg);
            AlertDialog dialog = new AlertDialog.Builder(CnApplication.getInstance()).setTitle(title).setMessage(msg)
                    .setNegativeButton(Globals.getResourceString(R.string.dialog_know_btn_text), null).create();
            dialog.show();
        }
    }
}
