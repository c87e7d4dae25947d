package mvp

/**
 * 持有页面发起的请求，页面销毁时统一取消
 */
typealias Presenter = io.reactivex.disposables.CompositeDisposable
