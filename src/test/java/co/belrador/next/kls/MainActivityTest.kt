/*
 * Robolectric tests that drive MainActivity through launch, permission answers, network changes,
 * app-link interception, downloads, fullscreen video, page permission requests and back presses.
 * Helpers grant the four runtime permissions and add internet capability to the shadowed active
 * network before the activity is built, so each test sets device state first and launches after.
 * Assertions read the WebView shadow for the last loaded URL and its clients, the toast shadow for
 * messages, and the DownloadManager shadow for queued requests.
 */
package co.belrador.next.kls

import android.Manifest
import android.app.DownloadManager
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val portal = "https://portal.example/student/"
    private val permissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)

    /**
     * Grants every permission in the array on the application shadow, so a later launch finds them
     * already held.
     */
    private fun grantAll() = shadowOf(app).grantPermissions(*permissions)

    private fun goOnline() {
        // Adds the internet capability that checkNetworkState looks for; without this call the
        // active network counts as offline.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /**
     * setup() runs the activity through create, start and resume, so anything loaded at launch has
     * already happened when it returns.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun launchReady(): MainActivity {
        grantAll()
        goOnline()
        return launch()
    }

    private fun MainActivity.webView(): WebView = findViewById(R.id.wv_main)

    private fun MainActivity.errorImage(): View = findViewById(R.id.img_error)

    /**
     * dispatchOnPreDraw returns true when some listener cancels the draw, so true means the first
     * frame is still being held back.
     */
    private fun MainActivity.splashHeld() = findViewById<View>(android.R.id.content).viewTreeObserver.dispatchOnPreDraw()

    @Test
    fun launchWithPermissionsAndNetworkLoadsPortal() {
        // Checks that the launcher intent of the package resolves to MainActivity.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        val activity = launchReady()
        assertEquals(portal, shadowOf(activity.webView()).lastLoadedUrl)
        with(activity.webView().settings) {
            assertTrue(userAgentString.endsWith(" android_app"))
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertFalse(supportZoom())
        }
        assertEquals(View.GONE, activity.errorImage().visibility)
        assertFalse(activity.splashHeld())
    }

    @Test
    fun launchWithoutPermissionsRequestsThemAndLoadsNothing() {
        goOnline()
        val activity = launch()
        // Without grants, the launch asks for all four permissions with request code 100 and loads
        // no page.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(100, request.requestCode)
        assertArrayEquals(permissions, request.requestedPermissions)
        assertNull(shadowOf(activity.webView()).lastLoadedUrl)
        assertTrue(activity.splashHeld())
    }

    @Test
    fun permissionAnswerSetsUpWebViewOrFinishes() {
        goOnline()
        val granted = launch()
        // The answer goes straight in with code 100, and four results match the four permissions.
        granted.onRequestPermissionsResult(100, permissions, IntArray(4) { PackageManager.PERMISSION_GRANTED })
        assertEquals(portal, shadowOf(granted.webView()).lastLoadedUrl)
        assertFalse(granted.splashHeld())

        val refused = launch()
        // A refusal shows a toast and finishes the activity before any page loads.
        refused.onRequestPermissionsResult(100, permissions, IntArray(4) { PackageManager.PERMISSION_DENIED })
        assertEquals("권한을 확인하여 주세요", ShadowToast.getTextOfLatestToast())
        assertTrue(refused.isFinishing)
        assertNull(shadowOf(refused.webView()).lastLoadedUrl)
    }

    @Test
    fun offlineLaunchShowsErrorThenNetworkWatchLoadsAndLoses() {
        // Permissions are granted but goOnline is skipped, so the launch sees no internet and
        // shows the error image.
        grantAll()
        val activity = launch()
        assertEquals(View.VISIBLE, activity.errorImage().visibility)
        assertNull(shadowOf(activity.webView()).lastLoadedUrl)

        // single() also asserts that exactly one network callback was registered.
        val callback = shadowOf(connectivity).networkCallbacks.single()
        // The shadow runs the callback at once, so the load and the hidden error image can be
        // checked right after.
        callback.onAvailable(connectivity.activeNetwork!!)
        assertEquals(portal, shadowOf(activity.webView()).lastLoadedUrl)
        assertEquals(View.GONE, activity.errorImage().visibility)
        callback.onLost(connectivity.activeNetwork!!)
        assertEquals(View.VISIBLE, activity.errorImage().visibility)
    }

    /**
     * A main-frame GET with a user gesture, the shape a tapped link takes when it reaches
     * shouldOverrideUrlLoading.
     */
    private fun pageRequest(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun appLinkSendsTokenOnlyWithUserAndRole() {
        // Stands in for the portal at the transport: records each https request and answers 200.
        val requested = LinkedBlockingQueue<String>()
        // The JVM accepts this factory only once per process, so no other test here may install
        // one.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) = object : HttpURLConnection(u) {
                    override fun connect() {}
                    override fun disconnect() {}
                    override fun usingProxy() = false
                    // A URL is recorded when the response code is read, which marks the request as
                    // sent.
                    override fun getResponseCode(): Int = 200.also { requested.add(url.toString()) }
                    override fun getInputStream() = "ok".byteInputStream()
                }
            }
        }
        val activity = launchReady()
        // The token holds "/" and "=" so that their encoding shows up in the expected URL.
        activity.getSharedPreferences("pref", 0).edit().putString("token", "t/1=").commit()
        val client = shadowOf(activity.webView()).webViewClient

        // The link has a role but no userid: it is still consumed, but the queue below shows that
        // nothing was sent.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView(), pageRequest("app://token?role=student")))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView(), pageRequest("app://token?userid=kim%20a&role=student")))
        // An ordinary https page is not overridden and stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView(), pageRequest("https://portal.example/student/next")))
        // Trace: "t/1=" is encoded as t%2F1%3D, and userid "kim%20a" decodes to "kim a" and is
        // sent again as kim+a, with device=android appended.
        assertEquals("https://portal.example/rest/setToken?token=t%2F1%3D&userid=kim+a&role=student&device=android",
            requested.poll(10, TimeUnit.SECONDS))
        // An empty second poll shows that only the link with both userid and role made a request.
        assertNull(requested.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun downloadGoesToDownloadManager() {
        val activity = launchReady()
        val link = "https://portal.example/file?fileName=report.pdf"
        // The cookie for the link should travel with the download as a header.
        CookieManager.getInstance().setCookie(link, "sid=42")
        // The title and file name come from the fileName query parameter, here report.pdf.
        shadowOf(activity.webView()).downloadListener.onDownloadStart(link, "agent", "", "application/pdf", 10)

        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("report.pdf", request.title)
        assertTrue(request.destination.toString().endsWith("/Download/report.pdf"))
        // Only the cookie and the User-Agent taken from the listener's agent argument are sent.
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals(mapOf("cookie" to "sid=42", "User-Agent" to "agent"), headers)

        // With no fileName parameter, the last path segment, notes.pdf, names the file.
        shadowOf(activity.webView()).downloadListener.onDownloadStart("https://portal.example/files/notes.pdf", "agent", "", "application/pdf", 10)
        assertTrue(shadowOf(downloads.getRequest(1)).destination.toString().endsWith("/Download/notes.pdf"))
    }

    @Test
    fun fullscreenVideoCoversWindowAndRestores() {
        val activity = launchReady()
        val chrome = shadowOf(activity.webView()).webChromeClient
        val decor = activity.window.decorView as FrameLayout
        val video = View(activity)
        var hidden = 0
        var refused = 0

        // Each lambda is the CustomViewCallback, so the counters record how often the page is told
        // its view was hidden.
        chrome.onShowCustomView(video) { hidden++ }
        val holder = video.parent as FrameLayout
        // The video is wrapped in a black holder added to the decor view, above all other content.
        assertSame(decor, holder.parent)
        assertEquals(Color.BLACK, (holder.background as ColorDrawable).color)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
        assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // A second show while one is already showing is refused at once through its own callback.
        chrome.onShowCustomView(View(activity)) { refused++ }
        assertEquals(1, refused)

        // Hiding detaches the holder, tells the first callback, and restores orientation and
        // window flags.
        chrome.onHideCustomView()
        assertNull(holder.parent)
        assertEquals(1, hidden)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    @Test
    fun pagePermissionRequestIsGrantedToPortalOnly() {
        val chrome = shadowOf(launchReady().webView()).webChromeClient
        var granted: Array<String>? = null
        var denied = 0
        val asked = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // A fake request that records what the page is granted, or counts each denial.
        fun request(origin: String) = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(origin)
            override fun getResources() = asked
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied++ }
        }
        // An origin other than the portal is denied and gets nothing.
        chrome.onPermissionRequest(request("https://other.example/"))
        assertNull(granted)
        assertEquals(1, denied)
        // The portal origin is granted every resource it asked for.
        chrome.onPermissionRequest(request("https://portal.example/"))
        assertArrayEquals(asked, granted)
    }

    @Test
    fun backWarnsThenClosesOnlyWhenPressedAgainSoon() {
        val activity = launchReady()
        activity.onBackPressed()
        assertEquals("'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // Three seconds pass, more than the two-second interval, so the next press warns again
        // instead of closing.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        activity.onBackPressed()
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(activity.isFinishing)

        // Pressed at once after the second warning, so it falls within the interval and finishes.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun mimeTypeComesFromExtension() {
        val activity = launchReady()
        assertEquals("application/pdf", activity.getMimeType("https://portal.example/files/a.pdf"))
        // A URL with no file extension gives no MIME type.
        assertNull(activity.getMimeType("https://portal.example/files/a"))
    }
}
