/*
 * Looks up views only inside its own scroll view, so ids reused in other sections of the page
 * don't collide.
 */
package section;

import android.view.View;

import androidx.core.widget.NestedScrollView;

/** A section of a page that lives in its own scroll view. */
public class ScrollSection {
    public final NestedScrollView scrollView;

    public ScrollSection(NestedScrollView scrollView) {
        this.scrollView = scrollView;
    }

    protected View findView(int id) {
        return scrollView.findViewById(id);
    }
}
