package jp.norvemex.mb.dmb;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class DVSOriginalDialogPreference extends DialogPreference
{
	private String	souceText;
	
	public DVSOriginalDialogPreference(
			Context context, AttributeSet attrs) {
		super(context, attrs);
		this.souceText = "";
		CharSequence charSeq = getSummary();
		if( charSeq != null )
		{
			this.souceText =  (String)charSeq;
		}
	}
}
