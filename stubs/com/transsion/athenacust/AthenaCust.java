/*
 * Stand-in for the maker's analytics event (an analytics service, not rebuilt): keeps what was
 * tracked and, on submit(), logs it and adds it to an in-memory list of submitted events.
 */
package com.transsion.athenacust;

import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AthenaCust {
    public static final List<AthenaCust> SUBMITTED = new CopyOnWriteArrayList<>();

    public final String event;
    public final int tid;
    public Bundle bundle = new Bundle();

    public AthenaCust(String event, int tid) {
        this.event = event;
        this.tid = tid;
    }

    /** A copy is kept, as callers go on changing their bundle; every caller passes no extra. */
    public AthenaCust trackCommon(Bundle bundle, Bundle extra) {
        this.bundle = new Bundle(bundle);
        return this;
    }

    public void submit() {
        Log.d("AthenaCust", event + " " + tid + " " + bundle);
        SUBMITTED.add(this);
    }
}
