package com.google.android.gms.internal;

/**
 * Runnable that passes in owner and calls a method on it
 */
final class zzada implements Runnable {

    private zzacz owner;

    zzada(zzacz owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Every run forwards the same owner with the fixed value 1.
        zzacz.access$2700(owner, 1);
    }
}
