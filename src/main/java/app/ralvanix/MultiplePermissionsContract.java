package app.ralvanix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/**
 * Contract used for requesting multiple permissions at runtime.
 */
public final class MultiplePermissionsContract extends ActivityResultContract {

    private final ActivityResultContracts.RequestMultiplePermissions permissionContract = new ActivityResultContracts.RequestMultiplePermissions();
    private Map grantResults = MapsKt.emptyMap();

    private void updateGrantedStates(Context context, String[] input) {

        Map newResultGrantStates = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16));

        for (String permission : input) {

            newResultGrantStates.put(permission, ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);

        }

        grantResults = newResultGrantStates;
    }

    /**
     * Create an intent that can be used to request multiple permissions.
     */
    public Intent createIntent(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");

        updateGrantedStates(context, input);

        return permissionContract.createIntent(context, input);
    }

    /**
     * Converts the activity result into the grant states from before the request
     * and the ones the request returned.
     */
    @Override
    public MultiplePermissionsResult parseResult(int resultCode, Intent intent) {

        if (intent == null) {

            return new MultiplePermissionsResult(MapsKt.emptyMap(), MapsKt.emptyMap());

        }

        Map newResults = permissionContract.parseResult(resultCode, intent);

        return new MultiplePermissionsResult(grantResults, newResults);

    }

    @Override
    public Intent createIntent(Context context, Object input) {
        return this.createIntent(context, (String[]) input);
    }


    /**
     * Returns a result without launching the request when the system contract can answer directly.
     */
    @Override
    public ActivityResultContract.SynchronousResult getSynchronousResult(Context context, Object input) {
        return getSynchronousResult(context, (String[]) input);
    }

    /**
     * Returns a result without launching the request when the system contract can answer directly,
     * together with the grant states from before the request.
     */
    public ActivityResultContract.SynchronousResult getSynchronousResult(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");

        ActivityResultContract.SynchronousResult systemSynchronousResult = permissionContract.getSynchronousResult(context, input);

        updateGrantedStates(context, input);

        if (systemSynchronousResult != null) {

            final Map newResults = (Map) systemSynchronousResult.getValue();
            return new ActivityResultContract.SynchronousResult(new MultiplePermissionsResult(grantResults, newResults));

        }

        return null;

    }
}
