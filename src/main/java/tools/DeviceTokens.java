package tools;

import app.AppUtils;

import network.ServerConnector;

import util.LogTags;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server to forget the device tokens this device had before the current one.
 */
public final class DeviceTokens {

    private DeviceTokens() {
    }

    /**
     * Posts the current token (sent in the headers) to the token URL with the reset flag, on a
     * worker thread. Does nothing without a token.
     */
    public static void resetFormerTokens(Context context, String token) {
        if (token == null) {
            return;
        }
        new Thread(() -> {
            try {
                URL url = new URL(AppUtils.getMetaData(context, "com.jallator.android.moapp2.TOKEN_URL"));
                HttpURLConnection connection = ServerConnector.INSTANCE.open(context, null, null, url, c -> {
                    c.setRequestMethod("POST");
                    c.setRequestProperty("X-Moapp-Reset-Former-Tokens", "1");
                });
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code / 100 != 2) {
                    Log.e(LogTags.of(DeviceTokens.class), "Former tokens not reset: " + code);
                }
            } catch (IOException e) {
                Log.e(LogTags.of(DeviceTokens.class), "Former tokens not reset", e);
            }
        }).start();
    }
}
