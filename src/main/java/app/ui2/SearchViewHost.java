package app.ui2;

import android.content.Context;

import androidx.appcompat.widget.SearchView;

/**
 * The search view that SearchViewHelper holds; its text field is looked up inside it.
 */
public class SearchViewHost extends SearchView {
    public SearchViewHost(Context context) {
        super(context);
    }
}
