/*
 * Builds a ProgressHUD with the text of a string resource and shows it at once; the caller keeps
 * the returned dialog to dismiss it.
 */
package com.velmenex.mobile.ui;

import android.content.Context;
import android.content.DialogInterface;

public class ProgressUtil {

    public static ProgressHUD show(Context context, int messageId, boolean cancelOnTouchOutside,
            DialogInterface.OnCancelListener cancelListener) {
        ProgressHUD hud = new ProgressHUD(context, context.getText(messageId), cancelOnTouchOutside,
                cancelListener);
        hud.show();
        return hud;
    }
}
