/*
 * Hosts a map view whose setup waits on two things: server configuration emissions from the view
 * model and a location from the host activity. onAttach takes the activity as both NavigationHost
 * and LocationProvider. onCreateView inflates the binding. onViewCreated restores the MapView,
 * styles it when ready, reads the arguments and starts observeMapState. For each configuration
 * emission, a location is requested. On the first usable location, a JSON map configuration is
 * downloaded from the mode's URL, and then setupMap builds the tracker, the style helper and the
 * overlay. The loading flag, the cached mapConfig and savedMapState are shared across these steps
 * and across view recreation, and onDestroyView tears them down.
 */
package map

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.ralvanix.NavigationHost
import app.R
import util.LogTags
import databinding.MapBinding
import location.LocationHelper
import location.LocationProvider
import config.ServerConfiguration
import uriaction.CustomUriAction
import uriaction.JsonDownloader
import org.jallator.android.moapp2.webview.ServerConfigViewModel
import com.androidmapsextensions.GoogleMap
import com.androidmapsextensions.MapView
import com.androidmapsextensions.OnMapReadyCallback
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.MapStyleOptions
import java.io.Serializable
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.buffer
import org.json.JSONException
import org.json.JSONObject

/**
 * A map fragment with a styleable button that switches between different map styles.
 */
class MapFragment : Fragment() {

    /*
     * Factory
     */

    companion object Factory {
        /**
         * The key is built from the class's full name, so it reads "map.MapFragment.mode";
         * onViewCreated reads it back with the same key.
         */
        private val modeKey = MapFragment::class.java.getName() + ".mode"

        private val customUriKey = MapFragment::class.java.getName() + ".customuriaction"

        /**
         * Returns a new instance this fragment.
         *
         * @param mode                      Map fragment mode.
         * @param customUriAction           Action for custom URIs.
         */
        fun newInstance(mode: Serializable, customUriAction: CustomUriAction): MapFragment
                = MapFragment().apply {
            // A retained instance survives configuration changes while its view is recreated, so
            // fields such as mapConfig and savedMapState carry over to the next onViewCreated.
            retainInstance = true
            arguments = Bundle().apply {
                // The mode is stored as a Serializable, and getMapUrl later accepts it only if it
                // is an OpenMapMode or a MarkWaypointMode.
                putSerializable(modeKey, mode)
                putParcelable(customUriKey, customUriAction)
            }
        }
    }

    /*
     * View model
     */

    // Provides the map styles
    private val viewModel: ServerConfigViewModel by viewModels(
        extrasProducer = { defaultViewModelCreationExtras },
        factoryProducer = { ServerConfigViewModel.getFactory() })

    /*
     * Map state
     */

    // Activity listener
    private var listener: NavigationHost? = null

    // Location provider
    private var locationProvider: LocationProvider? = null

    // View binding
    private var binding: MapBinding? = null

    // Saved map state
    private var savedMapState: Bundle? = null

    // Map configuration
    private var mapConfig: MapConfig? = null

    // Loading flag
    private var loading = false

    // Location tracker
    private var locationTracker: LocationTracker? = null

    // Map overlay
    private var overlay: MapOverlay? = null

    // Style helper, not null if style button present
    private var styleHelper: StyleHelper? = null

    /*
     * Map configuration flow
     */

