// Stand-in for a reactive library's single-value source, handing on to RxJava 2's SingleSource.
package unnamed;

import io.reactivex.SingleSource;

public interface ValueSource<T> extends SingleSource<T> {
}
