/*
 * Tests the page's image calls end to end. These are gallery pick and upload, camera capture with
 * cropping, face capture upload, the photo-select screen, QR scanning and saving, and saving a
 * long-pressed page image. Images are made with png and fed in through Robolectric's content
 * resolver, camera and activity results. uploaded compares what reached the server byte for byte.
 * open grants permissions before the web screen is built, and params gives the page the upload
 * address. Where a result comes later, tests poll with waitFor instead of asserting right after
 * the action.
 */
package com.meltatec.NSSA

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.provider.DocumentsContract
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import api.ApiClient
import com.google.gson.JsonParser
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.meltatec.NSSA.FaceCertification.FaceCertificateActivity
import com.meltatec.NSSA.activity.MyUCropActivity
import com.meltatec.NSSA.activity.PhotoSelectActivity
import com.meltatec.NSSA.activity.ScanActivity
import com.meltatec.NSSA.activity.WebViewActivity
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.zxing.CaptureActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/** Waits for work the app hands to other threads (Luban, geocoding, saving) and runs what it posts back. */
internal fun AppTestBase.waitFor(what: String = "", done: () -> Boolean) {
    // Runs up to 250 rounds of idle, check and a 20 ms sleep, so it gives up after about 5 s plus
    // idle time. done is checked right after the first idle, so work that has already finished
    // returns at once.
    repeat(250) { idle(); if (done()) return; Thread.sleep(20) }
    throw AssertionError("timed out: $what")
}

/**
 * PNG-encodes a single-colour w×h ARGB_8888 bitmap. PNG is lossless, so decoding gives back the
 * same size, and different sizes or colours give different bytes.
 */
internal fun png(w: Int, h: Int, color: Int): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

class MediaTest : AppTestBase() {
    // A getter, so the server URL is read when it is used.
    private val up get() = "${server.url()}/oss/upload"
    // The pairs passed with each page call: imgCount is 2, and uploadImgUrl points at the test
    // server's upload path.
    private val params get() = arrayOf("imgCount" to "2", "orgId" to "o1", "memberId" to "m1", "appCode" to "a1", "uploadImgUrl" to up)

    private fun open(vararg perms: String): WebViewActivity {
        shadowOf(app).grantPermissions(*perms)
        return openWeb("webUrl" to "https://h5.example.com/page").get()
    }

    /** The page's answer cb([{ossKey,ossUrl,id},..]) as the bytes the backend holds for each key. */
    private fun uploaded(js: String?, cb: String): List<ByteArray> {
        // The answer must be cb( followed by a JSON array. Stripping that prefix and the closing
        // ")" leaves just the array.
        assertTrue(js, js!!.startsWith("$cb(["))
        return JsonParser.parseString(js.removePrefix("$cb(").removeSuffix(")")).asJsonArray.map {
            val o = it.asJsonObject
            // Each entry's ossUrl must end with its ossKey and carry a non-empty id. The key is
            // then used to fetch the stored bytes.
            assertTrue(o["ossUrl"].asString.endsWith(o["ossKey"].asString) && o["id"].asString.isNotEmpty())
            server.uploadedBytes(o["ossKey"].asString)
        }
    }

