/*
 * Displays a diagnostics screen listing a version string, stored app and environment settings, the
 * signed-in user, push token, device fingerprint, device details and two configured URLs. Its OK
 * button triggers the activity's back press. A second button marks the push token state, starts
 * push registration and shows a toast. updateDebugText rebuilds the whole text from preferences
 * each time it runs, so it is called at view creation and again after registering.
 */
package com.lanravo.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseLanravoFragment;
import com.lanravo.model.User;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.Fingerprint;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

public class DebugMenuFragment extends BaseLanravoFragment {

    public DebugMenuFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debug_menu, container, false);
        updateDebugText(view);
        byIdWithClick(view, R.id.debug_menu_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugMenuFragment.this.getActivity().onBackPressed();
            }
        });

        byIdWithClick(view, R.id.debug_menu_register, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanravoPreferences.instance(DebugMenuFragment.this.getActivity()).savePushTokenState(true);
                PushRegistrationService.register(DebugMenuFragment.this.getActivity().getApplicationContext());
                Toast.makeText(DebugMenuFragment.this.getActivity(), "Registered Push", Toast.LENGTH_SHORT).show();
                // Rebuilds the text through getView(), which is the view returned by onCreateView,
                // so the same text view is rewritten.
                updateDebugText(getView());
            }
        });
        return view;
    }

    private void updateDebugText(View view) {
        LanravoUserPreferences prefs = LanravoUserPreferences.instance(getActivity().getApplicationContext());
        LanravoPreferences prefGlobal = LanravoPreferences.instance(getActivity().getApplicationContext());
        DeviceUtils deviceUtils = new DeviceUtils(getActivity().getApplicationContext());
        String otaBasePackageURL = prefGlobal.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        String customThemeURL = prefGlobal.getSetting(GameSetting.CUSTOM_THEME_URL);

        TextView textView = byId(view, R.id.debug_menu_text);
        User user = prefs.getUser();
        // A missing user shows an empty username and id instead of failing.
        String username = user == null ? "" : user.getUsername();
        String userId = user == null ? "" : user.getId();
        // The text joins two format strings: the first takes ten arguments ending with the
        // manufacturer, the second five starting with the model. A missing push token shows
        // "(NONE)" and each missing URL shows "None".
        textView.setText(getString(R.string.skz_debug_menu_message_1,
                "3.1.0.3",
                prefGlobal.getOTAVersion(),
                prefGlobal.getApplicationVersion(),
                prefGlobal.getEnvironmentName(),
                prefGlobal.getGameId(),
                username,
                userId,
                prefGlobal.getPushToken() == null ? "(NONE)" : prefGlobal.getPushToken().token,
                Fingerprint.fingerprint(view.getContext()),
                Build.MANUFACTURER) + getString(R.string.skz_debug_menu_message_2,
                Build.MODEL,
                Build.VERSION.RELEASE,
                deviceUtils.getDeviceId(),
                otaBasePackageURL == null ? "None" : otaBasePackageURL,
                customThemeURL == null ? "None" : customThemeURL));
    }

}
