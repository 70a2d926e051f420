package jp.norvemex.mb.dmb;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the in-app web view's links in the view, so back can walk them; tel: links open the
 * dialler.
 */
final class ExWebViewClient extends WebViewClient {
	final DMBExWebView activity;

	ExWebViewClient(DMBExWebView activity) {
		this.activity = activity;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if ("tel".equals(uri.getScheme())) {
			activity.startActivity(new Intent(Intent.ACTION_DIAL, uri));
			return true;
		}
		return false;
	}
}
