/*
 * Hosts the welcome screen. When launched with startup errors, it only lists them in a dialog
 * whose OK button exits the app. Otherwise it loads the stored user and preferences, builds a
 * MatchManager and, on a fresh start, picks the welcome fragment to show. mManager is set only on
 * that normal path, and onStart uses it to decide whether to join SingletonBus. The activity also
 * answers the reset-password callback with a confirmation dialog.
 */
package com.lanravo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lanravo.R;
import com.lanravo.api.MatchManager;
import com.lanravo.api.SingletonBus;
import com.lanravo.fragment.WelcomeExistingFragment;
import com.lanravo.fragment.WelcomeFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.model.User;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import java.util.ArrayList;

/**
 * Welcome Activity Provides interface between API and UI
 */
public class WelcomeActivity extends PassthroughActivity implements ForgotLoginDialog.ResetPasswordListener
{

	public static final String SIGN_IN_EXISTING = "lanravo.sign_in_existing";
	/**
	 * Intent extra key for a list of startup error strings; a non-empty list switches onCreate to
	 * the error-only path.
	 */
	public static String STARTUP_ERRORS         = "lanravo_startup_errors";
	public static String EMULATOR_ERROR         = "lanravo_emulator_error";
	/**
	 * Stays null on the startup-error path and is cleared in onDestroy, which is what onStart
	 * checks before registering on the bus.
	 */
	public MatchManager  mManager;
	public User          mUser;
	private LanravoUserPreferences mPref;
	private LanravoPreferences globalPref;

	@Override
	public void onCreate(Bundle aState)
	{
		super.onCreate(aState);
		ArrayList<String> errors = getIntent().getStringArrayListExtra(STARTUP_ERRORS);
		if(errors != null && errors.size() > 0)
		{
			// errors.toString() gives e.g. "[a, b]"; removing the brackets and turning each comma
			// into a newline prints one error per line, "a" then " b", keeping the space after
			// each comma.
			new AlertDialog.Builder(this)
							.setTitle(R.string.skz_integration_menu_alert)
							.setMessage(getString(R.string.skz_integration_menu_failure_dialog) + "\n" +
										errors.toString()
												.replace("[", "")
												.replace("]", "")
												.replace(",", "\n"))
							.setPositiveButton(R.string.skz_debug_menu_ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									GameUtils.exitLanravo(WelcomeActivity.this);
								}
							}).show();
		}
		else
		{
			mManager = new MatchManager(this);
			mPref = LanravoUserPreferences.instance(this);
			globalPref = LanravoPreferences.instance(this);
			mUser = mPref.getUser();
			// Skipped when state is restored, so no second welcome fragment transaction is pushed
			// on recreation.
			if(aState == null)
			{
				checkUserState();
			}
		}
	}

	public void checkUserState()
	{
		// A stored grant without a logged-in user is shown as a connection error; only OK is
		// offered, and it reruns this same check, while the negative handler does nothing.
		if(!mPref.isLoggedIn() && globalPref.getGrant() != null)
		{
			GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener()
			{
				@Override
				public void onDialogPositiveClick(DialogFragment dialog)
				{
					checkUserState();
				}

				@Override
				public void onDialogNegativeClick(DialogFragment dialog)
				{

				}
			};

			GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(null, GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
			dialog.setListener(listener);
			dialog.setShowCancelButton(false);
			dialog.setShowOkButton(true);
			dialog.show(getSupportFragmentManager());
		}
		else
		{
			// The existing-user screen needs both a stored user and the logged-in flag; anything
			// else gets the plain welcome fragment.
			setFragment(mUser != null && mPref.isLoggedIn() ? WelcomeExistingFragment.newInstance(mUser) : new WelcomeFragment());
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if(mManager != null)
		{
			// Registration is made on every start and undone in onStop, with the bus unpaused only
			// in between.
			SingletonBus.INSTANCE.register(this);
			SingletonBus.INSTANCE.setPaused(false);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Nothing registers on the startup-error path, so unregister may throw here; it
		// is caught so onStop still completes.
		try
		{
			SingletonBus.INSTANCE.unregister(this);
			SingletonBus.INSTANCE.setPaused(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mManager = null;
	}

	public MatchManager getManager()
	{
		return mManager;
	}

	private void setFragment(Fragment aFragment)
	{

		// Each call replaces the container content under one fixed tag and pushes a back stack
		// entry named "welcome".
		getSupportFragmentManager().beginTransaction().replace(R.id.contents_container, aFragment, "SKZ_WELCOME_FRAGMENT").addToBackStack("welcome").commit();
	}

	@Override
	public void onBackPressed()
	{
		// Back is ignored only while the FTUE fragment shows with its back button hidden; in every
		// other case it exits the app rather than popping the back stack.
		Fragment FTUEFrag = getSupportFragmentManager().findFragmentByTag("SKZ_FTUE_FRAGMENT");
		if(FTUEFrag != null)
		{
			View backButton = FTUEFrag.getView().findViewById(R.id.skz_ftue_back_btn);
			if(backButton.getVisibility() == View.GONE)
			{
				return;
			}
		}
		
		GameUtils.exitLanravo(this);

	}

	@Override
	public void resetPasswordRequestSent()
	{
		GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_password_reset_sent, false, true, false);
		dialog.show(getSupportFragmentManager());
	}
}
