/*
 * Shows a Google map, follows the device location, lets the user place a single marker by tapping,
 * and returns the chosen place to the caller as a script-call string. onMapReady configures the
 * map and installs the location, tap and camera-idle listeners; each routes to placeMarker or
 * reverseGeocode, which share the marker, the text views, locationName and the latitude and
 * longitude strings. placeMarker records the coordinates and reverseGeocode the name, and the
 * submit button reads both when it builds the result. The marker icon is drawn from an inflated
 * layout through createMarkerIcon, getBitmapFromView and disableTextScrolling.
 */
package com.meltatec.NSSA.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.meltatec.NSSA.R
import com.meltatec.NSSA.utlis.KeyboardUtils
import location.LocationCache
import java.io.IOException
import java.util.Locale

class MapGoogleActivity : AppCompatActivity() ,OnMapReadyCallback ,View.OnClickListener{

    /**
     * Null until onMapReady runs and again after onDestroy; the click and marker methods
     * dereference it with !!, so they rely on the map being ready.
     */
    private var map: GoogleMap? = null
    private lateinit var uiSettings: UiSettings
    /**
     * Name text kept from the last successful geocode, starting from this default; reverseGeocode
     * copies it into locationName even when geocoding fails.
     */
    private var addressText = "获取不到地址 \n"
    private var locationName = ""
    /**
     * Coordinates of the last placed marker as strings, empty until placeMarker first runs, and
     * sent as they are by submit.
     */
    private var latitude = ""
    private var longitude = ""
    private var adNameView : TextView?=null
    private var addressView :TextView ?= null
    /**
     * Latest device fix; null until the first location callback, which the location button checks
     * for.
     */
    private var currentLatLng :LatLng?= null
    /**
     * A null markerOptions means no marker has been added yet; placeMarker creates it once and
     * afterwards only moves marker.
     */
    private var markerOptions: MarkerOptions? = null
    private var marker : Marker?= null
    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zgx_google_map)
        adNameView = findViewById<View>(R.id.tv_adname) as TextView
        addressView = findViewById<View>(R.id.tv_address) as TextView
        val mapFragment = supportFragmentManager.findFragmentById(R.id.fm_google_map) as SupportMapFragment
        // onMapReady is called once the map is loaded, and only then are the map listeners
        // installed.
        mapFragment.getMapAsync(this)
        findViewById<FrameLayout>(R.id.fl_location).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_zoom_in).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_zoom_out).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)


    }

    override fun onDestroy() {
        super.onDestroy()
        if (null != map) {

            map = null
        }
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        map = googleMap
        setupMapSettings()
        // Only the first location fix moves the camera and places the marker
        var isFirst = true
        // The lambda captures the local isFirst itself, so the flag is shared across callbacks and
        // the first-fix branch runs once; every fix also updates currentLatLng and the shared
        // LocationCache.
        map!!.setOnMyLocationChangeListener { location ->
            currentLatLng = LatLng(location.latitude,location.longitude)
            LocationCache.lastLatLng = LatLng(location.latitude,location.longitude)
            if (isFirst) {
                reverseGeocodeLocation(location)
                val latLng = LatLng(location.latitude, location.longitude)
                placeMarker(latLng)
                map!!.moveCamera(CameraUpdateFactory.newLatLng(latLng))
                // Two seconds later the marker is moved to the then-latest fix and the camera
                // zooms to level 18 there, so a fix that arrived meanwhile is the one shown.
                Handler().postDelayed({
                    currentLatLng?.let { placeMarker(it) }
                    map?.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 18f))
                }, 2000L)
                isFirst = false
            }
            // The my-location layer is turned off after a fix is handled, so after the first fix
            // it stays off.
            map!!.setMyLocationEnabled(false)
        }
        // A tap moves the marker there and recenters without changing the zoom.
        map!!.setOnMapClickListener {
            val latLng = LatLng(it.latitude, it.longitude)
            placeMarker(latLng)
            map!!.moveCamera(CameraUpdateFactory.newLatLng(latLng))
        }
        map!!.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener{
            override fun onCameraIdle() {
                var centerLatLng = map!!.cameraPosition.target;
                // The name follows the placed marker, as the submitted coordinates do
                reverseGeocode(marker?.position ?: centerLatLng)
            }
        })
    }

    fun getBitmapFromView(view: View): Bitmap? {
        var returnedBitmap: Bitmap? = null
        try {
                disableTextScrolling(view)
            // Drops any stale cache, measures with UNSPECIFIED specs so the view takes its own
            // wrap size, lays it out at that size and reads the drawing cache, which needs caching
            // enabled by the caller as createMarkerIcon does.
            view.destroyDrawingCache()
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            var view_drawing_cache = view.drawingCache
            if (view_drawing_cache != null) {
                // The copy is an immutable ARGB_8888 bitmap; any Throwable along the way leaves
                // the result null.
                returnedBitmap = view_drawing_cache.copy(Bitmap.Config.ARGB_8888, false)
            }
        }catch (th:Throwable){
            Log.d("","getBitmapFromView: ")
        }
        return returnedBitmap
    }

    @SuppressLint("SetTextI18n")
    fun reverseGeocodeLocation(location: Location){
        val geocoder = Geocoder(this, Locale.getDefault())
        try {
            // Asks for at most one result; getFromLocation blocks until the lookup finishes, and
            // an empty list leaves every field and view unchanged.
            var addresses = geocoder.getFromLocation(location.latitude,location.longitude, 1);
            if (addresses.size > 0) {
                var address = addresses.get(0)
                for (i in 0 until address.maxAddressLineIndex){
                    address.getAddressLine(i);
                }
                Log.i("location","address.getCountryName()=="+address.countryName)
                Log.i("location","address.getAdminArea()=="+address.adminArea)
                Log.i("location","address.getLocality()=="+address.locality)
                Log.i("location","address.getSubLocality()=="+address.subLocality)
                Log.i("location","address.getFeatureName()=="+address.featureName)
                // A null subLocality becomes empty, e.g. null and "Park" give "Park", while a null
                // featureName is appended as the text "null"; unlike reverseGeocode, this path
                // leaves the address view untouched.
                addressText = (address.subLocality ?: "") +address.featureName
                locationName = addressText;
                adNameView!!.text = address.featureName

            }
        }catch (ex: IOException){
            ex.printStackTrace()
        }
    }
    @SuppressLint("SetTextI18n")
    fun reverseGeocode(latLng: LatLng ):String{
        val geocoder = Geocoder(this, Locale.getDefault())
        try {
            var addresses = geocoder.getFromLocation(latLng.latitude,latLng.longitude, 1);
            if (addresses.size>0) {
                var address = addresses.get(0)
                for (i in 0 until address.maxAddressLineIndex){
                    address.getAddressLine(i);
                }
                Log.i("location","address.getCountryName()=="+address.countryName)
                Log.i("location","address.getAdminArea()=="+address.adminArea)
                Log.i("location","address.getLocality()=="+address.locality)
                Log.i("location","address.getSubLocality()=="+address.subLocality)
                Log.i("location","address.getFeatureName()=="+address.featureName)
                addressText = (address.subLocality ?: "") +address.featureName
                // Same name rule as reverseGeocodeLocation; the title view gets featureName and
                // the address view the combined name.
                adNameView!!.text = address.featureName
                addressView!!.text = (address.subLocality ?: "") +address.featureName
                // For any country name other than the literal, the address view shows the full
                // chain with absent parts removed by stripping "null", e.g. "A", null, "B", null,
                // "C" becomes "AnullBnullC" and then "ABC".
                if (address.countryName!="中国"){
                    addressView!!.text = (address.countryName+address.adminArea+address.locality+address.subLocality
                            +address.featureName).replace("null","")
                }
            }

        }catch (ex: IOException){
            ex.printStackTrace()
        }
        // Runs even when geocoding threw or found nothing, so the returned name is then the
        // previous addressText or its default.
        locationName = addressText
        return locationName
    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {

    }



    fun setupMapSettings() {
        // Built-in zoom controls and the location button are off while the compass stays on;
        // enabling the my-location layer produces the location callbacks in onMapReady and needs
        // location permission granted beforehand, otherwise the platform throws SecurityException.
        uiSettings = map!!.uiSettings
        uiSettings.setZoomControlsEnabled(false)
        uiSettings.setZoomControlsEnabled(false)
        uiSettings.setCompassEnabled(true)
        uiSettings.setMyLocationButtonEnabled(false)
        map!!.setMyLocationEnabled(true)
        map!!.setMyLocationEnabled(true)
        map!!.setMyLocationEnabled(true)
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.fl_location ->{
                // Does nothing before the first location fix.
                if (currentLatLng != null) {
                    currentLatLng?.let { placeMarker(it) }
                    map!!.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 18f))
                }
            }
            R.id.iv_zoom_out ->{
                val cameraPosition = map!!.cameraPosition
                // Zooms one level around the current target, e.g. 15 becomes 14; zoom in below
                // adds one instead.
                var newZoom = cameraPosition.zoom + -1.0f
                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(cameraPosition.target, newZoom)
                map!!.animateCamera(cameraUpdate)
            }
            R.id.iv_zoom_in ->{
                val cameraPosition = map!!.cameraPosition
                var newZoom = cameraPosition.zoom + 1.0f
                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(cameraPosition.target, newZoom)
                map!!.animateCamera(cameraUpdate)
            }
            R.id.tv_submit ->{
                // Without a callback extra the activity finishes with no result set, so the caller
                // receives RESULT_CANCELED.
                val callback = intent.getStringExtra("callback")
                if (callback != null) {
                    // Escape the name so it stays inside the quoted script string
                    val safeName = locationName.replace("\\", "\\\\").replace("'", "\\'")
                    // With callback "cb", name "A", latitude "1.0" and longitude "2.0" this gives
                    // cb({'locationName':'A','latitude':'1.0','longitude':'2.0'}).
                    var jsonStr = callback+"({'locationName':'"+safeName+"','latitude':'"+latitude+"','longitude':'"+longitude+"'})"
                    var intent = Intent()
                    intent.putExtra("callback",jsonStr)
                    setResult(RESULT_OK,intent)
                }
                finish()
            }
            R.id.iv_back ->{
                handleBack()

            }
        }
    }

    fun placeMarker(latLng: LatLng) {
        val inflater = LayoutInflater.from(this@MapGoogleActivity)
        val inflaterView = inflater.inflate(R.layout.marker,null)
        val bitmap = createMarkerIcon(this@MapGoogleActivity,inflaterView)
        // The first call adds the marker with a geocoded title; later calls move the existing
        // marker, show its info window and the fl_show panel, and retitle it.
        if (null == markerOptions) {
            markerOptions = MarkerOptions()
                .icon(bitmap)
                .title(reverseGeocode(latLng))
                .position(latLng)
            marker = map!!.addMarker(markerOptions!!)
        } else {
            marker!!.showInfoWindow()
            findViewById<FrameLayout>(R.id.fl_show).visibility = View.VISIBLE
            if (marker!!.title != "") {
                marker!!.title = ""
            }
            // The position is set before geocoding so the new title matches the new spot.
            marker!!.position = latLng
            var markerPosition = marker!!.position
            marker!!.title = reverseGeocode(markerPosition)
        }
        // Stored for submit; locationName was already updated through reverseGeocode above.
        latitude =latLng.latitude.toString()
        longitude =latLng.longitude.toString()
    }

    fun createMarkerIcon(context: Context?,view: View?) :BitmapDescriptor{
        val frameLayout =FrameLayout(context!!)
        frameLayout.addView(view)
        // Caching must be on before getBitmapFromView reads drawingCache, or it gets no bitmap.
        frameLayout.setDrawingCacheEnabled(true)
        val bitmap = getBitmapFromView(frameLayout)
        val descriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
        bitmap!!.recycle()
        return descriptor
    }

    fun handleBack() {
        // While the fl_seach panel is shown, Back only hides the keyboard; otherwise it closes the
        // map screen.
        var visible = findViewById<FrameLayout>(R.id.fl_seach).isShown
        if (visible){
            KeyboardUtils.hideSoftInput(this)
        }else{
            finish();
        }
    }

    fun disableTextScrolling(view: View) {
        // Walks the tree depth first; every TextView, subclasses such as Button included, gets
        // horizontal scrolling turned off, and other leaf views are left alone.
        if (view is ViewGroup) {
            val count: Int = view.childCount
            for (i in 0 until count) {
                val childView: View = view.getChildAt(i)
                disableTextScrolling(childView)
            }
        } else if (view is TextView) {
            view.setHorizontallyScrolling(false)
        }

    }

}
