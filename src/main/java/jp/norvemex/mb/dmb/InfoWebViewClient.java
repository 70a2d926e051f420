package jp.norvemex.mb.dmb;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Routes the links of the voice information page as PolicyWebViewClient routes the board's: the
 * maintenance page opens the voice test settings, "tel" dials, "license" and "term" open their
 * screens, "policy" opens outside; any other URL loads in the view.
 */
final class InfoWebViewClient extends WebViewClient
{
	final DVSInfoActivity activity;

	InfoWebViewClient(final DVSInfoActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(final WebView view, final String url)
	{
		final Uri uri = Uri.parse(url);
		final String[] split = url.split("/");
		final String last = split[split.length - 1];
		if (url.indexOf("maintenance.html") != -1)
		{
			view.stopLoading();
			activity.startActivity(new Intent(activity, DVSTestPreferenceActivity.class));
		}
		else if ("tel".equals(uri.getScheme()))
		{
			activity.startActivity(new Intent(Intent.ACTION_DIAL, uri));
		}
		else if (last.equals("license"))
		{
			view.stopLoading();
			activity.startActivity(new Intent(activity, DMBApacheLicenseActivity.class));
		}
		else if (last.equals("term"))
		{
			view.stopLoading();
			activity.startActivity(new Intent(activity, DMBTermsOfUseActivity.class));
		}
		else if (last.equals("policy"))
		{
			// A Japanese locale gets the path without "/en"
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DVSCommonActivity.isJapanese()
					? "http://www.carrier.example/privacy/policy/" : "http://www.carrier.example/en/privacy/policy/")));
		}
		else
		{
			view.loadUrl(url);
		}
		return true;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.N)
	public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
	{
		return shouldOverrideUrlLoading(view, request.getUrl().toString());
	}
}
