/*
 * Exercises MainActivity under Robolectric: start-up, pay check, free-pick limit, permission
 * refusal, upload, error toasts and the results list. A local HttpServer from serve answers the
 * app's network calls, its address passed through the payCheckUrl and recognizeUrl system
 * properties, and stopServer shuts it after each test. Asynchronous outcomes are polled in
 * waitFor, which idles the main looper. Pick counts (CLICK_COUNT in APP_PREFERENCES) and the paid
 * flag (payed in SharePayed) are seeded before launch.
 */
package com.gallabex.zitisaomiao

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.qq.e.ads.banner2.UnifiedBannerView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private var server: HttpServer? = null
    /**
     * Last request body the server got, decoded as UTF-8; the upload test parses it to check what
     * was sent.
     */
    private var requestBody = ""

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /** Starts the test's own server, answering every call with [status] and [body]; returns its address. */
    private fun serve(status: Int, body: String): String {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The root context matches every path, so whatever path the app appends still reaches
            // this handler.
            createContext("/") { exchange ->
                requestBody = exchange.requestBody.readBytes().decodeToString()
                val bytes = body.toByteArray()
                // Length is in bytes, which differs from characters for the Chinese JSON; a length
                // of 0 selects chunked mode, so an empty body just ends when the stream closes.
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        return "http://127.0.0.1:${server!!.address.port}"
    }

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun destination(activity: Activity) =
        Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination!!.id

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Runs tasks posted to the main looper, where background results arrive; without
            // idling, most conditions here would never change.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * UnifiedBannerView.loadAD logs under this tag, so any entry means a banner load was
     * requested.
     */
    private fun bannerRequested() = ShadowLog.getLogsForTag("UnifiedBannerView").isNotEmpty()

    private fun setClickCount(count: Int) {
        // commit() writes synchronously, so the count is in place before the activity starts.
        context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE).edit().putInt("CLICK_COUNT", count).commit()
    }

    /**
     * A small solid blue 8x4 PNG with fixed bytes, so the upload can be compared with them
     * exactly.
     */
    private fun pngBytes() = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Clicks the pick button with the permission granted and answers the picker with [resultCode]. */
    private fun pick(activity: MainActivity, resultCode: Int, data: Intent?) {
        // With the permission already held, the click leads straight to the picker rather than a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        activity.findViewById<View>(R.id.yourButton).performClick()
        // Takes the next intent started for a result; if none was started this is null and the
        // next line throws.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, resultCode, data)
    }

    @Test
    fun startShowsHomeWithBottomNavigationAndBanner() {
        val activity = launch()
        assertEquals(R.id.navigation_home, destination(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nav_view).visibility)
        val ad = activity.findViewById<android.view.ViewGroup>(R.id.adContainer)
        assertTrue(ad.getChildAt(0) is UnifiedBannerView)
        assertTrue(bannerRequested())
    }

    @Test
    fun payedAnswerIsStored() {
        // Set before launch; the local server answers with status payed, and the test expects
        // payed stored as "1".
        System.setProperty("payCheckUrl", serve(200, """{"status":"payed"}""") + "/panduanzhifu/zitisaomiao4.php")
        launch()
        waitFor { SharePayed.getString("payed", context) == "1" }
    }

    @Test
    fun unpaidUserPastFreePicksGoesToPayPage() {
        // Five counted picks are expected to be past the free limit for a user without the paid
        // flag.
        setClickCount(5)
        val activity = launch()
        activity.findViewById<View>(R.id.imageView).performClick()
        assertEquals(R.id.payFragment, destination(activity))
    }

    @Test
    fun paidUserPastFreePicksReachesPickerWithoutBanner() {
        // Paid flag set before launch: the test expects no banner load and the picker still
        // reachable at count 5.
        SharePayed.putString("payed", "1", context)
        setClickCount(5)
        val activity = launch()
        assertTrue(!bannerRequested())
        pick(activity, Activity.RESULT_CANCELED, null)
        assertEquals("Task Cancelled", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedPermissionShowsToastAndPickIsCounted() {
        val activity = launch()
        activity.findViewById<View>(R.id.yourButton).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Answers the recorded request by hand with a denial, as no dialog is shown under
        // Robolectric.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("未授予读取图片权限", ShadowToast.getTextOfLatestToast())
        // The refused pick still counts: CLICK_COUNT goes from 0 to 1.
        assertEquals(1, context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE).getInt("CLICK_COUNT", 0))
    }

    @Test
    fun settingsButtonOpensSettings() {
        val activity = launch()
        activity.findViewById<View>(R.id.button_setting).performClick()
        assertEquals(R.id.settingFragment, destination(activity))
    }

    @Test
    fun pickedImageIsUploadedAndOpensResults() {
        // Two confidences in the first data entry, so two result rows are expected after
        // navigation.
        val answer = """{"data":[{"label":"宋体","confidences":[{"label":"宋体","confidence":0.9},""" +
            """{"label":"黑体","confidence":0.1}]},{"value":"x"}]}"""
        System.setProperty("recognizeUrl", serve(200, answer) + "/run/predict")
        val png = pngBytes()
        var closed = false
        val uri = Uri.parse("content://gallery/images/1")
        // Overriding close records whether the app closes the picked image stream after reading
        // it.
        shadowOf(context.contentResolver).registerInputStream(uri, object : ByteArrayInputStream(png) {
            override fun close() { closed = true }
        })
        val activity = launch()
        pick(activity, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.spin_kit).visibility)
        waitFor { destination(activity) == R.id.shangseFragment }
        // The PNG bytes should go out unchanged as the first data element, base64 without line
        // breaks behind a data:image/png prefix.
        assertEquals("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP),
            JSONObject(requestBody).getJSONArray("data").getString(0))
        assertTrue("image stream left open", closed)
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.fontsRecyclerView).adapter!!.itemCount)
    }

    @Test
    fun failedRecognitionShowsToast() {
        System.setProperty("recognizeUrl", serve(500, "") + "/run/predict")
        val activity = launch()
        // An existing empty temp file, unlike the missing path in the next test, so the toast
        // expected is the recognition one.
        pick(activity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File.createTempFile("pick", ".png"))))
        waitFor { ShadowToast.getTextOfLatestToast() == "无法识别，请提交仅包含单行少量文字的图片" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.spin_kit).visibility)
    }

    @Test
    fun unreadableImageHidesSpinnerAndShowsToast() {
        val activity = launch()
        // The missing file makes the read fail; spinner and toast are checked without waitFor, so
        // this failure is expected to be handled before pick returns.
        pick(activity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File("/nonexistent/pick.png"))))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.spin_kit).visibility)
        assertEquals("无法读取图片", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun resultsShowTitleRowsAndCopyAName() {
        val image = "data:image/png;base64," + Base64.encodeToString(pngBytes(), Base64.NO_WRAP)
        val shuju = """{"data":[{"label":"宋体","confidences":[{"label":"宋体","confidence":0.8734},""" +
            """{"label":"黑体","confidence":0.05}]},{"value":"$image"}]}"""
        val activity = launch()
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.shangseFragment, bundleOf("shuju" to shuju))
        shadowOf(Looper.getMainLooper()).idle()
        val bar = activity.findViewById<per.goweii.actionbarex.common.ActionBarCommon>(R.id.simple_action_bar_5)
        assertEquals("宋体", bar.titleTextView.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.nav_view).visibility)
        val list = activity.findViewById<RecyclerView>(R.id.fontsRecyclerView)
        // RecyclerView creates rows only during layout, so it is measured and laid out at
        // 1080x1920 by hand.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        assertEquals(2, list.childCount)
        val row = list.getChildAt(1)
        assertEquals("黑体", row.findViewById<TextView>(R.id.fontName).text.toString())
        val match = row.findViewById<TextView>(R.id.matchPercentage).text as Spanned
        // Worked example: confidence 0.05 times 100 shows as 5.00 with two decimals; the red span
        // starts at index 4, after the three-character prefix and its space.
        assertEquals("匹配度 5.00%", match.toString())
        val red = match.getSpans(0, match.length, ForegroundColorSpan::class.java).single()
        assertEquals(Color.RED, red.foregroundColor)
        assertEquals(4, match.getSpanStart(red))
        // The row image loads asynchronously, so the test waits until it has a drawable before
        // clicking.
        waitFor { row.findViewById<ImageView>(R.id.fontImage).drawable != null }
        row.performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("黑体", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("字体名称已复制到剪切板", ShadowToast.getTextOfLatestToast())
    }
}
