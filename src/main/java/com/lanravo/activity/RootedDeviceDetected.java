/*
 * Opens an alert dialog about a rooted device as soon as the activity is created. The dialog has a
 * single OK button and no cancel button, and tapping OK finishes the activity.
 */
package com.lanravo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;

import com.lanravo.R;
import com.lanravo.fragment.dialog.GeneralAlertDialog;

public class RootedDeviceDetected extends ActionBarActivity
{
	@Override
	public void onCreate(final Bundle aState)
	{
		super.onCreate(aState);
		GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(
			R.string.skz_block_root_device_title,
			R.string.skz_block_root_device_message,
			R.string.skz_ok);

		// These are static calls on GeneralAlertDialog, not on this dialog instance, and they are
		// made before show().
		GeneralAlertDialog.setShowCancelButton(false);
				GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener()
				{
					@Override
					public void onDialogPositiveClick(DialogFragment aDialog)
					{
						getSelf().finish();
					}

					@Override
					public void onDialogNegativeClick(DialogFragment aDialogFragment)
					{
					}
				});
		dialog.show(getSupportFragmentManager());
	}

	/**
	 * Gives the anonymous listener a reference to this activity, since this inside the listener
	 * refers to the listener itself.
	 */
	public Activity getSelf()
	{
		return this;
	}
}
