/*
 * Searches places for the map picker. The keyboard's search or Enter action sends the trimmed
 * input to a background Geocoder lookup of up to 10 matches, which become PoiItems and replace the
 * list on the main thread. Tapping a row stores that item on the MapViewActivity and asks it to
 * show the result.
 */
package search

import android.location.Geocoder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.meltatec.NSSA.R
import com.meltatec.NSSA.activity.MapViewActivity
import java.util.Locale

/**
 * 地图选点的地点搜索：输入地名，用 Geocoder 查出地点列表，点选后交回 MapViewActivity 定位
 */
class SearchFragment : Fragment() {

    /**
     * Set only by newInstance and not kept in the arguments, so a fragment the system recreates
     * has null here and row taps do nothing.
     */
    private var mapActivity: MapViewActivity? = null
    private lateinit var adapter: ArrayAdapter<PoiItem>

    companion object {
        fun newInstance(activity: MapViewActivity): SearchFragment {
            val fragment = SearchFragment()
            fragment.mapActivity = activity
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_map_search, container, false)
        val input = view.findViewById<EditText>(R.id.search_input)
        val list = view.findViewById<ListView>(R.id.search_list)
        val empty = view.findViewById<TextView>(R.id.search_empty)
        adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, ArrayList())
        list.adapter = adapter
        list.emptyView = empty
        list.setOnItemClickListener { _, _, position, _ ->
            val activity = mapActivity ?: return@setOnItemClickListener
            activity.poiItem = adapter.getItem(position)
            activity.showSearchResult()
        }
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                search(input.text.toString().trim())
            }
            // Every editor action is reported as handled, including ones that start no search.
            true
        }
        return view
    }

    private fun search(keyword: String) {
        if (keyword.isEmpty()) return
        // The application context keeps the worker thread from holding the activity; a detached
        // fragment skips the search.
        val context = context?.applicationContext ?: return
        val main = Handler(Looper.getMainLooper())
        Thread {
            val items = try {
                Geocoder(context, Locale.getDefault()).getFromLocationName(keyword, 10)
                    ?.filter { it.hasLatitude() && it.hasLongitude() }
                    ?.map {
                        // Results without coordinates are dropped. The label falls back from the
                        // feature name to the first address line, then to the typed keyword.
                        PoiItem(LatLonPoint(it.latitude, it.longitude), it.featureName ?: it.getAddressLine(0) ?: keyword)
                    }
                    ?: emptyList()
            } catch (e: Exception) {
                emptyList<PoiItem>()
            }
            main.post {
                // Each search replaces the whole list; when searches overlap, the one that
                // finishes last wins.
                adapter.clear()
                adapter.addAll(items)
            }
        }.start()
    }
}
