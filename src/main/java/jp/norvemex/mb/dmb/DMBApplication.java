/*
 * Application class whose onCreate only defers to the framework default.
 */
package jp.norvemex.mb.dmb;

import android.app.Application;

public class DMBApplication extends Application {
  @Override
  public final void onCreate() {
    super.onCreate();
  }
}
