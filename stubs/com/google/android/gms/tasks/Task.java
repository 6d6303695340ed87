// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks), not the
// real library: only the members the app calls.
package com.google.android.gms.tasks;

import android.app.Activity;

public abstract class Task<TResult> {
    public abstract Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener);

    public abstract boolean isSuccessful();

    public abstract TResult getResult();
}
