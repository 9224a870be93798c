// Stand-in for the real Google Play services SDK (no ads served).
package com.google.android.gms.internal;

class zzadt {

    static void access$2800(zzadt owner, zziq request, zzuw response) {
    }
}
