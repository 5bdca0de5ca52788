/*
 * Adapts Handler messages carrying a Location into onLocation calls.
 */
package location;

import android.location.Location;
import android.os.Handler;
import android.os.Message;

/**
 * Delivers locations as Handler messages.
 */
public final class LocationHelper {

    private LocationHelper() {
    }

    public abstract static class LocationCallback implements Handler.Callback {
        public abstract void onLocation(Location location);

        @Override
        public final boolean handleMessage(Message msg) {
            // msg.obj must be a Location or null; anything else throws ClassCastException, and
            // returning true marks the message handled.
            onLocation((Location) msg.obj);
            return true;
        }
    }
}
