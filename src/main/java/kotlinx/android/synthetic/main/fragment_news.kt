/*
 * Typed lookups for fragment_news views, searched from the fragment's root view on every read;
 * requireView throws while the fragment has no view.
 */
package kotlinx.android.synthetic.main.fragment_news

import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.meltatec.NSSA.R
import com.meltatec.NSSA.view.CrowView
import com.meltatec.NSSA.view.StateButton
import com.meltatec.NSSA.view.X5WebView

// Views of layout fragment_news (NewsFragment); callers test the fragment's view first.
val Fragment.webView: X5WebView get() = requireView().findViewById(R.id.webView)
val Fragment.ll_not_network: LinearLayout get() = requireView().findViewById(R.id.ll_not_network)
val Fragment.tv_state: TextView get() = requireView().findViewById(R.id.tv_state)
val Fragment.stb_retry: StateButton get() = requireView().findViewById(R.id.stb_retry)
/**
 * Only this Fragment package declares iv_back, as a CrowView.
 */
val Fragment.iv_back: CrowView get() = requireView().findViewById(R.id.iv_back)
