/*
 * Forwards SearchView text edits and submissions to the owning SearchEventEmitter as
 * SearchTextEvents. Each event carries the emitter's surfaceId, its view id and the query text.
 * The last argument tells them apart: 0 for each change, 1 for a submit.
 */
package app.ui2;

import androidx.appcompat.widget.SearchView;

import app.events.SearchTextEvent;

public final class SearchQueryListener implements SearchView.OnQueryTextListener {
    public final SearchEventEmitter owner;

    public SearchQueryListener(SearchEventEmitter searchEventEmitter) {
        this.owner = searchEventEmitter;
    }

    @Override // androidx.appcompat.widget.SearchView.OnQueryTextListener
    public final boolean onQueryTextChange(String str) {
        SearchEventEmitter searchEventEmitter = this.owner;
        int surfaceId = searchEventEmitter.surfaceId;
        int id = searchEventEmitter.getId();
        searchEventEmitter.sendEvent(new SearchTextEvent(surfaceId, id, str, 0));
        return true;
    }

    @Override // androidx.appcompat.widget.SearchView.OnQueryTextListener
    public final boolean onQueryTextSubmit(String str) {
        SearchEventEmitter searchEventEmitter = this.owner;
        int surfaceId = searchEventEmitter.surfaceId;
        int id = searchEventEmitter.getId();
        searchEventEmitter.sendEvent(new SearchTextEvent(surfaceId, id, str, 1));
        // Returning true tells SearchView the submit was handled, so it skips its default search
        // action.
        return true;
    }
}
