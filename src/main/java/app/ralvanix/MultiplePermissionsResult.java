/*
 * Immutable pair of permission-to-grant maps, one for the states before a request and one for the
 * states the request returned. It has value equality, so two results whose maps have equal
 * contents compare and hash alike.
 */
package app.ralvanix;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/**
 * Result of {@link MultiplePermissionsContract}: the grant states from before the request
 * and the ones the request returned.
 */
public final class MultiplePermissionsResult {

    private final Map oldResults;
    private final Map newResults;

    public MultiplePermissionsResult(Map oldResults, Map newResults) {
        // Both maps are required; a null argument fails fast and is reported under the names old
        // and new.
        Intrinsics.checkNotNullParameter(oldResults, "old");
        Intrinsics.checkNotNullParameter(newResults, "new");
        this.oldResults = oldResults;
        this.newResults = newResults;
    }

    public final Map getOldResults() {
        return oldResults;
    }

    public final Map getNewResults() {
        return newResults;
    }


    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }

        if (!(other instanceof MultiplePermissionsResult)) {
            return false;
        }

        MultiplePermissionsResult otherResult = (MultiplePermissionsResult) other;

        // Map equality goes by contents, so two different map types holding the same entries count
        // as equal.
        if (!Intrinsics.areEqual(oldResults, otherResult.oldResults)) {
            return false;
        }


        if (!Intrinsics.areEqual(newResults, otherResult.newResults)) {
            return false;
        }


        return true;

    }

    @Override
    public int hashCode() {
        int result = oldResults.hashCode();
        // Two empty maps hash to 31*0 + 0 = 0.
        result = 31 * result + newResults.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "RequestMultiplePermissionsExResult(old=" + oldResults + ", new=" + newResults + ")";
    }
}
