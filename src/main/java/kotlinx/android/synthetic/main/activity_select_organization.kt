// Views of layout/activity_select_organization.xml, as the kotlin-android-extensions plugin named them.
package kotlinx.android.synthetic.main.activity_select_organization

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import com.meltatec.NSSA.R
import com.meltatec.NSSA.view.CrowView
import com.meltatec.NSSA.view.StateButton
import com.meltatec.NSSA.view.X5WebView

/**
 * Shares its name with the Fragment extensions in fragment_message and fragment_news. Those take a
 * Fragment receiver and read from the fragment's view, so they do not clash with this one.
 */
val Activity.webView: X5WebView
    get() = findViewById(R.id.webView)

val Activity.tv_title: TextView
    get() = findViewById(R.id.tv_title)

/**
 * A CrowView here, not the ImageView that other layout packages declare under this name.
 */
val Activity.iv_back: CrowView
    get() = findViewById(R.id.iv_back)

val Activity.ll_not_network: LinearLayout
    get() = findViewById(R.id.ll_not_network)

val Activity.tv_state: TextView
    get() = findViewById(R.id.tv_state)

val Activity.stb_retry: StateButton
    get() = findViewById(R.id.stb_retry)
