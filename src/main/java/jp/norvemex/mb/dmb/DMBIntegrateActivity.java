package jp.norvemex.mb.dmb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher: the screen every other screen's home returns to and the only one that asks for
 * permissions. Until the IMSI agreement is stored it sends the user to ImsiAgreementActivity.
 */
public class DMBIntegrateActivity extends BaseActivity implements View.OnClickListener {

	/** The voice list that sent the user here for the agreement, with its extras; reopened after it. */
	static Intent pendingReturn = null;

	private static final int AGREEMENT_REQUEST = 1;

	public static boolean isAgreementUsedIMSI(Context context) {
		return ImsiAgreementActivity.isImsiAgreed(context);
	}

	public static void setAgreementUsedIMSI(Context context, boolean agreed) {
		context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
				.putBoolean("IMSI_USED_AGREEMENT", agreed).commit();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.dmb_integrate_activity);
		setTitle(R.string.app_name);
		findViewById(R.id.integrate_btn_board).setOnClickListener(this);
		findViewById(R.id.integrate_btn_info).setOnClickListener(this);
		findViewById(R.id.integrate_btn_voice).setOnClickListener(this);
		if (getIntent().hasExtra("intent_from_reception_activity") || getIntent().hasExtra("intent_from_transmission_activity")) {
			pendingReturn = new Intent(this, getIntent().hasExtra("intent_from_reception_activity")
					? DVSReceptionActivity.class : DVSTransmissionActivity.class).putExtras(getIntent());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The agreement is asked once the permissions are granted.
		if (!isFinishing() && !isShortagePermission(this) && !isAgreementUsedIMSI(this)) {
			startActivityForResult(new Intent(this, ImsiAgreementActivity.class), AGREEMENT_REQUEST);
		} else if (pendingReturn != null && isAgreementUsedIMSI(this)) {
			startActivity(pendingReturn);
			pendingReturn = null;
		}
	}

	/** The agreement closed: without the agreement (Quit or back) the app ends here too. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == AGREEMENT_REQUEST && !isAgreementUsedIMSI(this)) {
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.integrate_btn_board) {
			startActivity(new Intent(this, DMBWeb.class));
		} else if (view.getId() == R.id.integrate_btn_info) {
			startActivity(new Intent(this, DMBInfoActivity.class));
		} else if (view.getId() == R.id.integrate_btn_voice) {
			startActivity(new Intent(this, DVSMainActivity.class));
		}
	}
}
