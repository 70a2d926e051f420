/*
 * Keeps one DataSetObservable per instance and lets callers unregister a DataSetObserver from it.
 */
package data.observer;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

public abstract class ObserverHolder {
	private final DataSetObservable observable = new DataSetObservable();

	public final void unregisterObserver(DataSetObserver observer) {
		this.observable.unregisterObserver(observer);
	}
}