    @Test
    fun getImagesUploadsEachPickedImageAndAnswersThePage() {
        val a = open(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val images = listOf(png(40, 30, Color.RED), png(30, 40, Color.BLUE))
        // Each gallery URI is registered with its PNG bytes so the content resolver serves them to
        // the app.
        val uris = images.mapIndexed { i, b -> Uri.parse("content://gallery/img$i.png").also { shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(b)) } }
        a.page("getImages", *params, callback = "imgCb")
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The two images come back as ClipData, the way a multi-select picker returns them.
        val clip = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        waitFor("upload") { a.lastJs?.startsWith("imgCb") == true }
        // Compared as sets of byte lists because the upload order can vary and arrays compare by
        // identity.
        assertEquals(images.map { it.toList() }.toSet(), uploaded(a.lastJs, "imgCb").map { it.toList() }.toSet())
        assertEquals(View.GONE, a.findViewById<View>(R.id.uploadProgressBar).visibility)
        // a batch where one upload is refused says so, and leaves nothing behind for the next batch
        fun pickAndUpload(vararg bytes: ByteArray) {
            // The URI names include the index and size so each batch registers fresh streams,
            // since a ByteArrayInputStream can only be read once.
            val picked = bytes.mapIndexed { i, b -> Uri.parse("content://gallery/next$i-${b.size}.png").also { shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(b)) } }
            a.page("getImages", *params, callback = "imgCb")
            val next = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(next.intent, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", picked[0]).apply { picked.drop(1).forEach { addItem(ClipData.Item(it)) } } })
        }
        ShadowToast.reset()
        // The empty byte array is the upload the server refuses with a 400.
        pickAndUpload(images[0], ByteArray(0))
        // Waits until the toast starts with error code 400 and PhotoSelectActivity's shared
        // photoselect.resultList has entries.
        waitFor("failed batch") { ShadowToast.getTextOfLatestToast()?.startsWith("错误码：400") == true && PhotoSelectActivity.photoselect.resultList.isNotEmpty() }
        pickAndUpload(images[1])
        waitFor("next batch") { a.lastJs?.contains("imgCb") == true && ShadowToast.getTextOfLatestToast() == "上传成功" }
        // The next batch answers with only its own image, so nothing from the refused batch is
        // sent again.
        assertEquals(listOf(images[1].toList()), uploaded(a.lastJs, "imgCb").map { it.toList() })
    }

    @Test
    fun anUploadThatCannotReachTheServerSaysSoAndHidesTheProgress() {
        val a = open(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val uri = Uri.parse("content://gallery/img.png").also { shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(png(20, 20, Color.RED))) }
        // Port 1 on the loopback address has no server, so the upload cannot connect.
        a.page("getImages", *params, "uploadImgUrl" to "http://127.0.0.1:1/oss/upload", callback = "imgCb")
        val pick = shadowOf(a).nextStartedActivityForResult
        // A single pick comes back as data rather than ClipData.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("upload error") { ShadowToast.getTextOfLatestToast() == "图片上传失败" }
        // After the failure, the progress bar is gone and ApiClient.requestState is back to 0.
        assertEquals(View.GONE to 0, a.findViewById<View>(R.id.uploadProgressBar).visibility to ApiClient.requestState)
    }

