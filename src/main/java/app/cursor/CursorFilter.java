/*
 * Runs search suggestion queries through Filter, which calls performFiltering on a worker thread
 * and publishResults on the UI thread. The cursor built in performFiltering is carried in
 * FilterResults.values and installed by publishResults. The adapter field must hold a
 * SearchSuggestionsAdapter, since every method casts it.
 */
package app.cursor;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import app.widget.SearchSuggestionsAdapter;

public final class CursorFilter
extends Filter {
    public final ObservableCursorAdapter adapter;

    public CursorFilter(ObservableCursorAdapter observableCursorAdapter) {
        this.adapter = observableCursorAdapter;
    }

    @Override
    public final CharSequence convertResultToString(Object object) {
        Cursor cursor = (Cursor)object;
        return ((SearchSuggestionsAdapter)this.adapter).convertToString(cursor);
    }

    @Override
    public final Filter.FilterResults performFiltering(CharSequence constraint) {
        SearchSuggestionsAdapter searchSuggestionsAdapter = (SearchSuggestionsAdapter)this.adapter;
        // A null constraint is queried as the empty string.
        String query = constraint == null ? "" : constraint.toString();
        View searchView = searchSuggestionsAdapter.searchView;
        Cursor cursor = null;
        // Queries only while the search view and its window are both visible; otherwise the
        // results are empty.
        if (searchView.getVisibility() == View.VISIBLE && searchView.getWindowVisibility() == View.VISIBLE) {
            try {
                cursor = searchSuggestionsAdapter.getSuggestions(searchSuggestionsAdapter.searchable, query);
                // Calling getCount here keeps the query's work on the worker thread.
                if (cursor != null) {
                    // forces the query to run now
                    cursor.getCount();
                }
            }
            catch (RuntimeException runtimeException) {
                // A failing query is logged and treated as no suggestions.
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", runtimeException);
                cursor = null;
            }
        }
        Filter.FilterResults results = new Filter.FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
            return results;
        }
        results.count = 0;
        results.values = null;
        return results;
    }

    @Override
    public final void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
        Cursor current = this.adapter.cursor;
        Object values = filterResults.values;
        // Null results keep the current cursor, and the cursor already set is not set again.
        if (values == null) return;
        if (values == current) return;
        Cursor cursor = (Cursor)values;
        ((SearchSuggestionsAdapter)this.adapter).changeCursor(cursor);
    }
}
