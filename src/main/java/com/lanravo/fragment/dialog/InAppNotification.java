/*
 * Shows a push message as a banner fragment that slides in at the top of a given container. It
 * slides out again after six seconds or on the first touch. show() stores the message in the
 * arguments, onCreate reads it back, and onCreateView fills the title, the optional text and the
 * optional icon from it. A touch passes the message to the hosting activity when that activity
 * implements NotificationCallback and the message has a navigation target.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.push.PushMessage;
import com.lanravo.util.Timber;

public class InAppNotification extends OverlayDialogFragment {

    private static final String ARG_PUSH_MSG = "push_message";

    public interface NotificationCallback {
        void navigatePushMessage(PushMessage message);
    }

    private PushMessage mMessage;
    private NotificationCallback mCallback;

    /**
     * Does nothing for a null manager or message, so a banner built here always has a message for
     * onCreateView to read. The banner is added into the given container with the slide-in and
     * slide-out animations.
     */
    public static void show(FragmentManager mgr, @IdRes int container, PushMessage msg) {
        if (mgr == null || msg == null) {
            return;
        }
        InAppNotification notification = new InAppNotification();
        notification.setArguments(new Bundle());
        notification.getArguments().putParcelable(ARG_PUSH_MSG, msg);
        mgr.beginTransaction().setCustomAnimations(R.anim.abc_slide_in_top, R.anim.abc_slide_out_top)
                .add(container, notification).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMessage = getArguments().getParcelable(ARG_PUSH_MSG);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof NotificationCallback) {
            mCallback = (NotificationCallback) activity;
        }
    }

    /**
     * Removes the banner with the slide-out animation. commitAllowingStateLoss lets this run after
     * the host has saved its state, for example when the timer fires while the app is in the
     * background. It does nothing once the fragment has no manager.
     */
    public void dismissToastView() {
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.abc_slide_in_top, R.anim.abc_slide_out_top).remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_in_app_notification, container, false);

        TextView title = byId(view, R.id.skz_notification_title);
        title.setText(mMessage.title);

        TextView message = byId(view, R.id.skz_notification_message);
        if (mMessage.message != null) {
            message.setText(mMessage.message);
        }
        else {
            message.setVisibility(View.GONE);
        }

        ImageView icon = byId(view, R.id.skz_notification_icon);
        // A positive icon value is used as a drawable resource id; otherwise the icon view is
        // hidden.
        if (mMessage.icon > 0) {
            Timber.d("Icon: %s", getResources().getResourceEntryName(mMessage.icon));
            icon.setImageDrawable(getResources().getDrawable(mMessage.icon));
        }
        else {
            icon.setVisibility(View.GONE);
        }

        final LinearLayout linearLayout = byId(view, R.id.skz_notification_root);
        linearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The banner is dismissed before navigating, so the screen opened over it does not
                // keep it in its back stack entry. Navigates only when the message has a
                // destination. The callback is cleared and the listener removed so repeated touch
                // events from one gesture navigate once.
                linearLayout.setOnTouchListener(null);
                dismissToastView();
                if (mCallback != null && mMessage.navigation != null) {
                    mCallback.navigatePushMessage(mMessage);
                    mCallback = null;
                }
                return true;
            }
        });

        Handler handler = new Handler();
        // Dismisses the banner after 6000 ms (six seconds), whether or not it was touched.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissToastView();
            }
        }, 6000);

        return view;
    }
}
