package com.cn.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.cn.ui.R;

public class DialogUtils {
    /**
     * Commas in the message become line breaks; a null message shows no dialog. The dialog is
     * built on the given activity, as a dialog needs an activity's window.
     */
    public static void showResultDialog(Context context, String msg, String title) {
        if (msg != null) {
            msg = msg.replace(",", "\n");
            Logger.d(msg);
            AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                    .setNegativeButton(Globals.getResourceString(R.string.dialog_know_btn_text), null).create();
            dialog.show();
        }
    }
}
