// Stand-in for a reactive library's SingleEmitter, handing on to RxJava 2's.
package unnamed;

public interface ValueEmitter<T> {
    void onSuccess(T value);
}
