// Stand-in for the real Google Play services SDK (no ads served).
package com.google.android.gms.internal;

class zziq {
}
