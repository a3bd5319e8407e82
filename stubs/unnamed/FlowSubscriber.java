// Stand-in for a reactive library's Subscriber.
package unnamed;

public interface FlowSubscriber<T> {
    void onNext(T value);

    void onError(Throwable e);

    void onComplete();
}
