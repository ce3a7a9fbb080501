// Stand-in for Play Core's Task: the result of an asynchronous Play call. The stand-ins only make tasks
// that are already complete.
package com.google.android.play.core.tasks;

public abstract class Task<ResultT> {
    /** Calls the listener on the main looper once the task is complete. */
    public abstract Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener);

    public abstract boolean isSuccessful();

    public abstract ResultT getResult();
}
