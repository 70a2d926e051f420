/*
 * Shows an alert built from an AlertParams read from the launching intent, with one or two
 * buttons, an optional white background, an optional auto-dismiss timer and an optional alert
 * sound. onCreate copies the parameters into fields, onResume and onPause start and stop an
 * AlertPlayer from those fields, and onDestroy cancels the timer. The button pressed, or the back
 * key, decides whether the caller receives RESULT_OK or RESULT_CANCELED.
 */
package jp.norvemex.mb.dmb;

import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;

import jp.norvemex.mb.dmb.alert.AlertPlayer;

public class AlertActivity extends DVSCommonActivity
{
    /**
     * Copied from the parameters in onCreate; 0 makes the window background white.
     */
    private int backgroundMode = 1;

    /**
     * Non-null only while a timeout is pending; cancelled and cleared in onDestroy.
     */
    Timer dismissTimer = null;

    private int mode = 0;

    private boolean enabled = false;

    /**
     * Created on every resume while alerts are enabled and released on pause, so sound plays only
     * while the activity is in the foreground.
     */
    AlertPlayer playback = null;


    @Override
    public void onBackPressed()
    {
        Button buttonCancel = findViewById(R.id.alert_activity_button_cancel);

        // A hidden cancel button means the single close-button layout, so back counts as
        // acknowledging the alert rather than cancelling it.
        if( buttonCancel.getVisibility() != View.VISIBLE )
        {
            setResult( RESULT_OK );
        }
        else
        {
            setResult( RESULT_CANCELED );
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        super.onClick( v );

        // The base handler always runs, but the buttons act only when IsExecClick reports true.
        if( IsExecClick() == true )
        {
            switch( v.getId() )
            {
                case R.id.alert_activity_button_ok:
                    setResult( RESULT_OK );
                    finish();
                    break;

                case R.id.alert_activity_button_cancel:
                    setResult( RESULT_CANCELED );
                    finish();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        // Assumes the intent carries extras with a "build_parameter" entry; without it this line
        // fails before any layout is set.
        AlertParams paramData = (AlertParams) getIntent().getExtras().getSerializable( "build_parameter" );
        setContentView( R.layout.alert_activity );

        Button buttonOk     = findViewById( R.id.alert_activity_button_ok );
        Button buttonCancel = findViewById( R.id.alert_activity_button_cancel );

        buttonOk.setOnClickListener( this );
        buttonCancel.setOnClickListener( this );

        // Button type 0 shows only a single close button
        if( paramData.buttonType == 0 )
        {
            buttonCancel.setVisibility( View.GONE );
            buttonOk.setText( R.string.dvs_alert_activity_button_close );
        }

        TextView textViewMessage = findViewById( R.id.alert_activity_text );
        textViewMessage.setText( paramData.message );

        setTitle( paramData.title );

        backgroundMode = paramData.backgroundMode;

        if( backgroundMode == 0 )
        {
            PaintDrawable whiteDrawable = new PaintDrawable( Color.WHITE );
            getWindow().setBackgroundDrawable( whiteDrawable );
        }

        if( paramData.timeout > 0 )
        {
            // The Timer delay is in milliseconds: a timeout of 3000 runs AlertTimeoutTask about
            // three seconds after creation, and 0 or less means no timer.
            dismissTimer = new Timer();
            dismissTimer.schedule( new AlertTimeoutTask( this ), paramData.timeout );
        }

        enabled = paramData.alertEnabled;

        mode = paramData.alertMode;
    }

    @Override
    protected void onDestroy() {
        if( dismissTimer != null )
        {
            // Cancelling keeps a pending timeout task from firing against a destroyed activity.
            dismissTimer.cancel();
            dismissTimer = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch( item.getItemId() )
        {
            case android.R.id.home:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        if( playback != null )
        {
            playback.stop();
            playback = null;
        }

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(enabled)
        {
            // A new player is built on each resume, using the mode captured in onCreate.
            playback = new AlertPlayer( mode, this );

            playback.start();
        }
    }
}
