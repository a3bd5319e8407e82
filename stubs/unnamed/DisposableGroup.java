// Stand-in for a reactive library's CompositeDisposable, handing on to RxJava 2's.
package unnamed;

import io.reactivex.disposables.CompositeDisposable;

public class DisposableGroup {
    private final CompositeDisposable disposables = new CompositeDisposable();

    public void dispose() {
        disposables.dispose();
    }
}
