// Stand-in for a reactive library's Function.
package unnamed;

public interface ValueFunction<T, R> {
    R apply(T value);
}
