// Stand-in for a reactive library's Single, handing on to RxJava 2.
package unnamed;

import java.util.concurrent.TimeUnit;

import io.reactivex.Single;
import io.reactivex.SingleObserver;

public class SingleValue<T> implements ValueSource<T> {
    private final Single<T> single;

    private SingleValue(Single<T> single) {
        this.single = single;
    }

    public static <T> SingleValue<T> just(T value) {
        return new SingleValue<>(Single.just(value));
    }

    public static <T> SingleValue<T> create(ValueProducer<T> producer) {
        return new SingleValue<>(Single.<T>create(e -> producer.produce(e::onSuccess)));
    }

    public SingleValue<T> delay(long time, TimeUnit unit) {
        return new SingleValue<>(single.delay(time, unit));
    }

    public <R> SingleValue<R> map(ValueFunction<T, R> function) {
        return new SingleValue<>(single.map(function::apply));
    }

    public <R> SingleValue<R> flatMap(ValueFunction<T, ValueSource<R>> function) {
        return new SingleValue<>(single.flatMap(function::apply));
    }

    public void subscribe(ValueConsumer<T> consumer) {
        single.subscribe(consumer::accept);
    }

    public void subscribe(ValueObserver<T> observer) {
        single.subscribe(observer::onSuccess, observer::onError);
    }

    @Override
    public void subscribe(SingleObserver<? super T> observer) {
        single.subscribe(observer);
    }
}
