/*
 * Shows the bundled license page in a WebViewEx. A fixed block of CSS classes comes first, then
 * the text of assets/info/license.html, in which a version placeholder is replaced by the
 * package's versionName. The page loads with the asset file as base URL. The scroll position is
 * saved as a ratio when the instance state is saved and read back into scrollRatio when the screen
 * is recreated.
 */
package jp.norvemex.mb.dmb;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DMBApacheLicenseActivity extends DMBCommonActivity {
	WebViewEx licenseView;
	/**
	 * Scroll fraction saved by the previous instance; 0 when none was saved or after
	 * clearScrollRatio.
	 */
	float scrollRatio = 0;
	@Override
	public final void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// A recreated screen scrolls back to where it was (DmbWebViewClient kind 0).
		if (savedInstanceState != null) {
			scrollRatio = savedInstanceState.getFloat("scrollOffset");
		}
		setContentView(R.layout.dmb_apache_license_activity);
		this.licenseView = findViewById(R.id.dmb_license_webview);
		this.licenseView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.licenseView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		// A text zoom of 100 keeps the page at its CSS sizes whatever the WebView's default zoom
		// would be.
		this.licenseView.getSettings().setTextZoom(100);
		this.licenseView.setWebViewClient(new DmbWebViewClient(this,0));
    	// The style block is built first so that it precedes the license HTML appended afterwards.
    	StringBuilder sb=new StringBuilder();
    	sb.append("<style type=\"text/css\">");
    	sb.append(".myTitle {");
    	  sb.append("text-align: center;");
    	  sb.append("font-size: 22;");
    	  sb.append("font-weight: bold;");
    	sb.append("}");
    	sb.append(".mySubTitle {");
    	  sb.append("text-align: center;");
    	  sb.append("font-size: 22;");
    	  sb.append("font-weight: bold;");
    	sb.append("}");
    	sb.append(".myDocument {");
    	  sb.append("text-align: left;");
    	  sb.append("font-size: 21;");
    	sb.append("}");
    	sb.append(".myDocumentLink {");
    	  sb.append("text-align: left;");
    	  sb.append("font-size: 21;");
    	  sb.append("color: #0000ff;");
    	  sb.append("background: none;");
    	  sb.append("border: none;");
    	  sb.append("padding: 0;");
    	  sb.append("outline: none;");
    	sb.append("}");
    	sb.append(".myDocumentSmall {");
    	  sb.append("text-align: left;");
    	  sb.append("font-size: 14;");
    	sb.append("}");
    	sb.append(".myHeadline {");
    	  sb.append("font-size: 21;");
    	  sb.append("font-weight: bold;");
    	sb.append("}");
    	sb.append("body {");
    	  sb.append("background-image: -webkit-gradient(linear, left bottom, left top, color-stop(0, #FFFFFF), color-stop(1, #FDF1BE));");
    	sb.append("}");
    	sb.append("</style>");
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		String str = null;
		// Any failure while opening or reading the asset leaves str null, which skips the version
		// substitution.
		try {
			is = getResources().getAssets().open("info/license.html");
			byte[] readBuf = new byte[is.available()];
			baos = new ByteArrayOutputStream();
			int size;
			// The first buffer size comes from available(); the loop copies until read returns -1,
			// so the whole file is gathered even if that estimate is short.
			while ((size = is.read(readBuf)) > -1) {
				baos.write(readBuf, 0, size);
			}
			// Decoded with the platform default charset.
			String text = new String(baos.toByteArray());
			is.close();
			baos.close();
			str = text;
		} catch (Exception e) {
		} finally {
			try {
				if (is != null)
					is.close();
				if (baos != null)
					baos.close();
			} catch (Exception e) {
			}
		}
		if (str != null) {
			PackageManager packageManager = getPackageManager();
			String packageName = this.getPackageName();
			String version = "";
			try {
				// If the package lookup fails, version stays an empty string, so the placeholder
				// is simply removed.
				PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
				version = packageInfo.versionName;
			}catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// replaceAll swaps every occurrence of the placeholder text, not just the first.
			Pattern pattern=Pattern.compile("xxxplaceholder_version_namexxx");
			Matcher matcher=pattern.matcher(str);
			str=matcher.replaceAll(version);
		}

    	sb.append(str);
    	// Using the asset file as base URL lets relative links and images in the license resolve
    	// under assets/info.
    	this.licenseView.loadDataWithBaseURL("file:///android_asset/info/license.html", sb.toString(), "text/html","UTF-8", null);


	}
	@Override
	public final void onResume(){
		super.onResume();
	}

	/**
	 * Stores the current scroll ratio under scrollOffset, the key onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putFloat("scrollOffset", licenseView.getScrollRatio());
	}

	// The saved scroll ratio was re-applied, so it is cleared.
	final void clearScrollRatio(){
		scrollRatio = 0;
	}
}
