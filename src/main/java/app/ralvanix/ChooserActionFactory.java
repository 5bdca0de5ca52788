/*
 * Static helper that returns a new ChooserAction.Builder for an icon, label and pending intent;
 * the caller still has to build it.
 */
package app.ralvanix;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;
import android.service.chooser.ChooserAction;

public abstract class ChooserActionFactory {

    public static ChooserAction.Builder createChooserAction(Icon icon, CharSequence label, PendingIntent action) {
        return new ChooserAction.Builder(icon, label, action);
    }

}
