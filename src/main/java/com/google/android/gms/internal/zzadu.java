package com.google.android.gms.internal;

/**
 * Runnable that stores its arguments and passes them to a method of the owner
 */
final class zzadu implements Runnable {

    private zzadt zzcws;
    private zziq zzaou;
    private zzuw zzcwr;

    zzadu(zzadt owner, zziq request, zzuw response) {
        this.zzcws = owner;
        this.zzaou = request;
        this.zzcwr = response;
    }

    @Override
    public final void run() {
        zzadt.access$2800(zzcws, zzaou, zzcwr);
    }
}
