/*
 * Common screen base that records whether the device locale is Japanese, locks portrait, enables
 * the up button and routes the home item to DMBIntegrateActivity. It also tracks touches, clicks
 * and DPAD-center keys. onTouch remembers the first view pressed, onClick sets execClick only when
 * the clicked view is that view or none was recorded, and onKey resets the tracking. The result is
 * read through IsExecClick, and tracking only works on views that have this activity set as their
 * listener.
 */
package jp.norvemex.mb.dmb;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

public class DMBCommonActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, View.OnKeyListener
{
    /**
     * Static, so it is shared by all instances; each onCreate overwrites it, and it reflects the
     * check made by the last screen created.
     */
    private static boolean japaneseLocale = true;
    private boolean touchActive = false;
    /**
     * Whether the last click came from the view first touched; read through IsExecClick.
     */
    private boolean execClick = false;
    /**
     * First view pressed in the current touch; it is kept after release so onClick can compare
     * against it.
     */
    private View touchedView = null;
    /**
     * Receives the options menu in onCreateOptionsMenu.
     */
    final OptionsMenuDelegate menuHelper = new OptionsMenuDelegate(this);
    /**
     * True when the launching intent carried IsIntentFromNotification; set in onCreate.
     */
    private boolean fromNotification = false;

    protected static boolean isJapanese()
    {
        return DMBCommonActivity.japaneseLocale;
    }

    public boolean IsExecClick()
    {
        return execClick;
    }

    @Override
    public MenuInflater getMenuInflater() {
      return super.getMenuInflater();
    }

    /**
     * A subclass returns false to skip the up button. With true, getSupportActionBar() must return
     * an action bar.
     */
    protected boolean isStandardActionBar()
    {
        return true;
    }

    @Override
    public void onClick(View view)
    {
        // Example: press on A, release, then a click on B sets execClick false; with no recorded
        // touch, any click sets it true.
        if((touchedView != null) && !touchedView.equals(view))
        {
            execClick = false;
        }
        else
        {
            execClick = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        setTitle(getTitle());
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Locale.JAPAN is ja_JP, so Japanese with another region, or with no region, counts as not
        // Japanese.
        if(Locale.JAPAN.equals(PhoneLocaleUtils.getDeviceLocale()))
        {
            DMBCommonActivity.japaneseLocale = true;
        }
        else
        {
            DMBCommonActivity.japaneseLocale = false;
        }

        if(isStandardActionBar())
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Bundle extras = getIntent().getExtras();
        // A missing extra defaults to false.
        if(extras != null)
            fromNotification = extras.getBoolean("IsIntentFromNotification", false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.menuHelper.storeMenu(menu);
        // OR-ing with true means the menu is shown whatever the superclass returns.
        return super.onCreateOptionsMenu(menu) | true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyevent)
    {
        // A DPAD-center press resets touch tracking, so the next click is accepted. Every
        // key is reported as consumed.
        if(keyevent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        {
            execClick = true;
            touchedView = null;
            touchActive = false;
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyevent)
    {
        // KEYCODE_HOME returns false and KEYCODE_SEARCH returns true without reaching the
        // superclass; all other codes go to it.
        switch(keyCode)
        {
        default:
            return super.onKeyUp(keyCode, keyevent);

        case KeyEvent.KEYCODE_HOME:
          Log.d("test", "test");
            return false;

        case KeyEvent.KEYCODE_SEARCH:
            break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        // The intent clears the activities above an existing DMBIntegrateActivity; a screen
        // launched from a notification also finishes itself explicitly.
        if(menuitem.getItemId() == android.R.id.home)
        {
            Intent intent = new Intent(this, DMBIntegrateActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            if(fromNotification)
                finish();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(menuitem);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle bundle)
    {
        super.onPostCreate(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionevent)
    {
        // A down records the first view touched; later downs during an active touch don't
        // replace it. Up and cancel end the touch but keep touchedView for onClick. Returning
        // false lets the view still handle the event.
        if(motionevent.getAction() == MotionEvent.ACTION_DOWN)
        {
            if(!touchActive)
            {
                touchedView = view;
            }
            touchActive = true;
        }
        else
        if(motionevent.getAction() == MotionEvent.ACTION_UP || motionevent.getAction() == MotionEvent.ACTION_CANCEL)
        {
            touchActive = false;
        }
        return false;
    }
}
