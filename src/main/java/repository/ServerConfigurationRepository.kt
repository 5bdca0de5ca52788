package repository

import android.content.Context
import android.util.Log
import app.AppUtils
import common.Preferences
import config.ServerConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import network.ServerConnector
import org.json.JSONException
import org.json.JSONObject
import state.ServerConfigState
import util.LogTags
import java.io.File
import java.io.IOException
import java.net.URL

/**
 * Loads the server configuration from the tab settings URL (the one `switchconfig` stored, else
 * the manifest's default) and reloads it at the poll interval the start page sets.
 */
class ServerConfigurationRepository(private val context: Context) {

    private val state = MutableStateFlow<ServerConfiguration?>(null)
    private val serverConfig = ServerConfigState(state)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pollJob: Job? = null
    private var pollInterval = 0L

    fun getServerConfig(): ServerConfigState = serverConfig

    /**
     * Starts with the configuration kept from the last run, if any, and loads the current one.
     */
    fun start() {
        try {
            state.value = ServerConfiguration.load(context)
        } catch (e: IOException) {
            // Nothing kept yet
        } catch (e: JSONException) {
            Log.e(LogTags.of(this), "Kept configuration unreadable", e)
        }
        reload()
    }

    fun reload() {
        scope.launch { load() }
    }

    /**
     * Reloads the configuration every [interval] seconds; zero or less stops polling.
     */
    fun setPollInterval(interval: Long) {
        if (interval == pollInterval) {
            return
        }
        pollInterval = interval
        pollJob?.cancel()
        pollJob = if (interval <= 0) null else scope.launch {
            while (isActive) {
                delay(interval * 1000)
                load()
            }
        }
    }

    private fun load() {
        val url = Preferences.getString(context, TABSETTINGS_URL)
            ?: AppUtils.getMetaData(context, TABSETTINGS_URL)
        try {
            val url = URL(url)
            val connection = ServerConnector.open(context, state.value, null, url, null)
            try {
                val text = connection.inputStream.bufferedReader().use { it.readText() }
                val config = ServerConfiguration(JSONObject(text), url)
                File(context.filesDir, ServerConfiguration.FILE_NAME).writeText("$url\n$text")
                state.value = config
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            Log.e(LogTags.of(this), "Could not load the configuration from $url", e)
        } catch (e: JSONException) {
            Log.e(LogTags.of(this), "Invalid configuration at $url", e)
        }
    }

    companion object {
        const val TABSETTINGS_URL = "com.jallator.android.moapp2.TABSETTINGS_URL"
    }
}
