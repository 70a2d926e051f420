/*
 * Abstract base class whose constructor takes an Activity but keeps nothing from it.
 */
package jp.norvemex.mb.dmb;

import android.app.Activity;

public abstract class ActivityDelegate {

	protected ActivityDelegate(Activity activity) { }

}
