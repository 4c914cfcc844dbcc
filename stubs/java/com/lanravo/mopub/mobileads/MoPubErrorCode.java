// Stand-in for MoPub's MoPubErrorCode: why an ad did not load.
package com.lanravo.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
