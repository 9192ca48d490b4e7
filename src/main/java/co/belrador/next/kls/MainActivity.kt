/*
 * Hosts a student portal page in a WebView once four runtime permissions are granted, and holds
 * back the first frame until then. onCreate calls initApp, which either calls initWebview at once
 * or requests the permissions; onRequestPermissionsResult then calls initWebview or finishes.
 * initWebview sets up the WebView with a link interceptor, a fullscreen video handler, a
 * page-permission filter and a download listener, then loads the portal if the device is online.
 * If it was offline, networkCallBack loads the portal later. The isAuth and isNetwork flags are
 * written along these paths and read by the draw listener and the network callback.
 */
package co.belrador.next.kls

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import co.belrador.next.kls.com.handler.AppFinishHandler
import co.belrador.next.kls.utils.changeNetworkState
import co.belrador.next.kls.utils.checkNetworkState

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.net.URLEncoder

class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate and used by the chrome client to reach the window, decor view and
     * orientation, so it must not be read before onCreate runs.
     */
    lateinit var activity: MainActivity

    private lateinit var img_error: ImageView
    private lateinit var wv_main: WebView
    private val url = "https://portal.example/student/"
    /**
     * Built during construction with this activity; back presses are routed to it.
     */
    private val appFinishHandler = AppFinishHandler(this)

    /**
     * Becomes true only inside initWebview, which releases the pre-draw listener in onCreate.
     */
    private var isAuth = false
    /**
     * Mirrors connectivity as seen by initWebview and onAvailable; onLost never resets it.
     */
    private var isNetwork = false
    /**
     * Sent with the permission request and matched in onRequestPermissionsResult; results for
     * other codes go to the superclass.
     */
    val REQUEST_CODE = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        activity = this

        img_error = findViewById(R.id.img_error)
        wv_main = findViewById(R.id.wv_main)

        initApp()

        // splash 삭제 조건
        val content : View = findViewById(android.R.id.content)
        // Returning false from onPreDraw cancels each draw, so the window keeps showing its launch
        // state until initWebview sets isAuth. After that the listener removes itself and drawing
        // resumes. If the user denies permissions, isAuth stays false and the activity finishes
        // instead.
        content.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    return if (isAuth) {
                        content.viewTreeObserver.removeOnPreDrawListener(this)
                        true
                    } else {
                        false
                    }
                }
            }
        )

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    fun initApp() {
        val permisson_mike = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        val permisson_audio = ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS)
        val permisson_write = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permisson_read = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)

        // All four must already be granted to skip the request; if any one is missing, all four
        // are requested again.
        if(permisson_mike == PackageManager.PERMISSION_GRANTED && permisson_audio == PackageManager.PERMISSION_GRANTED && permisson_write == PackageManager.PERMISSION_GRANTED && permisson_read == PackageManager.PERMISSION_GRANTED) {
            initWebview()
        } else {
            val permissions = arrayOf(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
            requestPermissions(permissions, REQUEST_CODE)
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if(requestCode == REQUEST_CODE) {
            // Only the first result, the RECORD_AUDIO entry, decides; the other three results are
            // not checked.
            if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initWebview()
            } else {
                Toast.makeText(activity, "권한을 확인하여 주세요", Toast.LENGTH_SHORT).show()
                finish()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun initWebview() {

        isAuth = true

        // The first network check sets the error image and decides whether the portal is loaded at
        // the end of this method.
        isNetwork = checkNetworkState(this)

        if(isNetwork == true) {
            runOnUiThread {
                img_error.visibility = View.GONE
            }
        } else {
            runOnUiThread {
                img_error.visibility = View.VISIBLE
            }
        }

        // networkCallBack is a property initialised when the activity is constructed, so it is
        // non-null when passed here even though it is declared below.
        changeNetworkState(this, networkCallBack)



        val webviewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(webview: WebView?, request: WebResourceRequest?): Boolean {
                if (request == null) {
                    return false
                }
                val url = request.url
                url?.let {
                    when(it.scheme) {
                        "app" -> {
                            val params = it.queryParameterNames
                            if(params.contains("userid") && params.contains("role")) {
                                val userid = it.getQueryParameter("userid")!!
                                val role = it.getQueryParameter("role")!!

                                sendToken(userid, role)
                            }
                            return true
                        } else -> return super.shouldOverrideUrlLoading(webview, request)
                    }
                }
                return false
            }
        }

        val chromeClient = object : WebChromeClient() {
            private var mOriginalOrientation = 0
            private var mCustomView: View? = null
            private var mFullscreenContainer: FrameLayout? = null
            private val COVER_SCREEN_PARAMS = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            private var mCustomViewCallback: CustomViewCallback? = null

            // Video Play 할 수 있도록
            // HTML5 API flag
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // Only one custom view is shown at a time; a second request is declined at
                    // once through its own callback.
                    if (mCustomView != null) {
                        callback.onCustomViewHidden() // Not a big problem
                        return
                    }
                    // 1. Stash the current state
                    mOriginalOrientation = activity.requestedOrientation

                    // 2. Add the custom view to the view hierarchy
                    mFullscreenContainer = FullscreenHolder(activity)
                    mFullscreenContainer!!.addView(
                        view,
                        COVER_SCREEN_PARAMS
                    )
                    // The holder is added to the decor view so it covers the whole window,
                    // including the WebView, instead of being placed inside the layout.
                    val decor =
                        activity.window.decorView as FrameLayout
                    decor.addView(
                        mFullscreenContainer,
                        COVER_SCREEN_PARAMS
                    )
                    mCustomView = view

                    // 3. Change the state of the window
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                    setFullscreen(true)
                    mCustomViewCallback = callback
                }
                super.onShowCustomView(view, callback)
            }

            // Ignores the requested orientation and reuses the two-argument path, which switches
            // to sensor orientation.
            override fun onShowCustomView(
                view: View,
                requestedOrientation: Int,
                callback: CustomViewCallback
            ) {
                onShowCustomView(view, callback)
            }

            // Undoes onShowCustomView in reverse order: clear fullscreen, detach the holder, tell
            // WebView the view is gone, then restore the saved orientation.
            override fun onHideCustomView() {
                if (mCustomView == null) {
                    // Not in fullscreen mode: no-op
                    return
                }

                // 1. Remove the custom view
                setFullscreen(false)
                val decor =
                    activity.window.decorView as FrameLayout
                decor.removeView(mFullscreenContainer)
                mFullscreenContainer = null
                mCustomView = null

                // 2. Call the custom view callback
                mCustomViewCallback!!.onCustomViewHidden()

                // 3. Reset the state of the window
                activity.requestedOrientation = mOriginalOrientation
            }

            // Setting a flag ORs in the FLAG_FULLSCREEN bit; clearing ANDs with its inverse, so
            // every other window flag stays as it was. The attributes are written back because
            // changing the copy alone does not update the window.
            private fun setFullscreen(enabled: Boolean) {
                val window: Window = activity.window
                val winParams = window.attributes
                val bits =
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                if (enabled) {
                    winParams.flags = winParams.flags or bits
                } else {
                    winParams.flags = winParams.flags and bits.inv()
                    if (mCustomView != null) {
                        mCustomView!!.systemUiVisibility = 0
                    }
                }
                window.attributes = winParams
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request != null) {
                    val portal = Uri.parse(url)
                    if (request.origin.scheme == portal.scheme && request.origin.authority == portal.authority) {
                        request.grant(request.resources)
                    } else {
                        request.deny()
                    }
                }
            }
        }

        // WebView 설정
        val webSettings = wv_main.settings
        val agent = webSettings.userAgentString
        // Appends a marker to the stock agent string so the server can tell requests coming from
        // this app.
        webSettings.userAgentString = "$agent android_app"

        wv_main.webViewClient = webviewClient
        wv_main.webChromeClient = chromeClient
        wv_main.settings.loadWithOverviewMode = true
        wv_main.settings.useWideViewPort = true
        wv_main.settings.setSupportZoom(false)
        wv_main.settings.builtInZoomControls = false
        wv_main.settings.javaScriptEnabled = true
        wv_main.settings.javaScriptCanOpenWindowsAutomatically = false
        wv_main.settings.setSupportMultipleWindows(false)
        wv_main.settings.setDomStorageEnabled(true);

        // Passing true also deletes disk-cached files, so each start fetches the portal fresh.
        wv_main.clearCache(true) // 캐시 삭제
        wv_main.clearHistory() // 히스토리 삭제

        wv_main.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            val uri = Uri.parse(url)
            // A fileName query parameter takes priority; otherwise the name is guessed from the
            // URL, the Content-Disposition header and the MIME type.
            val fileName = uri.getQueryParameter("fileName") ?: URLUtil.guessFileName(url, contentDisposition, mimeType)
            val downloadRequest = DownloadManager.Request(uri).apply {
                // DownloadManager fetches outside the WebView, so the page's cookies and user
                // agent are copied in to keep the same session.
                addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
                addRequestHeader("User-Agent", userAgent)
                setDescription("Downloading file")
                setTitle(fileName)
                allowScanningByMediaScanner()
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }


            val downloadManagerService = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            downloadManagerService.enqueue(downloadRequest)
        }

        // When offline, loading is left to networkCallBack.onAvailable, which loads the page on
        // the first network that appears.
        if(isNetwork == true) {
            wv_main.loadUrl(url)
        }
    }

    /**
     * ConnectivityManager delivers these callbacks off the main thread, so every view change is
     * posted with runOnUiThread.
     */
    private val networkCallBack = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            runOnUiThread {
                // Loads only when the portal was never loaded. A network returning after onLost
                // just hides the error image, because isNetwork was left true.
                if(isNetwork == false) {
                    isNetwork = true
                    wv_main.loadUrl(url)
                }
                img_error.visibility = View.GONE
            }
        }

        override fun onLost(network: Network) {
            runOnUiThread {
                img_error.visibility = View.VISIBLE
            }

        }
    }

    private fun sendToken(userid : String, role : String) {
        val pref : SharedPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
        // Each value is URL-encoded so reserved characters cannot break the query; for example, a
        // role of a&b is sent as a%26b.
        val token = URLEncoder.encode(pref.getString("token", "").toString(), "utf-8")
        val encodedUserid = URLEncoder.encode(userid, "utf-8")
        val encodedRole = URLEncoder.encode(role, "utf-8")

        val url = "https://portal.example/rest/setToken?token=${token}&userid=${encodedUserid}&role=${encodedRole}&device=android"

        val postListener = Response.Listener<String> { response ->
            Log.d("tracer", "응답 = +${response}")
        }

        val postErrorListener = Response.ErrorListener { error ->
            Log.d("tracer", "에러 = +${error}")
        }

        // A new request queue is created on each call; the server's reply or error is only logged.
        val sr : StringRequest = object : StringRequest(Request.Method.GET, url, postListener, postErrorListener) {}

        Volley.newRequestQueue(this).add(sr)
    }

    override fun onBackPressed() {
        appFinishHandler.onBackPressed()
    }

    /**
     * Black backdrop for fullscreen video that consumes every touch so it does not reach the
     * WebView underneath.
     */
    internal class FullscreenHolder(ctx : Context) : FrameLayout(ctx) {
        init {
            setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black))
        }

        override fun onTouchEvent(evt: MotionEvent): Boolean {
            return true
        }
    }

    /**
     * The extension comes from the URL's path, so a URL ending in b.pdf maps to application/pdf;
     * an extension with no known mapping returns null.
     */
    fun getMimeType(url: String?): String? {
        var type: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        return type
    }
}
