// Stand-in for a reactive library's Observable (as a timer), handing on to RxJava 2.
package unnamed;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.Scheduler;

public class TimerStream<T> {
    private final Observable<T> observable;

    private TimerStream(Observable<T> observable) {
        this.observable = observable;
    }

    public static TimerStream<Long> timer(long delay, TimeUnit unit) {
        return new TimerStream<>(Observable.timer(delay, unit));
    }

    public TimerStream<T> subscribeOn(Scheduler scheduler) {
        return new TimerStream<>(observable.subscribeOn(scheduler));
    }

    public TimerStream<T> observeOn(Scheduler scheduler) {
        return new TimerStream<>(observable.observeOn(scheduler));
    }

    public <R> TimerStream<R> map(ValueFunction<T, R> function) {
        return new TimerStream<>(observable.map(function::apply));
    }

    public void subscribe(StreamObserver<? super T> observer) {
        observable.subscribe(observer::onNext, observer::onError, observer::onComplete);
    }
}
