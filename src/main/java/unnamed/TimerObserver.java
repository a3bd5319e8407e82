/*
 * Leaves onComplete empty, so subclasses implement only onNext and onError.
 */
package unnamed;

import io.reactivex.observers.DisposableObserver;

/** The image editor's one-shot timer observer: any value, completion ignored. */
public abstract class TimerObserver extends DisposableObserver<Object> {
    @Override
    public void onComplete() {
    }
}
