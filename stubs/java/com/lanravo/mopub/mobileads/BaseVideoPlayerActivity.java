// Stand-in for MoPub's BaseVideoPlayerActivity: the activity a video ad plays in. No ad ever
// loads, so none is started.
package com.lanravo.mopub.mobileads;

import android.app.Activity;

public abstract class BaseVideoPlayerActivity extends Activity {
}
