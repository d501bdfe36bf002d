/*
 * A one-argument function that maps a T to an R.
 */
package mobi.talsavia.flutter.sqba.function;

public interface Function<T, R> {
    R apply(T arg);
}
