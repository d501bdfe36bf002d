/*
 * Supplies a value of type T on demand, taking no arguments.
 */
package mobi.talsavia.flutter.sqba.function;

public interface Provider<T> {
    T get();
}
