// Stand-in for a reactive library's Flowable, handing on to RxJava 2 (no schedulers: runs on the subscribing thread).
package unnamed;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

public class FlowStream<T> {
    private final Flowable<T> flowable;

    private FlowStream(Flowable<T> flowable) {
        this.flowable = flowable;
    }

    public static <T> FlowStream<T> create(FlowSource<T> source, BackpressureMode mode) {
        return new FlowStream<>(Flowable.<T>create(e -> source.subscribe(new FlowEmitter<T>() {
        }), BackpressureStrategy.valueOf(mode.name())));
    }

    public void subscribe(FlowSubscriber<T> subscriber) {
        flowable.subscribe(subscriber::onNext, subscriber::onError, subscriber::onComplete);
    }
}
