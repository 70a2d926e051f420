/*
 * Builds the layout and loads the terms page in onCreate, and again on every configuration change.
 * Before reloading, it keeps the old view's scroll ratio in scrollRatio, which clearScrollRatio
 * sets back to 0.
 */
package jp.norvemex.mb.dmb;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

/**
 * Terms of use page; DmbWebViewClient kind 1 restores the scroll position after a configuration
 * change.
 */
public class DMBTermsOfUseActivity extends DMBCommonActivity {
	WebViewEx webView;
	float scrollRatio = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadTermsPage();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// This read must come before loadTermsPage, which replaces webView with a new view from
		// the fresh layout.
		scrollRatio = webView.getScrollRatio();
		loadTermsPage();
	}

	final void clearScrollRatio() {
		scrollRatio = 0;
	}

	private void loadTermsPage() {
		setContentView(R.layout.dmb_terms_of_use_activity);
		webView = findViewById(R.id.dmb_terms_webview);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new DmbWebViewClient(this, 1));
		String page = DMBInfoActivity.readVersionedAsset(this, "info/terms.html");
		// The asset base URL lets the page's relative links and resources resolve inside the info
		// folder.
		webView.loadDataWithBaseURL("file:///android_asset/info/", page, "text/html", "UTF-8", null);
	}
}
