/*
 * Application subclass whose startup only runs the platform's default onCreate.
 */
package jp.norvemex.mb.dmb;

import android.app.Application;

public class DVSApplication extends Application {

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
}
