// Stand-in for a reactive library's Observer.
package unnamed;

public interface StreamObserver<T> {
    void onNext(T value);

    void onComplete();

    void onError(Throwable e);
}
