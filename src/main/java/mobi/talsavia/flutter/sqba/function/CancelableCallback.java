/*
 * Adds a third outcome to Callback for operations that were cancelled.
 */
package mobi.talsavia.flutter.sqba.function;

public interface CancelableCallback<T> extends Callback<T> {
    void onCancel();
}
