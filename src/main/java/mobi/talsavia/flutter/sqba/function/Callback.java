/*
 * Reports an outcome as either a success result or a failure exception.
 */
package mobi.talsavia.flutter.sqba.function;

public interface Callback<T> {
    void onSuccess(T result);
    void onFail(Exception error);
}
