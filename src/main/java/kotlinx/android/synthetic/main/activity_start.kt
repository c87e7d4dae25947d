// Views of layout/activity_start.xml, as the kotlin-android-extensions plugin named them.
package kotlinx.android.synthetic.main.activity_start

import android.app.Activity
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.meltatec.NSSA.R
import com.meltatec.NSSA.view.StateButton

/**
 * stb_retry and ll_not_network repeat names and types from the activity_select_organization
 * package; whichever is imported, the same ids are looked up on every read.
 */
val Activity.stb_retry: StateButton
    get() = findViewById(R.id.stb_retry)

val Activity.startProgressBar: ProgressBar
    get() = findViewById(R.id.startProgressBar)

val Activity.ll_not_network: LinearLayout
    get() = findViewById(R.id.ll_not_network)
