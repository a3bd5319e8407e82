// Stand-in for a reactive library's Schedulers, handing on to RxJava 2.
package unnamed;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public class BackgroundSchedulers {
    public static Scheduler io() {
        return Schedulers.io();
    }
}
