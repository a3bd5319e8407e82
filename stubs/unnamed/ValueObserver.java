// Stand-in for a reactive library's SingleObserver (success or error).
package unnamed;

public interface ValueObserver<T> {
    void onSuccess(T value);

    void onError(Throwable e);
}
