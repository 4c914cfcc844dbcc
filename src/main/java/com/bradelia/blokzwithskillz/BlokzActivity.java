package com.bradelia.blokzwithskillz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanravo.Lanravo;

/**
 * The launcher: starts the tournament client. Named in the manifest as the exit activity too, so
 * leaving the tournament screens (started without the launcher's action) just closes it.
 */
public class BlokzActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            Lanravo.launch(this);
        } else {
            finish();
        }
    }
}
