package jp.norvemex.mb.dmb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

public class DVSInputAddressActivity
  extends DVSCommonActivity
  implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, AdapterView.OnItemClickListener
{
    private EditText inputField;
    private ListView suggestionList;
    private FrameLayout suggestionContainer;
    private Button nextButton;
    boolean suppressSearch = false;
    private String lastText = "";
    private boolean restoredFromFocusLoss = false;
    MessageHandler2 messageHandler = null;
    String address = "";
    DVSCustomToggleButton voiceGuideButton;
    int pendingDialogCode = 0;
    AddressLookup addressLookup = new DefaultAddressLookup(this, this);

    private void hideSuggestions() {
        suggestionContainer.removeView(suggestionList);
        suggestionContainer.invalidate();
        suppressSearch = true;
    }

    private void handleDialogResult(int code) {
        switch (code) {
            case -3:
            case -2:
                return;
            case 401:
            case 402:
            case 403:
                suppressSearch = false;
                inputField.setText("");
                return;
        }
        Intent intent = new Intent(this, DVSMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private boolean isValidAddress(String address) {
        try {
            if (address.length() != 11 || !isDigitsOnly(address)) {
                ConfirmDialog dialog = new ConfirmDialog(this);
                dialog.show(-1, R.string.dvs_dialog_error_get_address,
                        new DialogPositiveListener(dialog), new DialogNegativeListener(dialog));
                return false;
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return true;
    }

    private void submitAddress() {
        String raw;
        if (lastText.length() == 0) {
            raw = inputField.getText().toString();
        } else {
            String current = inputField.getText().toString();
            if (!lastText.equals(current) && !restoredFromFocusLoss) {
                raw = current;
                lastText = current;
            } else {
                raw = lastText;
            }
        }

        // Take the part inside the last "<...>", if any
        String body;
        try {
            String[] parts = raw.split("<");
            int count = parts.length;
            if (count == 1) {
                body = raw;
            } else {
                body = parts[count - 1].replace(">", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            body = "";
        }

        if (body.startsWith("184")) {
            body = body.replaceFirst("184", "");
        } else if (body.startsWith("186")) {
            body = body.replaceFirst("186", "");
        }

        String[] segments = body.split("-");
        String joined = "";
        for (int i = 0; i < segments.length; i++) {
            joined += segments[i];
        }

        if (isValidAddress(joined)) {
            address = joined;
            messageHandler = addressLookup.getHandler();
            addressLookup.lookup(joined);
        }
    }

    private static boolean isDigitsOnly(String str) {
        boolean result = false;
        int nonDigitCount = 0;

        int index = 0;
        while (index < str.length()) {
            char c = str.charAt(index);
            if (c < '0' || c > '9') {
                nonDigitCount++;
            }
            if (index <= 10) {
                index++;
            } else {
                return result;
            }
        }
        if (nonDigitCount == 0) {
            result = true;
        }
        return result;
    }

  @Override
  public void afterTextChanged(Editable editable)
  {
    if (this.inputField.getText().toString().length() == 0)
    {
      hideSuggestions();
      this.nextButton.setEnabled(false);
      this.nextButton.setFocusable(false);
    }
    else
    {
      this.nextButton.setEnabled(true);
      this.nextButton.setFocusable(true);
    }
    String[] suggestions = new AddressResolver(this).suggest(this.inputField.getText().toString());
    if ((suggestions != null) && (!this.suppressSearch))
    {
      ArrayAdapter adapter = new ArrayAdapter(this, 
        R.layout.dvs_incremental_search_adapter, 
        suggestions);
      this.suggestionList.setAdapter(adapter);
      this.suggestionContainer.removeView(this.suggestionList);
      this.suggestionContainer.addView(this.suggestionList);
      this.suggestionContainer.invalidate();
    }
    else {
      hideSuggestions();
    }
    this.suppressSearch = false;
  }

  @Override
  public void beforeTextChanged(CharSequence text, int start, int count, int after)
  {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
    case 0:
      if (resultCode == RESULT_OK) {
        this.suppressSearch = true;
        String str = data.getStringExtra(DVSAddressBookActivity.RESULT_KEY);
        this.inputField.setText(str);
        this.lastText = this.inputField.getText().toString();
        this.inputField.requestFocus();
        this.inputField.setSelection(this.lastText.length());
        return;
      }
    case 1:
      return;
      case 2:
      if (resultCode == RESULT_OK) {
        finish();
      }
      break;
    case 3:
      if (resultCode == RESULT_OK) {
        Intent intent = new Intent(this, DVSMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }
      break;
    case 4:
      if (resultCode == RESULT_OK)
      {
        submitAddress();
      } else handleDialogResult(this.pendingDialogCode);
      this.pendingDialogCode = 0;
      break;
    case 5:
      handleDialogResult(this.pendingDialogCode);
      this.pendingDialogCode = 0;
    }
  }

  @Override
  public void onClick(View view)
  {
    super.onClick(view);
    if (!IsExecClick()) return;
    switch (view.getId())
    {
    case R.id.inputAddressView_VoiceGuideButton:
      if (this.lifecycleHelper == null)
        return;
      boolean speakerOn = this.lifecycleHelper.isSpeakerOn();
      if (speakerOn != this.voiceGuideButton.isChecked()) {
        this.voiceGuideButton.setChecked(speakerOn);
        if (speakerOn) speakerOn = false;
        else {
          speakerOn = true;
        }

        this.lifecycleHelper.setSpeakerOn(speakerOn);
      }
      break;
    case R.id.inputAddressView_SelectAddressButton:
      Intent intent = new Intent(this, DVSAddressBookActivity.class);
      if (this.inputField.getText().toString().length() > 0) {
    	  intent.putExtra("MSN_IMPUT_EMPTY", false);
      }
      else {
    	  intent.putExtra("MSN_IMPUT_EMPTY", true);
      }
      startActivityForResult(intent, 0);
      break;
    case R.id.inputAddressView_NextButton:
      if (!this.addressLookup.isRunning()) {
        if (this.lifecycleHelper != null) {
          this.lifecycleHelper.pause();
        }
        submitAddress();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (isSeniorLayoutNeeded())
    {
      setContentView(R.layout.dvs_input_address_activity_senior);
    } else {
      setContentView(R.layout.dvs_input_address_activity);
    }
    this.inputField = findViewById(R.id.inputAddressView_InputMSNEditText);
    this.inputField.setWidth(this.inputField.getWidth());
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      String str = extras.getString("input_address");
      if (str != null) {
        this.suppressSearch = true;
        this.inputField.setText(str);
      }
    }
    this.inputField.addTextChangedListener(this);
    this.inputField.setOnFocusChangeListener(this);
    this.inputField.setOnKeyListener(this);
    this.inputField.setFilters(new InputFilter[] { new AddressInputFilter(this, (byte) 0) });
    this.suggestionContainer = findViewById(R.id.inputAddressView_FrameLayout);
    this.suggestionList = new ListView(this);
    this.suggestionList.setBackgroundColor(Color.WHITE);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    int screenWidth;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
    {
      WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      screenWidth = display.getWidth();
    } else {
      Point point = new Point();
      WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      display.getSize(point);
      screenWidth = point.x;
    }
    if ((screenWidth >= 540) && (screenWidth < 720)) {
      layoutParams.setMargins(43, 5, 43, 0);
    } else if (screenWidth >= 720)
      layoutParams.setMargins(23, 5, 23, 0);
    else {
      layoutParams.setMargins(18, 5, 18, 0);
    }
    layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    this.suggestionList.setLayoutParams(layoutParams);
    this.suggestionList.setScrollingCacheEnabled(false);
    this.suggestionList.setOnItemClickListener(this);
    this.suggestionList.setDivider(getResources().getDrawable(R.drawable.adr_l15_bar));
    this.suggestionList.setDividerHeight(1);
    Button selectButton = findViewById(R.id.inputAddressView_SelectAddressButton);
    this.nextButton = findViewById(R.id.inputAddressView_NextButton);
    if (this.inputField.getText().toString().length() == 0) {
      this.nextButton.setEnabled(false);
      this.nextButton.setFocusable(false);
    }
    else {
      this.nextButton.setEnabled(true);
      this.nextButton.setFocusable(true);
    }
    this.voiceGuideButton = findViewById(R.id.inputAddressView_VoiceGuideButton);
    selectButton.setOnClickListener(this);
    selectButton.setOnTouchListener(this);
    selectButton.setOnKeyListener(this);
    this.nextButton.setOnClickListener(this);
    this.nextButton.setOnTouchListener(this);
    this.nextButton.setOnKeyListener(this);
    this.voiceGuideButton.setOnClickListener(this);
    this.voiceGuideButton.setOnTouchListener(this);
    this.voiceGuideButton.setOnKeyListener(this);
  }

  @Override
  protected void onDestroy()
  {
    if (this.messageHandler != null) {
      Message message = new Message();
      this.messageHandler.sendMessage(message);
    }
    super.onDestroy();
  }

  @Override
  public void onFocusChange(View view, boolean hasFocus)
  {
    if (hasFocus)
    {
      if (this.lastText.length() > 0) {
        this.suppressSearch = true;
        this.inputField.setText(this.lastText);
        this.inputField.requestFocus();
        this.inputField.setSelection(this.lastText.length());
        this.restoredFromFocusLoss = false;
      }
    }
    else {
      if (this.inputField.getText().toString().length() > 0) {
        this.lastText = this.inputField.getText().toString();
        try {
          String str = this.inputField.getText().toString();
          if (str.split("<").length > 1) {
            this.suppressSearch = true;
            this.inputField.setText(this.inputField.getText().toString()
              .substring(0, this.inputField.getText().toString().lastIndexOf("<")));
            
            this.restoredFromFocusLoss = true;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    hideSuggestions();
    String str = (String)parent.getItemAtPosition(position);
    this.inputField.setText(str);
    this.lastText = this.inputField.getText().toString();
    this.inputField.requestFocus();
    this.inputField.setSelection(this.lastText.length());
  }

  @Override
  public boolean onKey(View view, int keyCode, KeyEvent event)
  {
	    super.onKey(view, keyCode, event);
	  
    if (view.equals(this.inputField)) {
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
          hideSuggestions();
          String normalized = this.inputField.getText().toString();
          if ((normalized.length() == 11) && (isDigitsOnly(normalized))) {
            normalized = new AddressResolver(this).getInputAddress(normalized);
            this.inputField.setText(normalized);
            this.lastText = this.inputField.getText().toString();
            this.inputField.requestFocus();
            this.inputField.setSelection(this.lastText.length());
          }
        } 
      }
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    switch (keyCode) {
	case KeyEvent.KEYCODE_BACK:
		if (this.inputField.getText().toString().length() > 0) {
	        ConfirmDialog dialog = new ConfirmDialog(this);
	        dialog.show(-1, R.string.dvs_dialog_confirm_editing_data,
	        		new SaveAndExitListener(dialog, this), new DialogNegativeListener(dialog));
	    } else {
        	 return super.onKeyUp(keyCode,event);
	    }
    	break;
	default:
		return super.onKeyUp(keyCode, event);
    }
	return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    default:
      return super.onOptionsItemSelected(item);
    case android.R.id.home:
      if (this.inputField.getText().toString().length() > 0) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.show(-1, R.string.dvs_dialog_confirm_editing_data,
        		new SaveAndFinishListener(dialog, this), new DialogNegativeListener(dialog));
      } else {
        super.onOptionsItemSelected(item);
      }
    }
    return true;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    this.voiceGuideButton.setChecked(!this.lifecycleHelper.isSpeakerOn());
  }

  @Override
  public void onTextChanged(CharSequence text, int start, int before, int count)
  {
  }
}
