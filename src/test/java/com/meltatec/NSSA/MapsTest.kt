/*
 * Checks how the web page's location and map calls are answered. Fixes are sent through
 * Robolectric's shadow LocationManager, and addresses come from shadow Geocoders. fix builds a
 * current GPS Location, and place builds the address the expected answers contain. answer reaches
 * a private geocoder field by reflection and sets its reply. Each test grants location permission
 * before opening the screen, and sets the geocoder reply before simulating the fix, so the lookup
 * the fix triggers already sees it.
 */
package com.meltatec.NSSA

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import com.google.android.gms.location.LocationResult
import com.meltatec.NSSA.activity.GoogleMapActivity
import com.meltatec.NSSA.activity.MapGoogleActivity
import com.meltatec.NSSA.activity.MapViewActivity
import com.meltatec.NSSA.activity.WebViewActivity
import com.meltatec.NSSA.model.GoogleMapInfoLocationModel
import com.meltatec.NSSA.utlis.GoogleMapLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Locale

class MapsTest : AppTestBase() {
    /**
     * A getter, so every use reads the LocationManager of the app at that moment.
     */
    private val locations get() = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        // Both clocks are set to now and the accuracy to 5 m, so the fix is a current, precise GPS
        // reading.
        latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }

    /**
     * The address line is what the pages expect as locationName, and featureName is what the map
     * screen shows as the place name.
     */
    private fun place(lat: Double, lng: Double) = Address(Locale.CHINA).apply {
        latitude = lat; longitude = lng; featureName = "人民广场"; adminArea = "上海市"; locality = "上海市"
        subLocality = "黄浦区"; setAddressLine(0, "上海市黄浦区人民大道200号")
    }

    /** The Geocoder a stand-in holds, answered with [address]. */
    private fun answer(holder: Any, address: Address) {
        // Reads the field named geocoder from whatever object is passed in. getDeclaredField does
        // not search superclasses, so the field must be declared on the holder's own class.
        val g = holder.javaClass.getDeclaredField("geocoder").apply { isAccessible = true }.get(holder) as Geocoder
        // From now on, every reverse lookup on that Geocoder returns this one address.
        shadowOf(g).setFromLocation(listOf(address))
    }

    @Test
    fun getLocationAnswersThePageWithTheFixAndItsAddressOrSaysItFailed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val a = openWeb("webUrl" to "https://h5.example.com/page").get()
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)
        // With all three providers off, the page call ends in the failure toast.
        providers.forEach { locations.setProviderEnabled(it, false) }
        a.page("getLocation", callback = "locCb")
        assertEquals("定位失败！", ShadowToast.getTextOfLatestToast())
        providers.forEach { locations.setProviderEnabled(it, true) }
        a.page("getLocation", callback = "locCb")
        // The web screen keeps its location client in a private field, and that client's geocoder
        // is set before the fix arrives.
        answer(WebViewActivity::class.java.getDeclaredField("locationClient").apply { isAccessible = true }.get(a)!!, place(31.23, 121.47))
        locations.simulateLocation(fix(31.23, 121.47))
        idle()
        // The callback gets JSON with the address line as locationName and the coordinates as
        // numbers.
        assertEquals("locCb({\"locationName\":\"上海市黄浦区人民大道200号\",\"latitude\":31.23,\"longitude\":121.47})", a.lastJs)
    }

    @Test
    fun openSystemMapShowsTheFixAndReturnsTheAddressAtTheMapCentreToThePage() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val a = openWeb("webUrl" to "https://h5.example.com/page").get()
        a.page("openSystemMap", callback = "mapCb")
        val pick = shadowOf(a).nextStartedActivityForResult
        val m = Robolectric.buildActivity(MapViewActivity::class.java, pick.intent).setup().get()
        m.findViewById<View>(R.id.fl_location).performClick() // before the first fix: nothing to go to
        // geocodeSearch is the map screen's own lookup object, given the same address.
        answer(m.geocodeSearch!!, place(31.23, 121.47))
        locations.simulateLocation(fix(31.23, 121.47))
        // The address shows up some time after the fix, so the test polls for it instead of
        // asserting at once.
        waitFor("address") { m.findViewById<TextView>(R.id.tv_address).text.isNotEmpty() }
        assertEquals("人民广场", m.findViewById<TextView>(R.id.tv_adname).text.toString())
        m.findViewById<View>(R.id.tv_submit).performClick()
        // The map screen's result is passed back to the web screen as the result of the pick
        // request.
        shadowOf(a).receiveResult(pick.intent, shadowOf(m).resultCode, shadowOf(m).resultIntent)
        // This answer uses single quotes and string coordinates, unlike getLocation. Only the
        // first decimal of each coordinate is fixed, so a map centre such as 31.2345 also matches.
        assertTrue(a.lastJs, Regex("""mapCb\(\{'locationName':'上海市黄浦区人民大道200号','latitude':'31\.2\d+','longitude':'121\.4\d+'}\)""").matches(a.lastJs!!))
    }

    @Test
    fun googleScreensRunUpToPlayServices() {
        // Google's map and fused location need the Play services app, which no machine here has: each runs up to that call.
        val p = Robolectric.buildActivity(GoogleMapActivity::class.java).setup().get()
        val locator = GoogleMapLocator()
        // Runs the settings check against the map activity; afterwards the locator must hold a
        // fused client.
        locator.checkLocationSettings(p)
        assertNotNull(locator.fusedLocationClient)
        // The locator's callback is called directly with a fix. It stores the coordinates as
        // strings, and success, in GoogleMapInfoLocationModel's shared fields.
        locator.locationCallback.onLocationResult(LocationResult.create(listOf(fix(48.85, 2.35))))
        assertEquals(Triple("48.85", "2.35", true), Triple(GoogleMapInfoLocationModel.latitude, GoogleMapInfoLocationModel.longitude, GoogleMapInfoLocationModel.success))
        val g = Robolectric.buildActivity(MapGoogleActivity::class.java).setup().get()
        // Only checks that the map fragment is attached.
        assertNotNull(g.supportFragmentManager.findFragmentById(R.id.fm_google_map))
    }
}
