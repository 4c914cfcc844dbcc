/*
 * Lets the signed-in user replace their avatar image and username, then either reports back or
 * starts a first match. onAttach loads the stored user and the API clients, and onCreateView
 * builds the screen from the layout id passed to newInstance. The Next button picks one path:
 * upload the picked bitmap, patch the username, look up tournaments, or finish. Network callbacks
 * chain these steps: an avatar upload can lead to the username patch, which can lead to the match
 * lookup, and each step shows or dismisses the progress modal. mBitmap is set only by the Picasso
 * target after a gallery pick, and mStartGameOnFinish must be set before the view is created.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Tournament;
import com.lanravo.model.TournamentCategory;
import com.lanravo.model.User;
import com.lanravo.react.ReactStyleManagerModule;
import com.lanravo.react.LanravoModule;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Fragment allowing user to choose a new avatar image. Not guaranteed to
 * be full-screen.
 */
public class PickAvatarFragment
        extends OverlayDialogFragment
{
  /**
   * Not stored in the arguments bundle, so it must be called before onCreateView, which reads it
   * to choose the screen variant; when true, the flow ends in a tournament lookup instead of
   * completeFlow.
   */
  public void setStartGameOnFinish(boolean aStartGameOnFinish) {
    mStartGameOnFinish = aStartGameOnFinish;
  }

  /**
   * Implemented by the target fragment; completeFlow hands it mUser, which is the server's copy
   * after a successful username patch and otherwise may still be the copy read from preferences at
   * attach time.
   */
  public interface PickAvatarListener
  {
    void onPickComplete(User aUser);
  }

  /**
   * Request code that onActivityResult matches against the image chooser's result.
   */
  private static final int SELECT_PICTURE = 1;
  /**
   * Bundle keys written by newInstance and read back in onCreateView and onActivityCreated.
   */
  private static final String ARG_LAYOUT_ID = ".layoutID";
  private static final String ARG_BG_ID = ".backgroundID";
  private static final String ARG_FULLSCREEN = ".fullscreen";
  private PickAvatarListener       mListener;
  private Bitmap                   mBitmap;
  private ImageView                mAvatar;
  private EditText                 mUsername;
  private User                     mUser;
  private UserApi                  mUserApi;
  private LanravoApi                lanravoApi;
  private LanravoUserPreferences    mPrefs;
  private boolean                  mStartGameOnFinish = false;
  /**
   * Filled only by the tournament category callback; joinMatch serializes it into the HomeActivity
   * intent.
   */
  private Tournament minCostTournament;
  private String requestTransactionId = UUID.randomUUID().toString();

  /**
   * @param aLayoutID Layout id, which must contain all necessary views.
   * @param aBackgroundID Drawable reference id.
   * @param aFullscreen Go full screen, when true.
   * @return Instance of PickAvatarFragment.
   */
  public static PickAvatarFragment newInstance(@LayoutRes int aLayoutID,
                                               @DrawableRes int aBackgroundID,
                                               boolean aFullscreen)
  {
    // Settings go into the arguments bundle rather than fields, so the fragment framework restores
    // them if the fragment is recreated.
    PickAvatarFragment frag = new PickAvatarFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_LAYOUT_ID, aLayoutID);
    args.putInt(ARG_BG_ID, aBackgroundID);
    args.putBoolean(ARG_FULLSCREEN, aFullscreen);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // serves for keyboard status on activity creating
    getActivity().getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  /**
   * Sets ADJUST_NOTHING rather than whatever mode the window had before onCreate changed it to
   * ADJUST_RESIZE.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    // serves for keyboard status on activity destroying
    getActivity().getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
  }

  @Override
  public void onAttach(Activity aActivity)
  {
    // onAttach runs before onCreateView, so mUser, mPrefs and both API clients are ready when the
    // view is filled in.
    super.onAttach(aActivity);
    mPrefs = LanravoUserPreferences.instance(aActivity);
    mUser = mPrefs.getUser();
    mUserApi = ApiClient.getInstance(aActivity).user();
    lanravoApi = ApiClient.getInstance(aActivity).api();
    // Without a target fragment that implements PickAvatarListener, mListener stays null and
    // completeFlow reports nothing.
    if (getTargetFragment() instanceof PickAvatarListener) {
      mListener = (PickAvatarListener) getTargetFragment();
    }
  }

  @Override
  public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer,
                           Bundle aSavedState)
  {
    super.onCreateView(aInflater, aContainer, aSavedState);
    int layoutID = getArguments().getInt(ARG_LAYOUT_ID);
    View result = aInflater.inflate(layoutID, aContainer, false);
    ImageView bg = byId(result, R.id.skz_pick_avatar_bg);
    // The normal variant loads the background drawable scaled to fit; the match-start variant
    // hides the background image, clears the scroll container's background and consumes every
    // touch so its contents can't be scrolled.
    if (!mStartGameOnFinish) {
      int bgID = getArguments().getInt(ARG_BG_ID);
      Picasso.with(getActivity())
          .load(bgID).fit().into(bg);
    } else {
      ScrollView container = byId(result, R.id.contents_container);
      container.setBackground(null);
      container.setVerticalScrollBarEnabled(false);
      container.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          return true;
        }
      });
      bg.setVisibility(View.INVISIBLE);
    }
    mAvatar = byId(result, R.id.skz_avatar);
    mUsername = byId(result, R.id.skz_username);
    // Shows the current avatar from its URL; onBitmapLoaded later replaces it with a picked image.
    Picasso.with(mAvatar.getContext())
        .load(mUser.getAvatarUrl())
        .into(mAvatar);
    mUsername.setText(mUser.getUsername());
    // Users who may not rename get a disabled field with no compound drawables, so its text keeps
    // the stored name.
    if (!mUser.getCanUpdateUsername()) {
      mUsername.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      mUsername.setEnabled(false);
    }
    byIdWithClick(result, R.id.skz_avatar_choose,
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                SELECT_PICTURE);
          }
        });
    byIdWithClick(result, R.id.skz_btn_next,
        new View.OnClickListener()
        {
          @Override
          public void onClick(View aView)
          {
            // Sent before any branch, so in production every Next press sends the identity link
            // event, even one that does nothing else.
            if (LanravoPreferences.instance(getActivity()).isProductionEnvironment()) {
              TrackManager.initTracker(getActivity().getApplicationContext());
              TrackManager.sendIdentityLinkEvent(mPrefs.getUser().getId());
            }
            // Priority order: picked image, then changed name, then match, then finish. If both
            // the image and the name changed, only the upload starts here, and its success
            // callback then calls updateUsername.
            if (mBitmap != null) {
              uploadAvatar();
            } else if (hasUpdatedUsername()) {
              // More than 26 characters shows the limit alert; 2 to 26 characters sends the patch;
              // an empty or one-character name does nothing.
              if (mUsername.getText().toString().length() > 26) {
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_username_length_exceed_limit, false, true);
                dialog.show(getFragmentManager());
              } else if (mUsername.getText().toString().length() > 1) {
                updateUsername();
              }
            } else if (mStartGameOnFinish){
              beginFTUEMatch();
            } else {
              completeFlow();
            }
          }
        });

    // Only the standard layout gets the colors and fonts from ReactStyleManagerModule; other
    // layouts keep their own styling.
    if (layoutID == R.layout.fragment_pick_avatar) {
      setupPickAvatarTheme(result);
    }

    return result;
  }
  
  /**
   * Font names map to asset paths, e.g. a name "X" loads "fonts/X.otf"; createFromAsset throws if
   * that asset doesn't exist.
   */
  private void setupPickAvatarTheme(View aResult) {
    int savedSecondaryColor, savedTextColorPrimary, savedTextColorSecondary;
    String primaryFontType, secondaryFontType;
    savedSecondaryColor = ReactStyleManagerModule.getColorForConstant("viewSecondaryColor", getContext().getApplicationContext());
    ReactStyleManagerModule.getColorForConstant("viewPrimaryColor", getContext().getApplicationContext());
    savedTextColorSecondary = ReactStyleManagerModule.getColorForConstant("textColorSecondary", getContext().getApplicationContext());
    savedTextColorPrimary = ReactStyleManagerModule.getColorForConstant("textColorPrimary", getContext().getApplicationContext());
    secondaryFontType = ReactStyleManagerModule.getFontForConstant("fontSecondary", getContext().getApplicationContext());
    primaryFontType = ReactStyleManagerModule.getFontForConstant("fontPrimary", getContext().getApplicationContext());

    FontTextView changeLabel = byId(aResult, R.id.you_can_always_change);
    FontTextView pickNameAndAvatar = byId(aResult, R.id.skz_pick_name_and_avatar);
    Button nextButton = byId(aResult, R.id.skz_btn_next);
    LinearLayout modal = byId(aResult, R.id.skz_ftue_modal_bg);
    FrameLayout container = byId(aResult, R.id.container);

    // The outer container is made transparent so only the modal panel shows the secondary color.
    container.setBackgroundColor(Color.TRANSPARENT);
    modal.setBackgroundColor(savedSecondaryColor);
    pickNameAndAvatar.setTextColor(savedTextColorSecondary);
    mUsername.setTextColor(savedTextColorSecondary);
    nextButton.setTextColor(savedTextColorPrimary);

    Typeface secondaryFont = Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/" + secondaryFontType + ".otf");
    mUsername.setTypeface(secondaryFont);
    nextButton.setTypeface(secondaryFont);

    Typeface primaryFont = Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/" + primaryFontType + ".otf");
    changeLabel.setTypeface(primaryFont);
    pickNameAndAvatar.setTypeface(primaryFont);
  }

  /**
   * Exact, case-sensitive comparison with the stored name, so an added space or a change of case
   * counts as an update.
   */
  private boolean hasUpdatedUsername() {
    return !mUser.getUsername().equals(mUsername.getText().toString());
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    Bundle args = getArguments();
    // Full-screen instances call setFullscreen and later dismiss themselves in completeFlow;
    // others set the activity title and leave closing to the host.
    if (args.getBoolean(ARG_FULLSCREEN)) {
      setFullscreen(true);
    } else {
      getActivity().setTitle(R.string.skz_profile_edit_title);
      Timber.d("Title: %s", getActivity().getTitle());
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Cancelled picks and null data are ignored. centerCrop scales the image so both sides cover
    // 640 and crops the middle: a 1280x960 photo becomes 853x640, then the central 640x640.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == SELECT_PICTURE) {
        if (data != null) {
          Picasso.with(getActivity())
                 .load(data.getData())
                 .resize(640, 640)
                 .centerCrop()
                 .into(mAvatarTarget);
        }
      }
    }
  }
  
  /**
   * Kept in a field because Picasso holds a Target only weakly. The progress modal opens in
   * onPrepareLoad and closes on either outcome; on success mBitmap is set, which makes the next
   * Next press upload.
   */
  private Target mAvatarTarget = new Target() {
    @Override
    public void onBitmapLoaded(Bitmap aBitmap, Picasso.LoadedFrom aLoadedFrom) {
      ProgressModalDialog.dismiss(getFragmentManager());
      mBitmap = aBitmap;
      mAvatar.setImageBitmap(mBitmap);
    }

    @Override
    public void onBitmapFailed(Drawable aDrawable) {
      ProgressModalDialog.dismiss(getFragmentManager());
    }

    @Override
    public void onPrepareLoad(Drawable aDrawable) {
      ProgressModalDialog.show(getFragmentManager());
    }
  };

  /**
   * The progress modal opens only after the JPEG has been written, so a write failure shows the
   * error alert with no modal left open and no request sent.
   */
  private void uploadAvatar() {
    try {
      TypedFile imageTypedFile =
          new TypedFile("image/jpeg", writeBitmapToFile(mBitmap));
      ProgressModalDialog.show(getFragmentManager());
      mUserApi.setAvatar(mUser.getId(), imageTypedFile, getAvatarCallback());
    } catch (IOException aException) {
      Timber.e(aException, "Failed to upload avatar!");
      GeneralAlertDialog dialog =
          GeneralAlertDialog.newInstance(R.string.skz_update_avatar_error, false, true);
      dialog.show(getFragmentManager());
    }
  }

  /**
   * Always writes the same path, avatar.jpg in the app's external Pictures directory. mkdirs
   * followed by delete leaves the parent directories in place and clears that path, whether it
   * held an old file or a directory that mkdirs just made. JPEG quality is 75.
   */
  private File writeBitmapToFile(Bitmap aBitmap) throws IOException
  {
    File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                         "avatar.jpg");
    file.mkdirs();
    file.delete();
    FileOutputStream out = new FileOutputStream(file);
    aBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
    out.flush();
    out.close();
    return file;
  }

  /**
   * On success, a changed name goes on to the patch and match mode goes on to the tournament
   * lookup. Otherwise the user refresh is sent, and completeFlow runs at once without waiting for
   * it; the modal opened by uploadAvatar stays up until getUserCallback dismisses it.
   */
  private Callback<User> getAvatarCallback()
  {
    return new LanravoCallback<User>(getActivity())
    {
      @Override
      public void success(User aUser)
      {
        if (hasUpdatedUsername()) {
          updateUsername();
        } else if (mStartGameOnFinish){
          beginFTUEMatch();
        } else {
          mUserApi.getUser(mUser.getId(), getUserCallback());
          completeFlow();
          LanravoModule.updateUser();
        }
      }

      @Override
      public void failure(LanravoError aLanravoError)
      {
        // Shows the same alert as a file write failure, so the user sees one message whether the
        // upload failed on the device or on the server.
        ProgressModalDialog.dismiss(getFragmentManager());
        GeneralAlertDialog dialog =
            GeneralAlertDialog.newInstance(R.string.skz_update_avatar_error, false, true);
        dialog.show(getFragmentManager());
      }
    };
  }
  
  /**
   * Stores the refreshed user in both mUser and preferences. Either outcome dismisses the modal
   * left open by the avatar upload.
   */
  private Callback<User> getUserCallback() {
    return new Callback<User>()
    {
      @Override
      public void success(User aUser, Response aResponse)
      {
        mUser = aUser;
        mPrefs.updateUser(aUser);
        ProgressModalDialog.dismiss(getFragmentManager());
      }

      @Override
      public void failure(RetrofitError aError)
      {
        GeneralAlertDialog dialog =
            GeneralAlertDialog.newInstance(R.string.skz_error_updating_user_information, false, true);
        dialog.show(getFragmentManager());
        Timber.e("Failed to update user information after changing avatar");
        ProgressModalDialog.dismiss(getFragmentManager());
      }
    };
  }

  /**
   * The modal opens after the request is queued; when renaming is not allowed, no request is sent
   * and only the alert appears.
   */
  private void updateUsername()
  {
    if (mUser.getCanUpdateUsername()) {
      UserApi.UserPatch userPatch = new UserApi.UserPatch();
      userPatch.username = mUsername.getText().toString();
      mUserApi.updateUser(mUser.getId(), userPatch, getUpdateUserCallback());
      ProgressModalDialog.show(getFragmentManager());
    } else {
      GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_username_can_change_once, false, true);
      dialog.show(getFragmentManager());
    }
  }

  private Callback<User> getUpdateUserCallback()
  {
    // The activity and fragment manager are captured when the request is made, and the callbacks
    // use those references instead of looking them up again.
    final FragmentActivity activity = getActivity();
    final FragmentManager fragmentManager = getFragmentManager();
    return new Callback<User>()
    {
      @Override
      public void success(User aUser, Response aResponse)
      {
        mUser = aUser;
        mPrefs.updateUser(aUser);
        // In match mode the modal is not dismissed here: beginFTUEMatch shows it again and
        // joinMatch or the lookup callbacks close it.
        if (mStartGameOnFinish) {
          beginFTUEMatch();
        } else {
          ProgressModalDialog.dismiss(fragmentManager);
          LanravoModule.updateUser();
          completeFlow();
        }
      }

      @Override
      public void failure(RetrofitError aError)
      {
        // Every failure, whatever its cause, is reported as the username already existing.
        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(getString(R.string.skz_username_already_exists));
        GeneralAlertDialog.setShowCancelButton(false);
        GeneralAlertDialog.setShowOkButton(true);
        dialog.show(activity.getSupportFragmentManager());

        ProgressModalDialog.dismiss(fragmentManager);
      }
    };
  }

  /**
   * Called from any step of the chain that ends in match mode; a category list containing no
   * type-"Z" tournaments ends the flow normally.
   */
  private void beginFTUEMatch() {
    ProgressModalDialog.show(getFragmentManager());
    lanravoApi.getTournamentCategories(getTournamentCategoryCallback());
  }

  /**
   * Scans each category whose type equals "Z", ignoring case, and keeps the tournament with the
   * strictly lowest fee, so ties keep the first one seen. For fees 50, 10 and 10, the first
   * tournament with fee 10 wins. The minimum restarts at Integer.MAX_VALUE for each such category,
   * so with several of them the choice comes from the last category that has tournaments.
   */
  private Callback<TournamentCategory[]> getTournamentCategoryCallback() {
    final FragmentActivity activity = getActivity();
    final FragmentManager fragmentManager = getFragmentManager();
    return new Callback<TournamentCategory[]>() {
      @Override
      public void success(TournamentCategory[] aTournamentCategory, Response aResponse) {
        for (TournamentCategory category : aTournamentCategory) {
          if (category.getType().equalsIgnoreCase("Z")) {
            int minEntranceFee = Integer.MAX_VALUE;
            for (Tournament tournament : category.getTournaments()) {
              if (tournament.getZFee() < minEntranceFee) {
                minEntranceFee = tournament.getZFee();
                minCostTournament = tournament;
              }
            }
          }
        }
        // With no candidate, the flow finishes as if the user had not started a match.
        if (minCostTournament != null) {
          joinMatch();
        } else {
          ProgressModalDialog.dismiss(fragmentManager);
          Timber.e("Can't get Practice tournament!!!");
          completeFlow();
        }
      }

      // The alert offers a retry, which repeats the lookup with a fresh callback; declining
      // finishes the flow.
      @Override
      public void failure(RetrofitError aError) {
        ProgressModalDialog.dismiss(fragmentManager);
        GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
          @Override
          public void onDialogPositiveClick(DialogFragment dialog) {
            ApiClient.getInstance(activity).api().getTournamentCategories(getTournamentCategoryCallback());
          }

          @Override
          public void onDialogNegativeClick(DialogFragment dialog) {
            completeFlow();
          }
        };
        Timber.e(aError.getMessage() + " " + aError.getMessage());
        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(aError.getMessage());
        GeneralAlertDialog.setListener(listener);
        dialog.show(activity.getSupportFragmentManager());
      }
    };
  }

  /**
   * HomeActivity receives a flag plus the tournament as GSON JSON. The hosting activity is
   * finished only when it is WelcomeActivity, and the slide transition applies either way.
   */
  private void joinMatch() {
    ProgressModalDialog.dismiss(getFragmentManager());
    Intent intent = new Intent(getActivity(), HomeActivity.class);
    intent.putExtra("BEGIN_FTUE_MATCH", true);
    intent.putExtra("FTUE_TOURNAMENT", Lanravo.GSON.toJson(minCostTournament));
    startActivity(intent);

    if(getActivity() instanceof WelcomeActivity){
      getActivity().finish();
    }
    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
  }

  /**
   * Full-screen instances dismiss themselves; the listener is told in every case where one was
   * found in onAttach.
   */
  private void completeFlow() {
    if (isFullscreen()) {
      dismiss();
    }
    if (mListener != null) {
      mListener.onPickComplete(mUser);
    }
  }
}
