/*
 * Holds an immutable review result whose status text comes from its two flags.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ReferenceInfo {
    public final boolean isReference;
    public final boolean needsReview;
    public final String status;
    public final String source;
    public final List references;
    public final String detail;

    public ReferenceInfo(boolean isReference, boolean needsReview, String source,
                         List references, String detail) {
        this.isReference = isReference;
        this.needsReview = needsReview;
        // The status is "hidden" when the item is not a reference. Otherwise it is
        // "review_reference" if review is needed, else "reference".
        status = !isReference ? "hidden" : needsReview ? "review_reference" : "reference";
        this.source = source == null ? "unknown" : source;
        // The list is copied and then wrapped, so later changes to the caller's list do not show
        // here. A null list throws.
        this.references = Collections.unmodifiableList(new ArrayList<>(references));
        this.detail = detail;
    }
}
