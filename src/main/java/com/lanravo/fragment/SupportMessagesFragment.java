/*
 * Shows the signed-in user's support tickets as a vertical list. When the view is created it reads
 * the stored user and wires a link view to a Yes/No dialog that can open a fixed web page in the
 * browser. It then shows a progress modal and asks the user API for that user's tickets. The
 * callback fills the list on success or logs the error on failure, and in both cases it dismisses
 * the modal only if it is still attached.
 */
package com.lanravo.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.User;
import com.lanravo.support.SupportMessageAdapter;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;

import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SupportMessagesFragment extends BaseHomeFragment {

  /**
   * Fragment-manager tag under which the progress modal is shown and looked up.
   */
  private static final String  TAG_CHECK_CODE          = "CHECK_CODE";
  RecyclerView                 mList;
  UserApi                      mUserApi;
  User                         mUser;
  ProgressModalDialog          progressModalDialog;

  public static SupportMessagesFragment newInstance() {
    return new SupportMessagesFragment();
  }

  @Override
  public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
    super.onCreateView(aInflater, aContainer, aSavedInstanceState);
    View result = aInflater.inflate(R.layout.skz_fragment_support_messages, aContainer, false);
    // The ticket request below calls mUser.getId(), so a user must already be stored in
    // preferences before this view is created.
    LanravoUserPreferences prefs = new LanravoUserPreferences(getActivity().getApplicationContext());
    mUser = prefs.getUser();

    // The dialog is built once per view and only shown when the link is tapped. Both buttons
    // dismiss it, and Yes first starts a VIEW intent for the page.
    final Dialog dialog = new AlertDialog.Builder(getActivity())
    .setNegativeButton("No", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    })
    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        final Intent viewIntent =  new Intent("android.intent.action.VIEW",
            Uri.parse("http://www.arcade-portal.example/"));
        startActivity(viewIntent);
        dialog.dismiss();
      }
    })
    .setMessage("Would you like to view this page in your browser?")
    .create();
    byIdWithClick(result, R.id.skz_lanravo_link, new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.show();
      }
    });

    mList = byId(result, R.id.skz_messages_holder);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    mList.setLayoutManager(layoutManager);
    mUserApi = ApiClient.getInstance(getActivity()).user();

    // The modal is shown before the request starts so it covers the empty list until one of the
    // callbacks runs.
    progressModalDialog = ProgressModalDialog.newInstance();
    progressModalDialog.show(getFragmentManager(), TAG_CHECK_CODE);
    mUserApi.getSupportTickets(mUser.getId(), new Callback<SupportTicket[]>() {

      @Override
      public void success(SupportTicket[] aTickets, Response aResponse) {
        // Arrays.asList wraps the array, so the adapter lists tickets in the order the server sent
        // them, and an empty array gives an empty list.
        SupportMessageAdapter adapter = new SupportMessageAdapter(Arrays.asList(aTickets));
        mList.setAdapter(adapter);
        // The isAdded check skips dismissing a modal that is no longer attached.
        // dismissAllowingStateLoss still works if the response arrives after the host has saved
        // its state.
        if (progressModalDialog.isAdded()) progressModalDialog.dismissAllowingStateLoss();
      }

      @Override
      public void failure(RetrofitError error) {
        Timber.e(error, "Could not get Support Messages");
        // On failure no adapter is set, so the list stays empty once the modal is gone.
        if (progressModalDialog.isAdded()) progressModalDialog.dismissAllowingStateLoss();
      }
    });
    return result;
  }

  @Override
  public String getTitle() {
    return getString(R.string.skz_menu_support_messages);
  }

}
