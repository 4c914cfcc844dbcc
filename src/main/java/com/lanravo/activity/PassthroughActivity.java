/*
 * Reroutes every startActivity call through startActivityForResult and relays the child's result
 * code and data back to this activity's own caller. Whether it then finishes depends on the static
 * AdProviderMoPub.readyToDisplayAds flag; navigateTo only logs.
 */
package com.lanravo.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.lanravo.Lanravo;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.util.Timber;

/**
 * Passthrough activity that starts activities for a result and hands that result back to its caller.
 */
public abstract class PassthroughActivity extends LanravoActivity {
    @Override
    public void startActivity(Intent intent) {
        // Copies this activity's launch extras into the outgoing intent so the child receives them
        // too.
        intent.putExtras(getIntent());

        startActivityForResult(intent, Lanravo.START_LANRAVO_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resCode, Intent data) {
        super.onActivityResult(requestCode, resCode, data);
        if (requestCode == Lanravo.START_LANRAVO_CODE) {
            Timber.d("START_LANRAVO_CODE result: %s", resCode);
            setResult(resCode, data);
            // Finishes only while the flag is false; otherwise this activity stays open after
            // relaying the result.
            if(!AdProviderMoPub.readyToDisplayAds)
            {
                AdProviderMoPub.readyToDisplayAds = false;
                finish();
            }
        }
    }

    @Override
    public void navigateTo(Fragment aFragment) {
        Timber.d("navigateTo(%s) -> NULL OP", aFragment.getClass().getSimpleName());
    }
}
