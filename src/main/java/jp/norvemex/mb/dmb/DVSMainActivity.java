package jp.norvemex.mb.dmb;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

public class DVSMainActivity extends DVSCommonActivity implements View.OnClickListener, View.OnKeyListener {

    DVSCustomToggleButton voiceToggle;
    private boolean fromNotification = false;
    MessageHandler2 messageHandler = null;

    private void refreshModeState() {
        updateUnreadCounter();
        Button sendButton = findViewById(R.id.dvs_main_btn_sendmessage);
        String mode = GetServiceMode(this);
        boolean ignoreKey = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("server_mode_ignore_key", false);
        TextView modeText = findViewById(R.id.dvs_main_text_mode_stateful);
        if (mode.equals("DIS")) {
            modeText.setText(R.string.dvs_main_disaster_mode);
            sendButton.setEnabled(true);
            sendButton.setFocusable(true);
        } else if (mode.equals("TRI")) {
            modeText.setText(R.string.dvs_main_trial_mode);
            sendButton.setEnabled(true);
            sendButton.setFocusable(true);
        } else if (mode.equals("STP")) {
            modeText.setText(R.string.dvs_main_stop_mode);
            if (!ignoreKey) {
                sendButton.setEnabled(false);
                sendButton.setFocusable(false);
            }
        }
    }

    private void updateUnreadCounter() {
        TextView counterText = findViewById(R.id.dvs_main_text_unread_counter);
        MessageDatabaseHelper db = new MessageDatabaseHelper(this);
        String[] columns = { "id" };
        String[] whereArgs = { "0" };
        SQLiteDatabase database = db.getDatabase();
        Cursor cursor = MessageDatabaseHelper.query(database, "reception_table", columns, "state = ?", whereArgs, "id desc");
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        if (database != null) {
            database.close();
        }
        if (count > 99) {
            count = 99;
        }
        counterText.setText(String.valueOf(count));
        if (count <= 0) {
            findViewById(R.id.dvs_main_text_unread_counter).setVisibility(View.INVISIBLE);
            findViewById(R.id.dvs_main_btn_unread_counter).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.dvs_main_text_unread_counter).setVisibility(View.VISIBLE);
            findViewById(R.id.dvs_main_btn_unread_counter).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
        case 0:
            refreshModeState();
            return;
        case 1:
            updateUnreadCounter();
            if (suspended) {
                suspended = false;
                if (lifecycleHelper == null) {
                    return;
                }
                lifecycleHelper.resume();
                return;
            }
        default:
            return;
        }
    }

    @Override
    public void onBackPressed() {
        if (fromNotification) {
            Intent intent = new Intent(this, DMBIntegrateActivity.class);
            intent.putExtra("IsIntentFromNotification", fromNotification);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (IsExecClick()) {
            switch (view.getId()) {
            case R.id.dvs_main_btn_sendmessage:
                startActivity(new Intent(this, DVSInputAddressActivity.class));
                return;
            case R.id.dvs_main_btn_receivelist:
                startActivityForResult(new Intent(this, DVSReceptionActivity.class), 0);
                return;
            case R.id.dvs_main_btn_sendmessage_history_list:
                startActivity(new Intent(this, DVSTransmissionActivity.class));
                return;
            case R.id.mainView_VoiceButton:
                if (lifecycleHelper != null) {
                    boolean speakerOn = lifecycleHelper.isSpeakerOn();
                    if (speakerOn != voiceToggle.isChecked()) {
                        voiceToggle.setChecked(speakerOn);
                        lifecycleHelper.setSpeakerOn(speakerOn ? false : true);
                        return;
                    }
                    return;
                }
                return;
            case R.id.mainView_HelpButton:
                startActivity(new Intent(this, DVSHelpActivity.class));
                return;
            default:
                return;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isSeniorLayoutNeeded()) {
            setContentView(R.layout.dvs_main_activity_senior);
        } else {
            setContentView(R.layout.dvs_main_activity);
        }

        Button sendButton = findViewById(R.id.dvs_main_btn_sendmessage);
        sendButton.setOnClickListener(this);
        sendButton.setOnTouchListener(this);
        sendButton.setOnKeyListener(this);
        Button recvButton = findViewById(R.id.dvs_main_btn_receivelist);
        recvButton.setOnClickListener(this);
        recvButton.setOnTouchListener(this);
        recvButton.setOnKeyListener(this);
        Button histButton = findViewById(R.id.dvs_main_btn_sendmessage_history_list);
        histButton.setOnClickListener(this);
        histButton.setOnTouchListener(this);
        histButton.setOnKeyListener(this);
        voiceToggle = findViewById(R.id.mainView_VoiceButton);
        voiceToggle.setOnClickListener(this);
        voiceToggle.setOnTouchListener(this);
        voiceToggle.setOnKeyListener(this);
        Button helpButton = findViewById(R.id.mainView_HelpButton);
        helpButton.setOnClickListener(this);
        helpButton.setOnTouchListener(this);
        helpButton.setOnKeyListener(this);
        refreshModeState();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromNotification = extras.getBoolean("IsIntentFromNotification", false);
        }

        // delete .3gp files left in the files directory
        File files[] = getFilesDir().listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile() && files[i].getName().endsWith(".3gp")) {
                    files[i].delete();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dvs_main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (messageHandler != null) {
            Message message = new Message();
            messageHandler.sendMessage(message);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
	    super.onKey(view, keyCode, event);

        return super.onKeyUp(keyCode,event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_dvs_info:
            startActivity(new Intent(this, DVSInfoActivity.class));
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        voiceToggle.setChecked(!lifecycleHelper.isSpeakerOn());
    }
}
