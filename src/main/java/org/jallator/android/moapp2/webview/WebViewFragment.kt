/*
 * Shows one web page in a WebView and keeps the host activity, stored preferences and the server
 * configuration in step with what that page declares. onAttach takes the context as both
 * NavigationHost and LocationProvider, and onViewCreated configures the WebView and starts
 * loadPage. loadPage waits for the first server configuration and then a location fix before
 * loading the URI with headers from LocationHeaders. When a page finishes, the web client injects
 * a script through MetaTagUtils and registers main-looper callbacks that read named meta tags to
 * reset device tokens, store local data, replace navigation items, toggle pull-to-refresh and set
 * the poll interval. The loading and pullToRefreshReady flags are shared by loadPage, both
 * clients, onStop and onDetach.
 */
package org.jallator.android.moapp2.webview

import android.content.Context
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.take
import databinding.FragmentWebviewBinding
import location.LocationHelper
import location.LocationProvider
import model.NavItem
import app.ralvanix.NavigationHost
import org.jallator.android.moapp2.push.FcmMessagingService
import tools.DeviceTokens
import tools.LocationHeaders
import util.LogTags
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

class WebViewFragment : Fragment() {

    /**
     * Set in onAttach and cleared in onDetach, so WebView and location callbacks that arrive after
     * detaching must check for null.
     */
    private var navigationHost: NavigationHost? = null
    /**
     * When this is null, loadPage shows the loading indicator but never loads anything.
     */
    private var locationProvider: LocationProvider? = null
    /**
     * Non-null only from onCreateView to onDestroyView; later callbacks read it with null checks.
     */
    private var binding: FragmentWebviewBinding? = null
    /**
     * Comes from the required URI argument in onCreate, and reload always starts again from this
     * value.
     */
    lateinit var uri: Uri
        private set
    /**
     * True from loadPage until onPageFinished; it gates progress reports and whether onStop hides
     * the host's indicator.
     */
    private var loading: Boolean = false
    /**
     * Cleared by loadPage, set by onPageFinished and reset by onDetach; callers can also set it
     * through setPullToRefreshReady.
     */
    private var pullToRefreshReady: Boolean = false
    private val viewModel: ServerConfigViewModel by viewModels(
        extrasProducer = { defaultViewModelCreationExtras },
        factoryProducer = { ServerConfigViewModel.getFactory() }
    )
    /**
     * Created in onViewCreated before the clients are attached; onPageFinished skips all meta tag
     * work while this is null.
     */
    private var metaTagUtils: MetaTagUtils? = null

