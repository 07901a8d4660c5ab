/*
 * Re-runs the adapter's cursor query when the observed content changes, which keeps dataValid
 * current.
 */
package app.cursor;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

public final class CursorChangeObserver
extends ContentObserver {
    public final ObservableCursorAdapter adapter;

    public CursorChangeObserver(ObservableCursorAdapter observableCursorAdapter) {
        // The Handler binds to the constructing thread's Looper, so that thread needs one and
        // receives onChange.
        super(new Handler());
        this.adapter = observableCursorAdapter;
    }

    @Override
    public final boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public final void onChange(boolean selfChange) {
        ObservableCursorAdapter observableCursorAdapter = this.adapter;
        if (!observableCursorAdapter.autoRequery) return;
        Cursor cursor = observableCursorAdapter.cursor;
        if (cursor == null) return;
        if (cursor.isClosed()) return;
        // A failed requery returns false, which marks the data invalid.
        observableCursorAdapter.dataValid = observableCursorAdapter.cursor.requery();
    }
}
