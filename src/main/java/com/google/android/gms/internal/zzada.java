package com.google.android.gms.internal;

/**
 * Runnable that passes in owner and calls a method on it
 */
final class zzada implements Runnable {

    private zzacz zzcwh;

    zzada(zzacz owner) {
        this.zzcwh = owner;
    }

    @Override
    public final void run() {
        zzacz.access$2700(zzcwh, 1);
    }
}
