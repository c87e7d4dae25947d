/*
 * Supplies a transformer that subscribes upstream on the io scheduler and delivers results on the
 * Android main thread; apply it with compose.
 */
package api

import android.content.Context
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 请求在io线程执行，结果回到主线程
 */
object ObservableTransformers {

    @JvmStatic
    fun <T> applySchedulers(context: Context?): ObservableTransformer<T, T> =
        ObservableTransformer { upstream ->
            upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }
}
