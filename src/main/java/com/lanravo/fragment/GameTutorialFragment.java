/*
 * Shows a fullscreen overlay dialog with a tutorial image and an OK button. The image source is
 * taken in order of preference: the URL in the arguments, then the "tutorial_image_url" setting
 * when HomeActivity reports that a tutorial exists, then the IMAGE_GAME_TAG argument. In pregame
 * mode the OK button starts the game through ReactVersusManagerModule instead of closing the
 * dialog.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.react.ReactVersusManagerModule;
import com.lanravo.util.LanravoPreferences;
import com.squareup.picasso.Picasso;

public class GameTutorialFragment extends OverlayDialogFragment {
    private static final String TAG = GameTutorialFragment.class.getSimpleName();
    public static final String IMAGE_GAME_TAG = "game_image_url";

    private ImageView bg;
    private LanravoPreferences mPrefs;
    private String mTutorialImageUrl;
    private boolean isPregame = false;
    /**
     * Both argument keys are built from the class name, and the dialog is always configured
     * through these keys.
     */
    public static final String IS_PREGAME_TUTORIAL = GameTutorialFragment.class.getName() + ".TUTORIAL";
    public static final String PREGAME_TUTORIAL_IMAGE_URL = GameTutorialFragment.class.getName()+".TUTORIAL.IMAGE";

    /**
     * With a null manager nothing is shown; otherwise the dialog opens in non-pregame mode with an
     * empty image URL.
     */
    public static void show(FragmentManager manager) {
        if (manager != null) {
            GameTutorialFragment dialog = GameTutorialFragment.newInstance(false);
            dialog.show(manager, TAG);
        }
    }

    public static GameTutorialFragment newInstance(boolean isPregame){
        // The empty URL makes onCreateView skip the argument image and go on to the settings or
        // bundle source.
        return GameTutorialFragment.newInstance(isPregame, "");
    }

    public static GameTutorialFragment newInstance(boolean isPregame, String imageUrl){
        GameTutorialFragment fragment = new GameTutorialFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_PREGAME_TUTORIAL,isPregame);
        bundle.putString(PREGAME_TUTORIAL_IMAGE_URL, imageUrl);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mPrefs = LanravoPreferences.instance(getActivity());
    }

    private void setImageByBundle() {
        Bundle bundle = getArguments();
        // Put by HelpFragment (its cheapest Z tournament's image); newInstance never puts it.
        Picasso.with(getActivity()).load(bundle.getString(IMAGE_GAME_TAG)).fit().into(bg);
    }

        @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFullscreen(true);

        View rootView = inflater.inflate(R.layout.fragment_game_tutorial, container, false);

        bg = byId(rootView, R.id.game_image);
        isPregame = getArguments().getBoolean(IS_PREGAME_TUTORIAL);
        mTutorialImageUrl = getArguments().getString(PREGAME_TUTORIAL_IMAGE_URL);
        // For example, newInstance(true, "") skips this branch and uses the settings image if a
        // tutorial exists, and otherwise falls back to IMAGE_GAME_TAG.
        if(mTutorialImageUrl != null && !mTutorialImageUrl.equals(""))
        {
            Picasso.with(getActivity()).load(mTutorialImageUrl).fit().into(bg);
        }else if(HomeActivity.getHomeActivity().isTutorialExists())
        {
            Picasso.with(getActivity()).load((String)mPrefs.getSettings().get("tutorial_image_url")).fit().into(bg);
        }else
        {
            setImageByBundle();
        }

        Button okButton = byId(rootView, R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In pregame mode the dialog stays open and the tap only calls startGame.
                if(!isPregame) {
                    dismiss();
                } else {
                    ReactVersusManagerModule.startGame();
                }

            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
