/*
 * Progress dialog that ProgressUtil builds and shows; it is always cancelable, so the back key
 * fires cancelListener, while a touch outside cancels only when cancelOnTouchOutside is true.
 */
package com.velmenex.mobile.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

// A progress dialog with a message; the back key cancels it.
public class ProgressHUD extends ProgressDialog {

    public ProgressHUD(Context context, CharSequence message, boolean cancelOnTouchOutside,
            DialogInterface.OnCancelListener cancelListener) {
        super(context);
        setMessage(message);
        setCancelable(true);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        setOnCancelListener(cancelListener);
    }
}
