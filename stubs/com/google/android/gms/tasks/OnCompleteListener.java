/* Stand-in for the closed SDK (not served to this build): only the members the app calls. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
