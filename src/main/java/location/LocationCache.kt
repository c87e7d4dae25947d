package location

import com.google.android.gms.maps.model.LatLng

/** The last position the Google map reported. */
object LocationCache {
    var lastLatLng: LatLng? = null
}
