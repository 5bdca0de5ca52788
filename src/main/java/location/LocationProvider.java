package location;

import android.content.Context;
import android.os.Handler;

/**
 * Gives the user's location to a {@link LocationHelper.LocationCallback} through a Handler.
 */
public interface LocationProvider {

    void requestLocation(Context context, Handler handler);
}
