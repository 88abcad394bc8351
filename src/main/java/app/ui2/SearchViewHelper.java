/*
 * Holds a search view host, icon and hint, and finds the AppCompat search text field inside the
 * host.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.R;

public final class SearchViewHelper {
    public SearchViewHost searchView;
    public Drawable icon;
    public Integer queryHint;

    /**
     * searchView must be set before this call; the result is null when the id is absent or not an
     * EditText.
     */
    public final EditText findSearchEditText() {
        View view = this.searchView.findViewById(R.id.search_src_text);
        if (view instanceof EditText) {
            return (EditText) view;
        }
        return null;
    }
}
