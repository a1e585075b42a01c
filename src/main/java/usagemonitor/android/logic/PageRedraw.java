package usagemonitor.android.logic;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks which pages are currently at the top of the stack, so text that depends on the time can
 * be redrawn when its page is shown.
 */
public final class PageRedraw<P> {
    private final Set<P> current = new HashSet<>();

    /** True whenever {@code page} is the top of the stack; a page that is not is forgotten. */
    public boolean due(P page, P topOfStack) {
        // Forgetting the page here lets opened report it as new again the next time it reaches the
        // top.
        if (!page.equals(topOfStack)) { current.remove(page); return false; }
        current.add(page);
        return true;
    }

    /** First-visibility check for pages that already own an async load. */
    public boolean opened(P page) { return current.add(page); }
}
