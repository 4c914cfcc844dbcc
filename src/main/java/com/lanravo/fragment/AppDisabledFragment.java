package com.lanravo.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.util.LanravoPreferences;

/**
 * Shown when this version of the game has been disabled.
 * <p>
 * Clicking the description text opens the game's web page so the user can update the game.
 * <p>
 * Tapping outside of the dialog has no function.
 */
public class AppDisabledFragment extends OverlayDialogFragment {

  @Override
  public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedState) {
    super.onCreateView(aInflater, aContainer, aSavedState);

    // Without this a tap outside would dismiss the dialog, and dismissing kills the process.
    getDialog().setCanceledOnTouchOutside(false);

    View result = aInflater.inflate(R.layout.app_disabled_fragment, aContainer, false);
    TextView dialogMessage = (TextView) result.findViewById(R.id.dialog_blocked_app_description);
    dialogMessage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The game page is built from the stored game id, so the user can reach an update from
        // inside the disabled screen.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://games.gamehub.example/game/"
            + LanravoPreferences.instance(getActivity()).getGameId())));
      }
    });

    return result;
  }

  /**
   * Cut off the game. The game has been disabled for this version of the client so the app needs to be
   * updated.
   *
   * @param dialog ignored.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    // Any dismissal, including the back button, ends the whole process, so the disabled version
    // can never be used past this dialog.
    android.os.Process.killProcess(android.os.Process.myPid());
  }

}
