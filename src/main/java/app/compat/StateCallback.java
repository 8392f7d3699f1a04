/*
 * Lifecycle callbacks; unless overridden, onEvent forwards its argument to onUpdate.
 */
package app.compat;

public interface StateCallback {

    void onStart();

    void onPause(FileComparator hash);

    void onResume(FileComparator hash);

    void onStop();

    void onUpdate(FileComparator hash);

    default void onEvent(FileComparator updated) {
        onUpdate(updated);
    }
}
