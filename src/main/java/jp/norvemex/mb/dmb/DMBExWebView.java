/*
 * Hosts one WebView that opens the URL passed in the "url" extra, with JavaScript on, automatic
 * window opening and long presses blocked, and the cache cleared each time the activity is
 * created. The back key walks the page history before it leaves the activity. The options menu
 * offers home and help navigation, while its other entries are disabled or do nothing.
 */
package jp.norvemex.mb.dmb;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

public class DMBExWebView extends Activity {

	private WebView webView = null;
	@SuppressLint("NewApi")
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// getActionBar and setHomeButtonEnabled need API 14 or later, hence the version check.
		if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
			ActionBar actionBar = getActionBar();
			if( actionBar != null ){
				actionBar.setHomeButtonEnabled( true );
			}
		}


		setContentView( R.layout.dmb_exwebview_activity );


		webView = findViewById( R.id.dmb_exwebview );


		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);


		webView.setLongClickable( false );
		webView.setOnLongClickListener( new LongClickBlocker() );


		// Passing true also removes cached disk files, so each launch fetches its content again.
		webView.clearCache(true);


		webView.setWebViewClient( new ExWebViewClient(this) );


		setTitle( R.string.app_name );


		Bundle extra = getIntent().getExtras();
		// With no extras or no "url" entry, the activity stays on an empty WebView.
		if( extra == null ){
			return;
		}

		String url;

		url = extra.getString( "url" );
		if( url == null ){
			return;
		}

		webView.loadUrl( url );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		Log.d("", "onCreateOptionsMenu");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menuanshin, menu);

		if( menu != null )
		{
			// Each item is retitled from string resources; the refresh, address book and info
			// groups are disabled and only the home group is enabled.
			MenuItem reloadMenu = menu.findItem(R.id.menu_refresh);
			reloadMenu.setTitle(getString(R.string.menu_refresh));
			menu.setGroupEnabled( R.id.group_load_refresh, false );

			MenuItem homeMenu = menu.findItem(R.id.menu_home_page);
			homeMenu.setTitle(getString(R.string.menu_home));
			menu.setGroupEnabled( R.id.group_load_home, true );

			MenuItem addressBookMenu = menu.findItem(R.id.menu_refer_addressbook);
			addressBookMenu.setTitle(getString(R.string.menu_refer_addressbook));
			menu.setGroupEnabled( R.id.group_addressbook, false );

			MenuItem helpMenu = menu.findItem(R.id.menu_help);
			helpMenu.setTitle(getString(R.string.menu_help));

			MenuItem info2Menu = menu.findItem(R.id.menu_info2);
			info2Menu.setTitle(getString(R.string.menu_info2));
			menu.setGroupEnabled( R.id.group_info, false );

		}
		return true;
	}

	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event )
	{
		boolean result = true;

		switch( keyCode ){
			case KeyEvent.KEYCODE_BACK:
				// Back goes to the previous page while WebView history exists; only on the first
				// page does it reach the default handling, which closes the activity.
				if( webView.canGoBack() ){
					webView.goBack();
				}
				else{
					result = super.onKeyUp( keyCode, event );
				}
				break;

			case KeyEvent.KEYCODE_SEARCH:
				// The search key is swallowed: result stays true and the base class never sees the
				// event.
				break;
			default:
				result = super.onKeyUp( keyCode, event );
				break;
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() ){

			// No return here, so the home action falls through and behaves exactly like the
			// home-page item.
			case android.R.id.home:


			case R.id.menu_home_page:
				Intent intent = new Intent( this, DMBWeb.class );
				// CLEAR_TOP removes activities above an existing DMBWeb instead of stacking
				// another one.
				intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivity( intent );
				return true;


			// The refresh, address book and info entries are consumed without any action.
			case R.id.menu_refresh:
				return true;


			case R.id.menu_refer_addressbook:
				return true;


			case R.id.menu_help:
				Intent helpIntent = new Intent( this, DMBHelp.class );
				startActivity( helpIntent );
				return true;


			case R.id.menu_info2:
				return true;


			default:
				return super.onOptionsItemSelected( item );
		}
	}

}
