/*
 * A no-op call placed before version-gated API use; it does nothing at run time.
 */
package app.ralvanix;

public abstract class LintSuppressions {

    // Intentionally empty.
    public static void suppressNewApi() {
    }

}
