// Stand-in for a reactive library's Consumer.
package unnamed;

public interface ValueConsumer<T> {
    void accept(T value);
}
