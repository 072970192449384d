package com.elmefen;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.elmefen.AdControl.OnDialogCreateListener;

/**
 * Base of the SDK's dialogs: no title, and each new dialog is reported to the listener so that
 * AdControl can close it later. The context is static: the browsers read the last one given.
 */
public class CustomDialog extends Dialog {

	protected static Context context;
	protected OnDialogCreateListener onDialogCreateListener;

	public CustomDialog(Context context, OnDialogCreateListener onDialogCreateListener) {
		super(context);
		CustomDialog.context = context;
		this.onDialogCreateListener = onDialogCreateListener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (onDialogCreateListener != null) {
			onDialogCreateListener.onDialogCreate(this);
		}
	}
}
