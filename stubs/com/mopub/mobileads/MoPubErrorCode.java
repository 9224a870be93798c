// Stand-in for the real MoPub SDK (no ads served).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
