// Stand-in for gms Tasks' OnCompleteListener: hears that a Task has completed.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
