/*
 * Base for Retrofit callbacks that forwards each result to two abstract methods. On failure, when
 * a live fragment manager is present, it first shows at most one piece of UI. A 403 named
 * PERMISSION_DENIED gets the app-disabled screen. Otherwise the account switcher appears when
 * sign-on is allowed and either the body could not be converted or no grant is stored. Failing
 * both, the generic error dialog is shown if enabled. The subclass failure then always runs, with
 * the error wrapped in a LanravoError.
 */
package com.lanravo.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.lanravo.fragment.AppDisabledFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.SwitchAccounts;
import com.lanravo.util.LanravoPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public abstract class LanravoCallback<T> implements Callback<T>
{
	private final int LANRAVO_APP_BLOCK_HTTP_ERROR = 403;

	private final Context applicationContext;
	private final FragmentManager fragmentManager;
	private final boolean showDefaultErrorDialog;
	private final boolean allowSignOn;

	public LanravoCallback(Context applicationContext, FragmentManager fragmentManager, boolean showDefaultErrorDialog, boolean allowSignOn)
	{
		this.applicationContext = applicationContext;
		this.fragmentManager = fragmentManager;
		this.showDefaultErrorDialog = showDefaultErrorDialog;
		this.allowSignOn = allowSignOn;
	}

	public LanravoCallback(FragmentActivity aActivity, boolean showDefaultErrorDialog, boolean allowSignOn)
	{
		// A null activity leaves both fields null, which makes failure skip all UI and only call
		// the subclass.
		if (aActivity != null)
		{
			this.applicationContext = aActivity.getApplicationContext();
			this.fragmentManager = aActivity.getSupportFragmentManager();
		}else
		{
			this.applicationContext = null;
			this.fragmentManager = null;
		}
		this.showDefaultErrorDialog = showDefaultErrorDialog;
		this.allowSignOn = allowSignOn;
	}

	public LanravoCallback(FragmentActivity aActivity)
	{
		// By default the error dialog and the sign-on prompt are both enabled.
		this(aActivity, true);
	}

	public LanravoCallback(FragmentActivity aActivity, boolean showDefaultErrorDialog)
	{
		this(aActivity, showDefaultErrorDialog, true);
	}

	@Override
	public void success(T t, Response response)
	{
		success(t);
	}

	@Override
	public void failure(RetrofitError error)
	{
		com.lanravo.model.Error lanravoError = GeneralAlertDialog.errorFromRetrofitError(error);
		Response response = error.getResponse();

		// The manager must exist and not be destroyed, so that no fragment transaction is
		// committed after its host is gone.
		if(fragmentManager != null && !fragmentManager.isDestroyed())
		{
			LanravoPreferences globalPrefs = LanravoPreferences.instance(applicationContext);

			if(response != null && lanravoError != null && response.getStatus() == LANRAVO_APP_BLOCK_HTTP_ERROR && "PERMISSION_DENIED".equals(lanravoError.name))
			{
				fragmentManager.beginTransaction().add(new AppDisabledFragment(), "appDisabledFragment").commit();	
			}
			//Show the popup to sign back in to the application
			else if(allowSignOn && (RetrofitError.Kind.CONVERSION.equals(error.getKind()) || globalPrefs.getGrant() == null))
			{
				SwitchAccounts switchAccounts = new SwitchAccounts();
				switchAccounts.setExitOnCancel(true);
				fragmentManager.beginTransaction().add(switchAccounts, "dialog").commit();
			}
			else if(showDefaultErrorDialog)
			{
				GeneralAlertDialog.newInstance(error).show(fragmentManager);
			}
		}

		failure(new LanravoError(error));
	}

	public abstract void success(T t);

	public abstract void failure(LanravoError aError);
}
