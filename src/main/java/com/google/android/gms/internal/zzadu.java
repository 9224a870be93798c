package com.google.android.gms.internal;

/**
 * Runnable that stores its arguments and passes them to a method of the owner
 */
final class zzadu implements Runnable {

    private zzadt owner;
    private zziq request;
    private zzuw response;

    zzadu(zzadt owner, zziq request, zzuw response) {
        this.owner = owner;
        this.request = request;
        this.response = response;
    }

    @Override
    public final void run() {
        // Forwards the owner, request and response captured at construction; this class never
        // reassigns them.
        zzadt.access$2800(owner, request, response);
    }
}