    private fun observeMapState(
        hasSavedState: Boolean, mode: Serializable, customUriAction: CustomUriAction) {
        // The loading indicator stays up and loading stays true until setupMap finishes, which
        // keeps onResume from hiding the indicator in the meantime.
        listener?.showLoading()
        loading = true
        // This runs in the view's lifecycle scope, so collection is cancelled when the view is
        // destroyed; unlike the background-color collector, it is not paused while the view is
        // stopped.
        viewLifecycleOwner.lifecycleScope.launch {
            // Every collected configuration triggers a fresh location request, so setupMap runs
            // again with the new style each time.
            viewModel.getServerConfig().buffer(1).collect {
                withContext(Dispatchers.Main) {
                    // Emissions that arrive while the fragment has no context are dropped without
                    // requesting a location.
                    context?.let { context ->
                        locationProvider?.requestLocation(context, Handler(Looper.getMainLooper(),
                            object : LocationHelper.LocationCallback() {

                                // Only OpenMapMode and MarkWaypointMode are accepted. Any other mode
                                // throws from inside the location callback, not when the fragment
                                // is created.
                                private fun getMapUrl(): URL? = when (mode) {
                                    is OpenMapMode -> mode.url
                                    is MarkWaypointMode -> mode.url
                                    else -> throw IllegalArgumentException("Invalid mode")
                                }

                                // The callback is delivered through a Handler on the main looper,
                                // so map and view calls below run on the UI thread.
                                override fun onLocation(location: Location) {
                                    // A non-null mapConfig is cached and reused. While it is null,
                                    // every emission retries reading the URL and downloading the
                                    // configuration.
                                    if (mapConfig == null) {
                                        // When the let yields null, for example when the mode has
                                        // no URL, the run branch below sets up the map without any
                                        // configuration.
                                        getMapUrl()?.let { url ->
                                            JsonDownloader.download(context, it, location, url,
                                                Handler(Looper.getMainLooper(),
                                                    object : JsonDownloader.Callback() {
                                                        // A null json leaves mapConfig null. The map is
                                                        // still set up, just without an overlay.
                                                        override fun onJsonLoaded(json: JSONObject?) {
                                                            this@MapFragment.context?.let { context ->
                                                                mapConfig = json?.let {
                                                                    // Parse failures are logged and treated like a
                                                                    // missing configuration, so the map still appears
                                                                    // and loading ends.
                                                                    try {
                                                                        MapConfig(
                                                                            context, json,
                                                                            customUriAction)
                                                                    } catch (e:
                                                                            MalformedURLException) {
                                                                        Log.e(LogTags.of(this), "Error" +
                                                                                " with map " +
                                                                                "configuration", e)
                                                                        null
                                                                    } catch (e:
                                                                            JSONException) {
                                                                        Log.e(LogTags.of(this), "Error" +
                                                                                " with map " +
                                                                                "configuration", e)
                                                                        null
                                                                    }
                                                                }
                                                                // By the time the download returns, the activity may
                                                                // be detached or the view destroyed; setup is then
                                                                // skipped, and onDestroyView has already reset
                                                                // loading.
                                                                listener?.let { listener ->
                                                                    binding?.mapView?.let { mapView ->
                                                                        setupMap(
                                                                            context, it, listener,
                                                                            mapConfig, location,
                                                                            mapView, hasSavedState,
                                                                            mode)
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }))
                                        }
                                        ?: run {
                                            // The field is cleared explicitly so the next emission
                                            // tries the URL again.
                                            mapConfig = null
                                            listener?.let { listener ->
                                                binding?.mapView?.let { mapView ->
                                                    setupMap(context, it, listener, null, location,
                                                        mapView, hasSavedState, mode)
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        // With a cached configuration, only a new location and
                                        // style are applied; no download happens.
                                        this@MapFragment.context?.let { context ->
                                            listener?.let { listener ->
                                                binding?.mapView?.let { mapView ->
                                                    setupMap(context, it, listener, mapConfig,
                                                        location, mapView, hasSavedState, mode)
                                                }
                                            }
                                        }
                                    }
                                }
                            }))
                    }
                }
            }
        }
    }

    /*
     * Life cycle
     */

    override fun onPause() {
        super.onPause()
        // MapView requires the host to forward its lifecycle calls, and this relies on binding
        // being set between onCreateView and onDestroyView.
        binding!!.mapView.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding!!.mapView.onResume()
        // If a setup is still pending, the indicator stays visible until setupMap hides it.
        if (!loading) {
            listener?.hideLoading()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The MapView writes its own state into the fragment's bundle alongside the fragment's
        // state.
        binding?.mapView?.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // savedMapState is non-null only after an earlier onDestroyView on this retained instance,
        // so the Maps SDK is initialised just on the first view.
        if (savedMapState == null) {
            MapsInitializer.initialize(requireContext())
        }
        val mapView = binding!!.mapView
        // The state captured in onDestroyView is used here instead of savedInstanceState, so a
        // recreated view resumes the previous map state.
        mapView.onCreate(savedMapState)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection restarts each time the view reaches STARTED and is cancelled when it
            // drops below, so the background follows the latest configuration while visible.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.getServerConfig().collect {
                    withContext(Dispatchers.Main) {
                        view.setBackgroundColor(it.backgroundColor)
                    }
                }
            }
        }
        mapView.getExtendedMapAsync(object : OnMapReadyCallback {
            private fun applyMapStyle(context: Context, map: GoogleMap) {
                (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK).let {
                    // setMapStyle returns false when the style cannot be applied; this is only
                    // logged, and the map keeps working.
                    if (!map.setMapStyle(when (it) {
                                Configuration.UI_MODE_NIGHT_YES ->
                                    MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style_night)
                                // Covers day mode and undefined mode
                                else -> null
                            })) {
                        Log.e(LogTags.of(this), "Map style could not be set")
                    }
                }
            }

            override fun onMapReady(googleMap: GoogleMap) {
                context?.let { context ->
                    applyMapStyle(context, googleMap)
                    // Either fine or coarse permission is enough. Enabling the my-location layer
                    // without one would throw a SecurityException, so without permission the layer
                    // simply stays off.
                    if (ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                        googleMap.isMyLocationEnabled = true
                    }
                }
            }
        })
        binding!!.styleButton.setOnClickListener { onStyleButtonClick(it) }
        val mode: Serializable?
        val customUriAction: CustomUriAction?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mode = requireArguments().getSerializable(modeKey, Serializable::class.java)
            customUriAction = requireArguments().getParcelable(customUriKey,
                CustomUriAction::class.java)
        } else {
            mode = requireArguments().getSerializable(modeKey)
            customUriAction = requireArguments().getParcelable(customUriKey)
        }
        // Missing arguments fail here, before any loading starts, so instances must come from
        // newInstance.
        if (mode == null) {
            throw IllegalArgumentException("$modeKey expected")
        }
        if (customUriAction == null) {
            throw IllegalArgumentException("$customUriKey expected")
        }
        // hasSavedState is true whenever the view is recreated, which later stops setupMap from
        // starting the location tracker.
        observeMapState(savedMapState != null, mode, customUriAction)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement both NavigationHost and LocationProvider, otherwise attaching
        // throws ClassCastException.
        listener = context as NavigationHost
        // Both fields hold the same activity and are cleared in onDetach.
        locationProvider = context as LocationProvider
    }

    override fun onLowMemory() {
        super.onLowMemory()
        binding?.mapView?.onLowMemory()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // binding is non-null only from here until onDestroyView; the non-null assertions in
        // onPause, onResume and onViewCreated depend on that window.
        binding = MapBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        loading = false
        // The map state is captured into a fresh bundle before the MapView is destroyed below,
        // because it cannot be read afterwards.
        savedMapState = Bundle().also { binding?.mapView?.onSaveInstanceState(it) }
        // Tracker, style helper and overlay are released while the MapView still exists; the
        // MapView is destroyed only after them.
        locationTracker?.stop()
        locationTracker = null
        styleHelper?.destroy()
        styleHelper = null
        overlay?.release()
        overlay = null
        binding?.mapView?.onDestroy()
        binding = null
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Location and download callbacks that arrive after detach see null listeners and skip
        // setup.
        listener = null
        locationProvider = null
    }

    private fun setupMap(
        context: Context,
        style: ServerConfiguration,
        listener: NavigationHost,
        mapConfig: MapConfig?,
        providedLocation: Location?,
        mapView: MapView,
        hasSavedState: Boolean,
        mode: Serializable?) {
        // Location tracking, started unless a saved map state is restored. A tracker of an earlier
        // style emission is stopped first, as are its style helper and overlay below.
        locationTracker?.stop()
        // The tracker receives the possibly null configuration and the location that triggered
        // this setup.
        locationTracker = LocationTracker(mapConfig, mapView, providedLocation)
        // On a recreated view the tracker is built but not started.
        if (!hasSavedState) {
            locationTracker!!.start()
        }
        // Setup style helper
        if (mode is MarkWaypointMode) {
            // Each emission builds a new helper, so the previous one is destroyed first to keep
            // only one attached to the map view.
            styleHelper?.destroy()
            styleHelper = StyleHelper(context, style, listener, mapView, mode)
            binding?.let {
                // The style button is shown only in waypoint mode, tinted with the button colors
                // from the current server configuration.
                it.styleButton?.let {
                    it.visibility = View.VISIBLE
                    it.setBackgroundColor(style.buttonColor)
                    it.setTextColor(style.buttonTextColor)
                }
            }
        }
        // Setup map overlay
        mapConfig?.let {
            overlay?.release()
            // Without a configuration, any earlier overlay is left in place rather than released.
            overlay = MapOverlay(context, style, listener, it, mapView)
        }
        // Finished
        listener.hideLoading()
        // Resetting the flag lets later onResume calls hide the loading indicator.
        loading = false
    }

    private fun onStyleButtonClick(view: View) {
        // This does nothing unless setupMap created a helper, which happens only in
        // MarkWaypointMode.
        styleHelper?.cycleStyle()
    }
}
