/*
 * Routes link taps inside the info screen's WebView. Special pages open app screens, tel links
 * open the dialer, and a policy link opens the privacy policy in an external viewer. Other URLs
 * load in the same WebView. Both overrides return true, so the WebView never loads a URL on its
 * own. Only the WebResourceRequest version, used from Android N, also handles license and term
 * links.
 */
package jp.norvemex.mb.dmb;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class PolicyWebViewClient extends WebViewClient
{
	final DMBInfoActivity activity;

	PolicyWebViewClient(final DMBInfoActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(final WebView view, final String url)
	{
		// The maintenance page opens the test settings screen instead.
		if (url.indexOf("maintenance.html") != -1)
		{
			view.stopLoading();
			final Intent intent = new Intent(this.activity.activity, DMBTestPreferenceFragmentActivity.class);
			this.activity.activity.startActivity(intent);
		}
		else
		{
			final Uri uri = Uri.parse(url);
			if (uri.getScheme().equals("tel"))
			{
				final Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				this.activity.startActivity(intent);
				return true;
			}
			// String.split drops trailing empty strings, so both ".../policy" and ".../policy/"
			// end in "policy".
			final String[] split = url.split("/");
			if (split[split.length - 1].equals("policy"))
			{
				openPolicy();
				return true;
			}
			else
			{
				// The URL is loaded here because returning true cancels the WebView's own
				// navigation.
				view.loadUrl(url);
			}
		}
		return true;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.N)
	public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest)
	{
		final String uri = webResourceRequest.getUrl().toString();

		// The maintenance page opens the test settings screen instead.
		if (uri.indexOf("maintenance.html") != -1)
		{
			// Stop loading.
			webView.stopLoading();
			final Intent intent = new Intent(this.activity.activity, DMBTestPreferenceFragmentActivity.class);
			this.activity.activity.startActivity(intent);
		}
		else
		{
			final Uri parseUri = webResourceRequest.getUrl();
			if (parseUri.getScheme().equals("tel"))
				this.activity.startActivity(new Intent(Intent.ACTION_DIAL, parseUri));
			else
			{
				final String[] split = uri.split("/");
				// Only the last path segment is compared, so ".../docs/license" opens the license
				// screen while ".../license/page" loads normally.
				if (split[split.length - 1].equals("license"))
				{
					webView.stopLoading();
					this.activity.activity.startActivity(new Intent(this.activity.activity, DMBApacheLicenseActivity.class));
				}
				else if (split[split.length - 1].equals("term"))
				{
					webView.stopLoading();
					this.activity.activity.startActivity(new Intent(this.activity.activity, DMBTermsOfUseActivity.class));
				}
				else if (split[split.length - 1].equals("policy"))
				{
					openPolicy();
					return true;
				}
				else
					webView.loadUrl(uri);
			}
		}
		return true;
	}

	private void openPolicy()
	{
		// The English policy page is the default; when DMBCommonActivity.isJapanese is true, the
		// other address is used.
		Uri uriParse = Uri.parse("http://www.carrier.example/en/privacy/policy/");
		if (DMBCommonActivity.isJapanese())
		{
			uriParse = Uri.parse("http://www.carrier.example/privacy/policy/");
		}
		this.activity.startActivity(new Intent(Intent.ACTION_VIEW, uriParse));
	}

	/**
	 * A saved positive scroll position is reused on the next finished load, then cleared through
	 * clearScrollRatio.
	 */
	@Override
	public final void onPageFinished(WebView webView, String url)
	{
		if (this.activity.scrollRatio > 0.0f)
		{
			this.activity.webView.scheduleScrollRatio(this.activity.scrollRatio);
			this.activity.clearScrollRatio();
		}
	}
}