    /**
     * Only UriAction changes the URL that is loaded; every other type reloads uri unchanged.
     */
    enum class ReloadType {
        UriAction, PullToRefresh, TabReload, PermissionsChanged, TitleViewAction
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The as casts throw ClassCastException unless the activity implements both NavigationHost
        // and LocationProvider.
        navigationHost = context as NavigationHost
        locationProvider = context as LocationProvider
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 33 and later use the typed getParcelable; older releases use the untyped call.
        // requireArguments throws if the fragment was created without an arguments bundle.
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requireArguments().getParcelable(ARG_URI, Uri::class.java)
        else
            requireArguments().getParcelable<Uri>(ARG_URI)
        // A fragment built without the URI argument fails here instead of loading nothing.
        if (uri == null) {
            throw IllegalArgumentException("$ARG_URI expected")
        }
        this.uri = uri
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentWebviewBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the binding is dropped to stop later callbacks
        // from touching a destroyed view.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webView: WebView = binding!!.webView

        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        // repeatOnLifecycle restarts the collection whenever the view reaches STARTED and cancels
        // it below that, so the background follows every server configuration emitted while the
        // view is visible.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.getServerConfig().collect { config ->
                    withContext(Dispatchers.Main) {
                        webView.setBackgroundColor(config.backgroundColor)
                    }
                }
            }
        }
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false

        // metaTagUtils must be set before the first page can finish, because onPageFinished reads
        // it.
        metaTagUtils = MetaTagUtils(webView)
        webView.webViewClient = createWebViewClient()
        webView.webChromeClient = createChromeClient()
        loadPage(view, navigationHost!!, uri)
        val pullToRefreshLayout: SwipeRefreshLayout = binding!!.pullToRefreshLayout
        // The swipe spinner is hidden at once; load progress is shown through the host's loading
        // indicator.
        pullToRefreshLayout.setOnRefreshListener {
            reload(ReloadType.PullToRefresh)
            pullToRefreshLayout.setRefreshing(false)
        }
        if (pullToRefreshReady) {
            observePullToRefresh(metaTagUtils!!)
        } else {
            // Pull-to-refresh stays off until observePullToRefresh enables it from the page's meta
            // tag.
            pullToRefreshLayout.setEnabled(false)
        }
    }

    private fun createWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                if (navigationHost != null) navigationHost!!.hideLoading()
                loading = false
                // Marks the page as finished, the state onViewCreated checks before querying the
                // pull-to-refresh tag.
                pullToRefreshReady = true

                // Make sure cookies get saved immediately.
                CookieSyncManager.getInstance().sync()

                val utils: MetaTagUtils? = metaTagUtils
                if (utils != null) {
                    // The script is injected before the five meta tag requests, and each request
                    // returns its value through a Handler on the main looper.
                    utils.injectScript()
                    observeLastChange(utils)
                    observeLocalData(utils)
                    observeResetDeviceTokens(utils)
                    observePullToRefresh(utils)
                    observeNavItems(utils)
                }
            }

            override fun onReceivedError(webView: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failures of subresources or subframes are ignored; only a failed main document
                // replaces the page.
                if (request.isForMainFrame) {
                    // Show the local error page when the main frame fails to load.
                    webView.loadUrl("file:///android_asset/no_network.html")
                }
            }

            override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean {
                if (navigationHost != null) {
                    // The hit-test result describes the page element under the last touch;
                    // UNKNOWN_TYPE means no known element was hit.
                    val result = webView.hitTestResult
                    // Navigation started from a hit element is handled by the host, other navigation loads in place.
                    if (result.type != WebView.HitTestResult.UNKNOWN_TYPE) {
                        navigationHost!!.handleUri(request.url)
                    } else {
                        val view: View? = getView()
                        if (view != null) loadPage(view, navigationHost!!, request.url)
                    }
                }
                // Returning true always cancels the WebView's own navigation, so pages load only
                // through loadPage or the host, and nothing loads while navigationHost is null.
                return true
            }

            /**
             * The older string overload wraps the URL as a main-frame GET without headers or
             * gesture and sends it through the request overload above.
             */
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return shouldOverrideUrlLoading(view, object : WebResourceRequest {
                    override fun getUrl(): Uri {
                        return Uri.parse(url)
                    }

                    override fun isForMainFrame(): Boolean {
                        return true
                    }

                    override fun isRedirect(): Boolean {
                        return false
                    }

                    override fun hasGesture(): Boolean {
                        return false
                    }

                    override fun getMethod(): String {
                        return "GET"
                    }

                    override fun getRequestHeaders(): Map<String?, String?> {
                        return mapOf()
                    }
                })
            }
        }
    }

    private fun createChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                val host = navigationHost
                // Progress is forwarded only during a load that loadPage started, so events after
                // onPageFinished or onDetach are dropped.
                if (host != null && loading) {
                    host.setLoadingProgress(newProgress)
                }
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                if (consoleMessage == null) return false
                when (consoleMessage.messageLevel()) {
                    ConsoleMessage.MessageLevel.TIP -> {}

                    ConsoleMessage.MessageLevel.DEBUG -> {}

                    ConsoleMessage.MessageLevel.LOG -> Log.i(
                        LogTags.of(this),
                        "[" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + "] " + consoleMessage.message()
                    )

                    ConsoleMessage.MessageLevel.WARNING -> Log.w(
                        LogTags.of(this),
                        "[" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + "] " + consoleMessage.message()
                    )

                    ConsoleMessage.MessageLevel.ERROR -> Log.e(
                        LogTags.of(this),
                        "[" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + "] " + consoleMessage.message()
                    )
                }
                // false to not suppress default behavior for logging to the console
                return false
            }
        }
    }

    /**
     * Shows loading and clears pullToRefreshReady, then takes the first server configuration,
     * requests a location and loads only when the location arrives. If the context, location
     * provider, activity or binding is missing by then, nothing loads and loading stays true.
     */
    private fun loadPage(view: View, navigationHost: NavigationHost, uri: Uri) {
        navigationHost.showLoading()
        loading = true
        pullToRefreshReady = false

        viewLifecycleOwner.lifecycleScope.launch {
            // Only the current server configuration is needed to load the page.
            viewModel.getServerConfig()
                .take(1)
                .collect {
                    config ->
                        withContext(Dispatchers.Main) {
                            val context = context
                            if (context != null) {
                                if (locationProvider != null) {
                                    locationProvider!!.requestLocation(
                                        context,
                                        Handler(
                                            Looper.getMainLooper(),
                                            object : LocationHelper.LocationCallback() {
                                                override fun onLocation(location: Location) {
                                                    val activity: FragmentActivity? = activity
                                                    if (activity != null) {
                                                        val webView: WebView? = binding?.webView
                                                        if (webView != null) {
                                                            try {
                                                                // java.net.URL parses the URI first because
                                                                // LocationHeaders takes a URL; when parsing fails
                                                                // the error is logged and the page is not loaded.
                                                                val url = URL(uri.toString())
                                                                webView.loadUrl(
                                                                    uri.toString(),
                                                                    LocationHeaders.create(
                                                                        activity,
                                                                        config,
                                                                        location,
                                                                        url
                                                                    )
                                                                )
                                                            } catch (e: MalformedURLException) {
                                                                Log.e(
                                                                    LogTags.of(this),
                                                                    "Could not parse URL $uri"
                                                                )
                                                            }
                                                        }
                                                    }
                                                }
                                            })
                                    )
                                }
                            }
                        }
                }
        }
    }

    /**
     * Resets former device tokens with the current FCM token only when the tag content is exactly
     * "1"; null, empty or any other value changes nothing.
     */
    private fun observeResetDeviceTokens(metaTagUtils: MetaTagUtils) {
        metaTagUtils.requestContent(
            "moapp-reset-former-device-tokens",
            Handler(
                Looper.getMainLooper(),
                object : MetaTagUtils.ContentCallback() {
                    override fun onContent(content: String?) {
                        val context = getContext()
                        if (context != null) {
                            if (!TextUtils.isEmpty(content) && "1" == content) {
                                DeviceTokens.resetFormerTokens(context, FcmMessagingService.getToken())
                            }
                        }
                    }
                })
        )
    }

    /**
     * Stores the tag content under "moapp-local-data" in the private preferences file named by
     * preferencesArgKey. An empty string is stored, but null content keeps the earlier value, and
     * commit writes on the main thread.
     */
    private fun observeLocalData(metaTagUtils: MetaTagUtils) {
        metaTagUtils.requestContent(
            "moapp-local-data",
            Handler(
                Looper.getMainLooper(),
                object : MetaTagUtils.ContentCallback() {
                    override fun onContent(content: String?) {
                        val context = getContext()
                        if (context != null && content != null) {
                            val sharedPreferences = context.getSharedPreferences(
                                preferencesArgKey,
                                Context.MODE_PRIVATE
                            )
                            val editor = sharedPreferences.edit()
                            editor.putString("moapp-local-data", content)
                            editor.commit()
                        }
                    }
                })
        )
    }

    /**
     * The tag content is expected to be Base64-encoded JSON. Missing content or any decoding error
     * leaves json null, so an empty list is still sent to the host and replaces the current
     * navigation items.
     */
    private fun observeNavItems(metaTagUtils: MetaTagUtils) {
        metaTagUtils.requestContent(
            "moapp-overwrite-nav-items",
            Handler(
                Looper.getMainLooper(),
                object : MetaTagUtils.ContentCallback() {
                    override fun onContent(content: String?) {
                        var json: JSONArray? = null
                        if (!(content == null || content.isEmpty())) {
                            try {
                                json = MetaTagUtils.decodeBase64Json(content)
                            } catch (e: IOException) {
                                e.printStackTrace()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: IllegalArgumentException) {
                                // Not Base64
                                e.printStackTrace()
                            }
                        }
                        val navItems: MutableList<NavItem> = ArrayList<NavItem>()
                        if (json != null) {
                            try {
                                // A JSONException stops the loop and keeps the items already
                                // added; for example, if the third of three elements is not an
                                // object, two items remain.
                                for (i in 0 until json.length()) {
                                    navItems.add(NavItem(json.getJSONObject(i)))
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }

                        // Launched in the view model's scope, so it finishes even if the view is
                        // destroyed; it assigns the list to the first configuration emitted and
                        // hands that configuration to the host.
                        this@WebViewFragment.viewModel.viewModelScope.launch {
                            this@WebViewFragment.viewModel.getServerConfig()
                                .take(1)
                                .collect { config ->
                                    withContext(Dispatchers.Main) {
                                        config.navItems = navItems.toList()
                                        if (navigationHost != null) {
                                            navigationHost!!.setServerConfiguration(config)
                                        }
                                    }
                                }
                        }
                    }
                })
        )
    }

    /**
     * Enables pull-to-refresh only when the tag content is exactly "1"; any other value, including
     * null, disables it.
     */
    private fun observePullToRefresh(metaTagUtils: MetaTagUtils) {
        metaTagUtils.requestContent(
            "moapp-pulltorefresh",
            Handler(
                Looper.getMainLooper(),
                object : MetaTagUtils.ContentCallback() {
                    override fun onContent(content: String?) {
                        // The binding is null after onDestroyView, so a late callback leaves the
                        // layout alone.
                        if (binding != null && binding!!.pullToRefreshLayout != null) {
                            binding!!.pullToRefreshLayout.setEnabled(!TextUtils.isEmpty(content) && "1" == content)
                        }
                    }
                })
        )
    }

    /**
     * A parsed value goes to the view model's setPollInterval; null or empty content leaves the
     * interval unchanged.
     */
    private fun observeLastChange(metaTagUtils: MetaTagUtils) {
        metaTagUtils.requestContent(
            "moapp-config-last-change",
            Handler(
                Looper.getMainLooper(),
                object : MetaTagUtils.ContentCallback() {
                    override fun onContent(content: String?) {
                        if (!TextUtils.isEmpty(content)) {
                            // The content must be a decimal long. Any other non-empty text is
                            // ignored.
                            content!!.toLongOrNull()?.let { viewModel.setPollInterval(it) }
                        }
                    }
                })
        )
    }

    override fun onStop() {
        super.onStop()
        // While a load is in flight, the host's indicator is left for onPageFinished to hide.
        if (!loading && navigationHost != null) {
            navigationHost!!.hideLoading()
        }
    }

    fun reload(type: ReloadType) {
        val view = view ?: return
        val host = navigationHost ?: return
        when (type) {
            ReloadType.UriAction -> {
                val reloadUri = uri.buildUpon().appendQueryParameter("appreload", "true").build()
                loadPage(view, host, reloadUri)
            }

            ReloadType.TabReload,
            ReloadType.PullToRefresh,
            ReloadType.PermissionsChanged,
            ReloadType.TitleViewAction -> loadPage(view, host, uri)
        }
    }

    /**
     * Clears the host references and both flags, so callbacks after this point find no host and
     * stop.
     */
    override fun onDetach() {
        super.onDetach()
        navigationHost = null
        locationProvider = null
        metaTagUtils = null
        loading = false
        pullToRefreshReady = false
    }

    fun setPullToRefreshReady(pullToRefreshReady: Boolean) {
        this.pullToRefreshReady = pullToRefreshReady
    }

    fun isLoading(): Boolean {
        return loading
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    companion object {
        /**
         * Keys are prefixed with the class name, for example
         * "org.jallator.android.moapp2.webview.WebViewFragment.uri".
         */
        private val ARG_URI: String = WebViewFragment::class.java.getName() + ".uri"
        private val ARG_PREFERENCES: String = WebViewFragment::class.java.getName() + ".preferences"
        val uriArgKey: String
            get() = ARG_URI
        /**
         * Besides naming an argument key, this value is the name of the preferences file that
         * observeLocalData writes to.
         */
        val preferencesArgKey: String
            get() = ARG_PREFERENCES

        /**
         * Puts in the URI argument that onCreate requires; a fragment made any other way throws in
         * onCreate.
         */
        fun newInstance(uri: Uri): WebViewFragment {
            val fragment = WebViewFragment()
            val args = Bundle()
            args.putParcelable(uriArgKey, uri)
            fragment.setArguments(args)
            return fragment
        }
    }
}
