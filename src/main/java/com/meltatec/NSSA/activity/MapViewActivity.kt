/*
 * Lets the user pick an address on an AMap 2D map and hands it back to the caller as a callback
 * string. The activity is the map's own location source: a one-shot high-accuracy fix moves the
 * camera to the user, the marker is pinned to the camera centre on every camera move, and each
 * finished move reverse-geocodes that centre asynchronously to fill the labels and the address,
 * latitude and longitude fields. Submit needs an address from that lookup, while the search
 * fragment in fl_seach can instead jump to poiItem through showSearchResult. The activity forwards
 * its lifecycle calls to mapView.
 */
package com.meltatec.NSSA.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.LocationSource
import com.amap.api.maps2d.MapsInitializer
import com.amap.api.maps2d.UiSettings
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.CameraPosition
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.Marker
import com.amap.api.maps2d.model.MarkerOptions
import com.amap.api.maps2d.model.MyLocationStyle
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeSearch
import com.meltatec.NSSA.R
import com.meltatec.NSSA.utlis.KeyboardUtils
import com.meltatec.NSSA.utlis.ToastUtils

import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult

import kotlinx.android.synthetic.main.activity_map_view.*

import search.SearchFragment

@SuppressLint("Registered")
class MapViewActivity : AppCompatActivity(), LocationSource, AMapLocationListener,
    View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener {

    /**
     * Taken from mapView in initMap; later methods dereference it with !!, so initMap must run
     * before any of them.
     */
    var aMap: AMap? = null
    var uiSettings: UiSettings? = null
    var myLocationStyle: MyLocationStyle? = null
    /**
     * Also serves as the "marker already added" flag for updateLocationMarker: null means no
     * marker exists yet.
     */
    var markerOptions: MarkerOptions? = null
    var geocodeSearch: GeocodeSearch? = null

    //定位相关
    var mListener: LocationSource.OnLocationChangedListener? = null
    var mLocationClient: AMapLocationClient? = null
    var mLocationOption: AMapLocationClientOption? = null
    /**
     * Assigned only by onMyLocationChange, so the fl_location click checks isInitialized before
     * reading it.
     */
    lateinit var latLng: LatLng
    private var marker: Marker? = null
    var cityCode = ""
    /**
     * These three are written only by onRegeocodeSearched and are read by the submit click.
     */
    private var address = ""
    private var latitude = ""
    private var longitude = ""
    /**
     * showSearchResult dereferences this with !!, so it must be assigned before that call.
     */
    var poiItem: PoiItem? = null

    /**
     * Created on the first search click and only shown or hidden after that, so one instance and
     * its state are reused.
     */
    private var searchFragment: SearchFragment? = null
    lateinit var fragmentTransaction: FragmentTransaction

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_view)
        // Forwarded before initMap so the map view is created before mapView.map is read.
        mapView.onCreate(savedInstanceState)
        initMap()
        MapsInitializer.loadWorldGridMap(true)
    }

    /*
        * 销毁地图
        */
    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
        // The ?. skips the client when deactivate has already released it and set it to null.
        mLocationClient?.onDestroy()
    }

    /*
       * 重新绘制
       */
    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    /*
       * 暂停
       */
    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    /*
       * 保存状态
       */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    private fun onMapLoaded() {}

    private fun onMyLocationChange(location: Location) {
        val latitude = location.latitude
        val longitude = location.longitude
        latLng = LatLng(latitude, longitude)
        updateLocationMarker(latLng)
    }

    fun initMap() {
        if (aMap == null) {
            aMap = mapView.map
            setupUiSettings()
        }
        // These listeners are attached on every initMap call, outside the null check above.
        aMap!!.setOnMyLocationChangeListener { location: Location ->
            onMyLocationChange(location)
        }
        aMap!!.setOnMapLoadedListener { onMapLoaded() }
        // onCameraChange runs repeatedly during a move and keeps the marker at the screen centre;
        // only onCameraChangeFinish starts a geocode, so there is one query per completed move.
        aMap!!.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(cameraPosition: CameraPosition) {
                updateMarkerPosition()
            }

            override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
                reverseGeocode(aMap!!.cameraPosition.target)
            }
        })
        fl_location.setOnClickListener(this)
        iv_zoom_in.setOnClickListener(this)
        iv_zoom_out.setOnClickListener(this)
        tv_submit.setOnClickListener(this)
        iv_back.setOnClickListener(this)
        tv_search.setOnClickListener(this)
        view4.setOnClickListener(this)
    }


    fun updateLocationMarker(latLng: LatLng) {
        // The first call builds the options and adds the marker; later calls only move that same
        // marker.
        if (markerOptions == null) { // 初始化标记
            markerOptions = MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_positioning))
                .position(latLng)
            marker = aMap!!.addMarker(markerOptions)
        } else {
            marker!!.position = latLng
        }
    }

    private fun updateMarkerPosition() {
        val cameraPosition = aMap!!.cameraPosition.target
        // The centre's LatLng is turned into screen pixels so the marker is placed by pixel;
        // before the first updateLocationMarker call the marker is null and nothing moves.
        val screenPosition = aMap!!.projection.toScreenLocation(cameraPosition)
        marker?.setPositionByPixels(screenPosition.x, screenPosition.y)
    }

    @SuppressLint("SetTextI18n")
    fun showSearchResult() {
        fl_seach.visibility = View.GONE
        val position = LatLng(
            poiItem!!.latLonPoint.latitude,
            poiItem!!.latLonPoint.longitude
        )
        // Target is the POI's point, zoom 18, tilt 0 and bearing 0.
        val cameraPosition = CameraPosition(
            position,
            18f, 0f, 0f)
        val cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition)
        // The camera animation ends in onCameraChangeFinish, which reverse-geocodes this point and
        // so sets the address that submit needs.
        updateLocationMarker(position)
        aMap!!.animateCamera(cameraUpdate)

    }

    fun setupUiSettings() {
        uiSettings = aMap!!.uiSettings
        // Built-in zoom controls and the location button are turned off; onClick provides both
        // through the layout's own views.
        uiSettings!!.isZoomControlsEnabled = false
        uiSettings!!.zoomPosition = 0
        uiSettings!!.isCompassEnabled = true
        uiSettings!!.isMyLocationButtonEnabled = false
        uiSettings!!.isScaleControlsEnabled = true
        aMap!!.isMyLocationEnabled = true
        // Registering this activity makes the map call activate and deactivate on it.
        aMap!!.setLocationSource(this)
        aMap!!.isMyLocationEnabled = true
        //地址解析
        geocodeSearch = GeocodeSearch(this)
        geocodeSearch!!.setOnGeocodeSearchListener(this)
        setupLocationStyle()
    }

    private fun setupLocationStyle() {
        myLocationStyle = MyLocationStyle()
        myLocationStyle!!.showMyLocation(true)
        myLocationStyle!!.myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW_NO_CENTER)
        myLocationStyle!!.strokeColor(this.resources.getColor(R.color.zfad35c))
        myLocationStyle!!.radiusFillColor(this.resources.getColor(R.color.z33ffc617))
        myLocationStyle!!.strokeWidth(2.0F)
        myLocationStyle!!.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location))
        aMap!!.setMyLocationStyle(myLocationStyle)
    }


    /**
     * 激活定位
     */
    override fun activate(onLocationChangedListener: LocationSource.OnLocationChangedListener?) {
        mListener = onLocationChangedListener
        // The client is built once and set to isOnceLocation, so each activation asks for a single
        // high-accuracy fix.
        if (mLocationClient == null) {
            mLocationClient = AMapLocationClient(this)
            mLocationOption = AMapLocationClientOption()
            mLocationOption!!.isOnceLocation = true
            mLocationOption!!.isOnceLocationLatest = true
            mLocationClient!!.setLocationListener(this)
            mLocationOption!!.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            mLocationClient!!.setLocationOption(mLocationOption)
            mLocationClient!!.startLocation()
        }
    }

    /*
    * 停止定位
    */
    override fun deactivate() {
        // Releases the client and clears it so a later activate builds a new one.
        mListener = null
        mLocationClient!!.stopLocation()
        mLocationClient!!.onDestroy()
        mLocationClient = null
    }

    /*
    * 定位成功或失败后回调函数
    */
    override fun onLocationChanged(amapLocation: AMapLocation?) {
        // Callbacks that arrive after deactivate, or that carry no location, are ignored.
        if (mListener != null && amapLocation != null) {
            if (amapLocation.errorCode == AMapLocation.LOCATION_SUCCESS) {
                mListener!!.onLocationChanged(amapLocation)
                val mlatLng = LatLng(amapLocation.latitude, amapLocation.longitude)
                // Zooming to level 18 here also ends in onCameraChangeFinish, so the user's
                // position is reverse-geocoded.
                aMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(mlatLng, 18f))
                cityCode = amapLocation.cityCode
            } else {
                // Failures are only logged; the map keeps its current view and no message is
                // shown.
                val errText =
                    "定位失败," + amapLocation.errorCode + ": " + amapLocation.errorInfo
                Log.e("AmapErr", errText)
            }
        }
    }

    /*
     * 逆地址编码
     */
    override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
        // Any other rCode, or a missing formatAddress, leaves the labels and fields unchanged, so
        // the previous address stays in place.
        if (1000 == rCode) {
            if (result != null && result.regeocodeAddress != null && result.regeocodeAddress.formatAddress != null) {
                // The first POI's text is preferred; without POIs the label becomes province, city
                // and district joined with nothing between them.
                if (result.regeocodeAddress.pois.isNotEmpty()) {
                    tv_adname.text = result.regeocodeAddress.pois.first().toString()
                } else {
                    tv_adname.text = result.regeocodeAddress.province + result.regeocodeAddress.city + result.regeocodeAddress.district
                }
                tv_address.text = result.regeocodeAddress.formatAddress
                address = result.regeocodeAddress.formatAddress
                // Coordinates come from the query point, which is the camera centre that was
                // geocoded, not from a location fix.
                latitude = result.regeocodeQuery.point.latitude.toString()
                longitude = result.regeocodeQuery.point.longitude.toString()
            }
        }
    }

    override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {
    }

    override fun onBackPressed() {
        handleBack()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.fl_location -> {
                // Before any fix latLng is uninitialized, and this button does nothing.
                if (this::latLng.isInitialized) {
                    updateLocationMarker(latLng)
                    aMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18f))
                }
            }
            R.id.iv_zoom_out -> {
                val cameraPosition = aMap!!.cameraPosition
                // Zooms one level out around the current centre, for example from 18 to 17;
                // zoom-in below adds one level instead.
                aMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, cameraPosition.zoom + -1f))
            }
            R.id.iv_zoom_in -> {
                val cameraPosition = aMap!!.cameraPosition
                aMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, cameraPosition.zoom + 1f))
            }
            R.id.tv_submit -> {
                // address is filled only by reverse geocoding, so submitting before the first
                // lookup finishes shows a toast and keeps the screen open.
                if (TextUtils.isEmpty(address)) {
                    ToastUtils.showShortToastRes(R.string.address_is_empty)
                    return
                }
                // Without a "callback" extra the activity finishes without setting a result; with
                // "fn" the result is fn({'locationName':'…','latitude':'…','longitude':'…'}).
                val callbackText: String? = intent.getStringExtra("callback")
                callbackText?.let {
                    // 拼接回调调用，返回选中的地址和坐标
                    val callback = callbackText + "({'locationName':'" + address + "','latitude':'" +
                            latitude + "','longitude':'" + longitude + "'})"

                    val retIntent = Intent()
                    retIntent.putExtra("callback", callback)
                    setResult(Activity.RESULT_OK, retIntent)
                }
                finish()
            }
            R.id.iv_back -> {
                handleBack()
            }
            R.id.view4,
            R.id.tv_search -> {
                fl_seach.visibility = View.VISIBLE
                // Each click starts a new transaction: the first click adds the fragment, and
                // later clicks only show the hidden one.
                fragmentTransaction = supportFragmentManager.beginTransaction()
                if (searchFragment == null) {
                    searchFragment = SearchFragment.newInstance(this)
                    fragmentTransaction.add(R.id.fl_seach, searchFragment!!).commit()
                } else {
                    fragmentTransaction.show(searchFragment!!)
                    fragmentTransaction.commit()
                }
            }
        }
    }

    /* 头部返回*/
    fun handleBack() {
        // Back first closes the search overlay, hiding the keyboard and the fragment; the activity
        // finishes only when the overlay is not shown.
        if (fl_seach.isShown) {
            KeyboardUtils.hideSoftInput(this)
            if (searchFragment != null) {
                fl_seach.visibility = View.GONE
                supportFragmentManager.beginTransaction().hide(searchFragment!!).commit()
            }
        } else {
            finish()
        }
    }

    private fun reverseGeocode(latLonPoint: LatLng) {
        // Asks for the address within a radius of 500 around the camera centre; the answer arrives
        // in onRegeocodeSearched.
        val query = RegeocodeQuery(
            LatLonPoint(latLonPoint.latitude, latLonPoint.longitude),
            500f, "autonavi"
        )
        geocodeSearch!!.getFromLocationAsyn(query)
    }
}
