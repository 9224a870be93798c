/*
 * Single no-argument callback for signalling that data has changed.
 */
package com.talvito.news.newzealand.model;

public interface DataChangedListener {
    void onDataChanged();
}
