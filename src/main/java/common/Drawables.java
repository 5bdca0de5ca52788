package common;

import app.R;

/**
 * Drawable ids used from code outside the resource-owning classes.
 */
public final class Drawables {

    /** Icon of the share chooser's custom actions. */
    public static final int actionIcon = R.drawable.ic_action;

    private Drawables() {
    }
}
