/*
 * Builds and shows a modal error or notice dialog with a title, a message, an optional exclamation
 * image and up to three buttons (cancel, retry and ok). Factory methods put the title, message and
 * button text into the fragment's arguments, either as string resource ids or as plain strings.
 * They also set static flags that choose which buttons and which image appear. The flags and the
 * click listener are static, so every instance shares them, and later dialogs see them until a
 * factory or setter changes them. onCreateDialog reads the arguments and flags when the dialog is
 * created, and show() attaches the dialog under one fixed tag.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.util.Timber;
import com.lanravo.util.ViewUtils;
import com.squareup.picasso.Picasso;

import java.io.InputStreamReader;

import retrofit.RetrofitError;

public class GeneralAlertDialog extends DialogFragment {

    /**
     * Every instance is added under this fixed tag, which lets show() find the dialog already on
     * screen and dismiss it.
     */
    public final static String TAG = GeneralAlertDialog.class.getCanonicalName();

    /**
     * The *_ID keys hold string resource ids and the other keys hold plain strings; when both
     * exist for the same slot, onCreateDialog uses the plain string.
     */
    private static final String ARG_TITLE_ID = ".titleID";
    private static final String ARG_MESSAGE_ID = ".messageID";
    private static final String ARG_BUTTON_ID = ".buttonID";
    private static final String ARG_TITLE = ".title";
    private static final String ARG_MESSAGE = ".message";
    private static final String ARG_BUTTON = ".button";

    /**
     *  Receives the dialog's button callbacks.
     *  Each method passes the DialogFragment in case the receiver needs to query it.
     */
    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Per-instance flag that starts true; onCreateDialog hides the cancel button when it is false,
     * on top of the static allowCancel check.
     */
    private boolean showCancelButton = true;
    /**
     * Static display flags read by onCreateDialog. Of these, only showRetryButton is set back to
     * false by the dialog itself; the others keep their last value for later dialogs.
     */
    private static boolean allowCancel = true;
    private static boolean showOkButton = false;
    private static boolean showRetryButton = false;
    private static boolean mShowExclamator = false;
    /**
     * One listener shared by all instances; the one set last receives the button clicks.
     */
    private static NoticeDialogListener mListener;

    public static void setListener(NoticeDialogListener mListener) {
        GeneralAlertDialog.mListener = mListener;
    }

    public static void setShowOkButton(boolean showOkButton) {
        GeneralAlertDialog.showOkButton = showOkButton;
    }

    public static void setShowRetryButton(boolean showRetryButton) {
        GeneralAlertDialog.showRetryButton = showRetryButton;
    }

    /**
     * Picks the message in three steps. A JSON error body from the server wins; otherwise a
     * network failure maps to the connection-error type; otherwise the error kind becomes the
     * title. For example, kind HTTP gives the title "HTTP ERROR:", with the exception's message as
     * the text.
     */
    public static GeneralAlertDialog newInstance(RetrofitError aError) {
        com.lanravo.model.Error error = errorFromRetrofitError(aError);
        if (error != null) {
            return newInstance(error.message);
        }

        if (aError.getKind().equals(RetrofitError.Kind.NETWORK)) {
            return newInstance(aError, GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
        }

        return newInstance(aError.getKind() + " ERROR:", aError.getMessage(), null);
    }

    /**
     * Reads the response body as a JSON array of Error objects and returns the first element.
     * Returns null when the array is null or empty, or when any exception is thrown, such as from
     * a missing response or body or from JSON that cannot be parsed; the failure is only logged.
     */
    public static com.lanravo.model.Error errorFromRetrofitError(RetrofitError retrofitError) {
        com.lanravo.model.Error myError = null;
        com.lanravo.model.Error[] err;
        try {
            err = Lanravo.GSON.fromJson(new InputStreamReader(retrofitError.getResponse().getBody().in()),
                    com.lanravo.model.Error[].class);
            if (err != null && err.length > 0) {
                myError = err[0];
            }
        } catch (Exception e) {
            Timber.e("Error reading retrofitError");
        }
        return myError;
    }

    /**
     * Shows the type's message resource and copies its cancel and ok settings into the static
     * flags. The single-argument factory it calls also turns the exclamation image on. A null type
     * leaves the flags as they were and passes message id 0.
     */
    public static GeneralAlertDialog newInstance(RetrofitError aError, GeneralAlertDialogType errorType) {
        int errorMsg = 0;

        if (errorType != null) {
            errorMsg = errorType.getErrorMessage();
            allowCancel = errorType.isShowCancel();
            showOkButton = errorType.isShowOk();
        }

        return newInstance(errorMsg);
    }

    /**
     * Replaces the shared listener before building, so this listener also receives clicks from any
     * instance shown later, until the listener is changed again.
     */
    public static GeneralAlertDialog newInstance(RetrofitError aError, GeneralAlertDialogType errorType, NoticeDialogListener listener) {
        mListener = listener;
        return newInstance(aError, errorType);
    }

    /**
     * Title and button ids are stored only when positive, so 0 means absent. With no title,
     * onCreateDialog hides the title view; with no button, the retry button keeps its layout
     * state. The message id is always stored, and the static flags are left untouched.
     */
    public static GeneralAlertDialog newInstance(@StringRes int aTitleRes,
                                                 @StringRes int aMessageRes,
                                                 @StringRes int aButtonRes) {
        GeneralAlertDialog dialog = new GeneralAlertDialog();

        Bundle args = new Bundle();
        dialog.setArguments(args);

        if (aTitleRes > 0) {
            args.putInt(ARG_TITLE_ID, aTitleRes);
        }
        args.putInt(ARG_MESSAGE_ID, aMessageRes);
        if (aButtonRes > 0) {
            args.putInt(ARG_BUTTON_ID, aButtonRes);
        }

        return dialog;
    }

    /**
     * Same as the resource variant but with plain strings; a null title or button text is left out
     * of the arguments.
     */
    public static GeneralAlertDialog newInstance(String aTitle,
                                                 String aMessage,
                                                 String aButtonText) {
        GeneralAlertDialog dialog = new GeneralAlertDialog();

        Bundle args = new Bundle();
        dialog.setArguments(args);

        if (aTitle != null) {
            args.putString(ARG_TITLE, aTitle);
        }
        args.putString(ARG_MESSAGE, aMessage);
        if (aButtonText != null) {
            args.putString(ARG_BUTTON, aButtonText);
        }

        return dialog;
    }

    /**
     * Message-only variant. It also turns on the exclamation image, for this dialog and for later
     * ones.
     */
    public static GeneralAlertDialog newInstance(@StringRes int aMessage) {
        GeneralAlertDialog dialog = new GeneralAlertDialog();

        Bundle args = new Bundle();
        dialog.setArguments(args);

        args.putInt(ARG_MESSAGE_ID, aMessage);
        mShowExclamator = true;
        return dialog;
    }

    public static GeneralAlertDialog newInstance(@StringRes int aMessage, boolean showCancel, boolean showOK) {
        return newInstance(aMessage, showCancel, showOK, true);
    }

    /**
     * Sets the cancel, ok and image flags explicitly; the three-argument overload above passes
     * true for the image.
     */
    public static GeneralAlertDialog newInstance(@StringRes int aMessage, boolean showCancel, boolean showOK, boolean showExclamator) {
        GeneralAlertDialog dialog = new GeneralAlertDialog();

        Bundle args = new Bundle();
        dialog.setArguments(args);

        allowCancel = showCancel;
        showOkButton = showOK;
        args.putInt(ARG_MESSAGE_ID, aMessage);
        mShowExclamator = showExclamator;
        return dialog;
    }

    /**
     * String-message counterpart of the flag-setting factories; it always turns the image on.
     */
    public static GeneralAlertDialog newInstance(String aMessage, boolean showCancel, boolean showOK) {
        GeneralAlertDialog dialog = new GeneralAlertDialog();

        Bundle args = new Bundle();
        dialog.setArguments(args);

        allowCancel = showCancel;
        showOkButton = showOK;
        args.putString(ARG_MESSAGE, aMessage);
        mShowExclamator = true;
        return dialog;
    }

    /**
     * Sets the retry flag and the shared listener along with cancel. The retry flag lasts only
     * until the next onCreateDialog, which clears it.
     */
    public static GeneralAlertDialog newInstance(@StringRes int aMessage, boolean showCancelButton, boolean showRetryButton, NoticeDialogListener listener) {
        GeneralAlertDialog dialog = new GeneralAlertDialog();

        Bundle args = new Bundle();
        dialog.setArguments(args);

        allowCancel = showCancelButton;
        setShowRetryButton(showRetryButton);
        setListener(listener);
        args.putInt(ARG_MESSAGE_ID, aMessage);

        return dialog;
    }

    public static GeneralAlertDialog newInstance(String aMessage) {
        GeneralAlertDialog dialog = new GeneralAlertDialog();

        Bundle args = new Bundle();
        dialog.setArguments(args);

        args.putString(ARG_MESSAGE, aMessage);
        mShowExclamator = true;
        return dialog;
    }

    /**
     * Adds this dialog under TAG after dismissing any DialogFragment already registered there. A
     * null or destroyed manager is ignored with a warning.
     */
    public void show(FragmentManager aMgr) {
        if (aMgr == null || aMgr.isDestroyed()) {
            Timber.w("FragmentManager == null, cannot show GeneralAlertDialog!");
            return;
        }

        // Remove existing instances
        Fragment existing = aMgr.findFragmentByTag(TAG);
        if (existing != null && existing instanceof DialogFragment) {
            ((DialogFragment)existing).dismiss();
        }

        // commit() throws IllegalStateException once the host has saved its state; the exception
        // is logged and the dialog is not shown.
        try {
            aMgr.beginTransaction()
                    .add(this, TAG)
                    .commit();
        } catch (IllegalStateException e) {
            Timber.w("FragmentManager == null, cannot show GeneralAlertDialog!", e);
        }
    }

    /**
     * Sets the static allowCancel flag, not the per-instance showCancelButton field.
     */
    public static void setShowCancelButton(boolean showCancelButton) {
        allowCancel = showCancelButton;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Get dialog arguments
        Bundle args = getArguments();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_general_error_message, null);

        TextView errorTitle = ViewUtils.byId(dialogView, R.id.skz_error_title);
        TextView errorContent = ViewUtils.byId(dialogView, R.id.skz_error_text);
        Button cancelButton = ViewUtils.byId(dialogView, R.id.skz_error_button_cancel);
        Button retryButton = ViewUtils.byId(dialogView, R.id.skz_error_button_retry);
        Button okButton = ViewUtils.byId(dialogView, R.id.skz_error_button_ok);


        // Button visibility is resolved in order: cancel first, then ok (which hides retry), then
        // retry. With both the ok and retry flags set, both buttons end up visible. The
        // button-text arguments further down can also make retry visible again.
        if(!allowCancel)
            cancelButton.setVisibility(View.GONE);

        if(showOkButton){
            retryButton.setVisibility(View.GONE);
            okButton.setVisibility(View.VISIBLE);

        }

        if(showRetryButton){
            retryButton.setVisibility(View.VISIBLE);
        }

        ImageView exclamatoryImage = ViewUtils.byId(dialogView, R.id.skz_error_exclamatory_image);

        // Picasso loads the drawable and scales it to fit the image view.
        if (mShowExclamator) {
            Picasso.with(getActivity())
                    .load(R.drawable.exclamatory_mark)
                    .fit()
                    .into(exclamatoryImage);
        } else {
            exclamatoryImage.setVisibility(View.GONE);
        }

        if (args.containsKey(ARG_TITLE)) {
            errorTitle.setText(args.getString(ARG_TITLE));
        } else if (args.containsKey(ARG_TITLE_ID)) {
            errorTitle.setText(args.getInt(ARG_TITLE_ID));
        } else {
            errorTitle.setVisibility(View.GONE);
        }

        // If neither message key is present, the text view keeps whatever text the layout gives
        // it.
        if(args.containsKey(ARG_MESSAGE)){
            errorContent.setText(args.getString(ARG_MESSAGE));
        } else if(args.containsKey(ARG_MESSAGE_ID)){
            errorContent.setText(args.getInt(ARG_MESSAGE_ID));
        }

        // Custom button text goes on the retry button. Only the resource-id branch forces the
        // button visible and clears its text transformation (such as all-caps), so resource text
        // shows as written. A plain string keeps the retry visibility decided above.
        if(args.containsKey(ARG_BUTTON)){
            retryButton.setText(args.getString(ARG_BUTTON));
        } else if(args.containsKey(ARG_BUTTON_ID)){
            retryButton.setTransformationMethod(null);
            retryButton.setText(args.getInt(ARG_BUTTON_ID));
            retryButton.setVisibility(View.VISIBLE);
        }

        if(!showCancelButton){
            cancelButton.setVisibility(View.GONE);
        }

        // Retry and ok both report a positive click, and cancel reports a negative one. Each
        // notifies the listener first and then dismisses the dialog.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDialogPositiveClick(GeneralAlertDialog.this);
                }
                if (getDialog() != null) {
                    getDialog().dismiss();
                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDialogNegativeClick(GeneralAlertDialog.this);
                }
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
                setShowRetryButton(false);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.onDialogPositiveClick(GeneralAlertDialog.this);
                }
                if(getDialog() != null){
                    getDialog().dismiss();
                }
                setShowRetryButton(false);
            }
        });

        builder.setView(dialogView);

        Dialog dialog = builder.create();
        // Touches outside the dialog do not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        // The retry flag has already been applied to the view, so it is cleared here; the next
        // dialog then shows retry only if asked again.
        setShowRetryButton(false);

        return dialog;
    }
}
