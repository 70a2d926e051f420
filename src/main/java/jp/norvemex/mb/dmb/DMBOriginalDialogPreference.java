/*
 * Builds a dialog preference from XML and keeps its summary text as read at construction.
 */
package jp.norvemex.mb.dmb;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class DMBOriginalDialogPreference extends DialogPreference
{
	private String	souceText;

	public DMBOriginalDialogPreference(
			Context context, AttributeSet attrs) {
		super(context, attrs);
		this.souceText = "";
		CharSequence charSeq = getSummary();
		// With no summary set, the kept text stays "".
		if( charSeq != null )
		{
			this.souceText =  charSeq.toString();
		}
	}
}