    @Test
    fun openCameraCropsToTheChosenRatioUploadsAndAnswersThePage() {
        val a = open(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        a.page("openCamera", *params, callback = "camCb")
        val shot = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        val out = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // No camera app runs. The test writes the photo straight to the file behind EXTRA_OUTPUT
        // (cacheDir/photos, named by the URI's last segment) and then reports RESULT_OK with no
        // data.
        File(app.cacheDir, "photos/${out.lastPathSegment}").writeBytes(png(80, 40, Color.GREEN))
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null)
        val crop = shadowOf(a).nextStartedActivityForResult
        // The photo then goes to MyUCropActivity with request code 69.
        assertEquals(MyUCropActivity::class.java.name to 69, crop.intent.component!!.className to crop.requestCode)
        val c = Robolectric.buildActivity(MyUCropActivity::class.java, crop.intent).setup().get()
        c.findViewById<View>(R.id.btn_23).performClick() // 1:1
        // The toolbar's first menu item applies the crop and sets the result.
        c.findViewById<Toolbar>(R.id.toolbar).menu.let { it.performIdentifierAction(it.getItem(0).itemId, 0) }
        val cropped = shadowOf(c).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(c).resultCode)
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, cropped)
        waitFor("upload") { a.lastJs?.startsWith("camCb") == true }
        val bytes = uploaded(a.lastJs, "camCb").single()
        // An 80×40 photo cropped at 1:1 comes out 40×40, which is the square of the shorter side.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { assertEquals(40 to 40, it.width to it.height) }
    }

    @Test
    fun recgFaceCameraOpensFaceScreenAndItsUploadAnswersThePage() {
        val a = open(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        a.page("recgFaceCamera", *params, callback = "faceCb")
        val face = shadowOf(a).nextStartedActivityForResult
        // Face capture opens FaceCertificateActivity with request code 777.
        assertEquals(FaceCertificateActivity::class.java.name to 777, face.intent.component!!.className to face.requestCode)
        // The camera feature is reported before the screen is built, and the screen then adds
        // exactly one preview view.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val f = Robolectric.buildActivity(FaceCertificateActivity::class.java, face.intent).setup().get()
        assertEquals(1, f.findViewById<android.view.ViewGroup>(R.id.camera_preview_layout).childCount)
        // A real camera frame and Android's face detector are not here: the photo the detector passes is given as it would set it.
        val photo = File(app.cacheDir, "face.png").apply { writeBytes(png(48, 64, Color.GRAY)) }
        // The upload button sends the file at this path.
        ApiClient.facePhotoPath = photo.path
        f.findViewById<View>(R.id.upload).performClick()
        // The face screen finishes once the upload is done. Its result is then delivered to the
        // web screen, whose callback carries the same bytes.
        waitFor("face upload") { f.isFinishing }
        shadowOf(a).receiveResult(face.intent, Activity.RESULT_OK, null)
        assertArrayEquals(photo.readBytes(), uploaded(a.lastJs, "faceCb").single())
        ApiClient.uploadResultJson = ""
        // With storage denied, the screen adds no preview, and clicking its three buttons must not
        // throw.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val refused = Robolectric.buildActivity(FaceCertificateActivity::class.java, face.intent).setup().get()
        listOf(R.id.take_photo_button, R.id.switch_button, R.id.flash_button).forEach { refused.findViewById<View>(it).performClick() }
        assertEquals(0, refused.findViewById<android.view.ViewGroup>(R.id.camera_preview_layout).childCount)
    }

    @Test
    fun photoSelectScreenKeepsThePickedImageCompressedAsBase64() {
        val s = launch<PhotoSelectActivity>()
        val pick = shadowOf(s).nextStartedActivityForResult
        // The screen asks for a picture straight away, with GET_CONTENT and request code 2.
        assertEquals(Intent.ACTION_GET_CONTENT to 2, pick.intent.action to pick.requestCode)
        val file = File(app.cacheDir, "pick.png").apply { writeBytes(png(200, 100, Color.YELLOW)) }
        shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor("compress") { s.isFinishing }
        // The pick is kept in SpHelper under "base64". Decoding it shows the 200×100 size is
        // unchanged.
        val kept = android.util.Base64.decode(SpHelper.getString("base64"), android.util.Base64.DEFAULT)
        BitmapFactory.decodeByteArray(kept, 0, kept.size).let { assertEquals(200 to 100, it.width to it.height) }
        // a pick that gives no file path (no _data column, or a downloads id that is not a number) closes the screen
        Robolectric.setupContentProvider(NoDataColumn::class.java, "nodata")
        val downloads = "com.android.providers.downloads.documents"
        val provider = ComponentName(app, NoDataColumn::class.java)
        shadowOf(app.packageManager).addOrUpdateProvider(ProviderInfo().apply { authority = downloads; packageName = app.packageName; name = provider.className })
        shadowOf(app.packageManager).addIntentFilterForProvider(provider, IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        // Each URI gets a fresh screen, because the previous one has already finished.
        listOf(Uri.parse("content://nodata/1"), DocumentsContract.buildDocumentUri(downloads, "msf:12")).forEach { uri ->
            val next = launch<PhotoSelectActivity>()
            shadowOf(next).receiveResult(shadowOf(next).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            waitFor("no path") { next.isFinishing }
        }
    }

    // A minimal provider: every query returns one row with only _display_name, so no _data column
    // can be read, and every write does nothing.
    class NoDataColumn : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(arrayOf("_display_name")).apply { addRow(arrayOf("a.png")) }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun qrCodeScansTheCameraFrameAndRoutesTheTextToThePage() {
        val a = open(Manifest.permission.CAMERA)
        a.page("QRCode", "k1" to "v1")
        val scan = shadowOf(a).nextStartedActivityForResult
        val c = Robolectric.buildActivity(CaptureActivity::class.java, scan.intent).setup().get()
        // surfaceCreated is called by hand so the activity opens the camera it keeps in its
        // private camera field.
        c.surfaceCreated(c.findViewById<android.view.SurfaceView>(R.id.capture_preview).holder)
        val camera = CaptureActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(c) as android.hardware.Camera
        // A 240×240 preview. The frame array is 240*360 bytes because the NV21 default layout adds
        // a half-size chroma plane: 240*240*1.5 = 86400.
        camera.parameters = camera.parameters.apply { setPreviewSize(240, 240) }
        val qr = ScanActivity.createQrCode("joinOrgInfo=42", 240, 240, "UTF-8", "H", "1", Color.BLACK, Color.WHITE, null, 0f)
        // Only the luminance plane is filled. Each pixel's red value of the black-and-white code
        // becomes its brightness, at x = i % 240 and y = i / 240, and chroma stays 0.
        val frame = ByteArray(240 * 360).also { f -> for (i in 0 until 240 * 240) f[i] = Color.red(qr.getPixel(i % 240, i / 240)).toByte() }
        // Delivering the frame starts decoding, and the screen finishes once it has read the code.
        shadowOf(camera).invokePreviewCallback(frame)
        waitFor("decode") { c.isFinishing }
        shadowOf(a).receiveResult(scan.intent, shadowOf(c).resultCode, shadowOf(c).resultIntent)
        // Text starting with joinOrgInfo= goes to the page's QRJoinOrg call rather than to a
        // callback.
        assertEquals("QRJoinOrg(\"joinOrgInfo=42\")", a.lastJs)
    }

    @Test
    fun scanScreenSavesAQrCodeThatReadsBack() {
        // Saving needs mounted external storage and write permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val s = launch<ScanActivity>()
        s.findViewById<View>(R.id.save).performClick()
        // The toast ends with the saved file's path after a fixed prefix, so the path is cut out
        // of the toast text.
        val saved = File(ShadowToast.getTextOfLatestToast().toString().substringAfter("保存成功,位置:"))
        val bmp = BitmapFactory.decodeFile(saved.path)
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // The pixels are read back and decoded with ZXing, so the saved image has to be a readable
        // QR code.
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
        // The encoded text must be an edit link that carries an orgId.
        assertTrue(text, text.startsWith("https://pm-test.app.example/#/edit?orgId="))
    }

    @Test
    fun longPressOnAPageImageSavesItToTheGallery() {
        val a = open(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val image = png(30, 20, Color.MAGENTA)
        // The image is first uploaded directly so the server holds it at ossUrl. The web view's
        // hit test is then pointed at that URL.
        val key = JsonParser.parseString(okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(up).post(okhttp3.MultipartBody.Builder()
            .setType(okhttp3.MultipartBody.FORM).addFormDataPart("multipartFile", "p.png", okhttp3.RequestBody.create(null, image)).build()).build())
            .execute().body!!.string()).asJsonObject["datas"].asJsonObject["ossUrl"].asString
        shadowOf(a.web as WebView).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, key))
        val gallery = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), gallery) // the first row the gallery gets
        // Long-pressing the web view over an image returns true and shows a confirm dialog, whose
        // positive button starts the save.
        assertTrue(shadowOf(a.web as View).onLongClickListener.onLongClick(a.web))
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("save") { ShadowToast.getTextOfLatestToast() == "保存成功" }
        val bmp = BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size())
        // The bytes written to the gallery decode back to the original 30×20 image.
        assertEquals(30 to 20, bmp.width to bmp.height)
    }
}
