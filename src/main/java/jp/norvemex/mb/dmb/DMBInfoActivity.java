package jp.norvemex.mb.dmb;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Information page of the board: the bundled HTML with the app's version filled in. Its links are
 * routed by PolicyWebViewClient; the scroll position survives a configuration change.
 */
public class DMBInfoActivity extends DMBCommonActivity {
	Activity activity;
	WebViewEx webView;
	float scrollRatio = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = this;
		loadInfoPage();
		getOnBackPressedDispatcher().addCallback(this, new BackPressedCallback(this, 0));
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Read before loadInfoPage replaces the layout and its web view.
		scrollRatio = webView.getScrollRatio();
		loadInfoPage();
	}

	final void clearScrollRatio() {
		scrollRatio = 0;
	}

	private void loadInfoPage() {
		setContentView(R.layout.dmb_info_activity);
		webView = findViewById(R.id.dmb_info_webview);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new PolicyWebViewClient(this));
		String page = readVersionedAsset(this, isJapanese() ? "info/information.html" : "info/information(en).html");
		webView.loadDataWithBaseURL("file:///android_asset/info/", page, "text/html", "UTF-8", null);
	}

	/**
	 * The asset's text with the version marker replaced by the app's version name; "" when the
	 * asset cannot be read.
	 */
	static String readVersionedAsset(Activity activity, String assetName) {
		try (InputStream in = activity.getAssets().open(assetName)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			return out.toString("UTF-8").replace("xxxplaceholder_version_namexxx", version);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
