package schedulers

import android.os.Handler
import android.os.Looper
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers

/** The Rx scheduler of the main (UI) thread: work is posted to the main looper. */
object UiSchedulers {

    private val main: Scheduler by lazy {
        val handler = Handler(Looper.getMainLooper())
        Schedulers.from { handler.post(it) }
    }

    @JvmStatic
    fun mainThread(): Scheduler = main
}
