/*
 * Preference that, on click, opens an AlertDialog with the preference's dialog title, an optional
 * message and a new horizontal LinearLayout as its view. OK goes to SendHistoryClickListener kind
 * 1, Cancel only closes, and key events go to KeyConsumeListener kind 1. getContainer creates the
 * layout lazily, and onClick clears it first so each dialog gets a new one.
 */
package jp.norvemex.mb.dmb;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class DMBImportPreference extends DMBOriginalDialogPreference
{
    LinearLayout container;
    Context dialogContext;

    public DMBImportPreference(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        container = null;
        dialogContext = context;
    }

    @Override
    public final void onAttached()
    {
        super.onAttached();
        // Once attached, the preference shows an empty summary and reserves no icon space.
        setSummary("");
        setIconSpaceReserved(false);
    }

    @Override
    protected final void onClick()
    {
        container = null;
        getContainer().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        getContainer().setWeightSum(1.0F);
        getContainer().setPadding(5, 0, 0, 5);
        getContainer().setOrientation(LinearLayout.HORIZONTAL);
        Context context = getContext();
        // The casts require the title and message to be set as String; any other CharSequence type
        // throws ClassCastException.
        String title = (String)getDialogTitle();
        String message = (String)getDialogMessage();
        LinearLayout linearlayout = getContainer();
        SendHistoryClickListener sendhistoryclicklistener = new SendHistoryClickListener(1, this);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        if(message != null)
            builder.setMessage(message);
        builder.setView(linearlayout);
        builder.setPositiveButton("OK", sendhistoryclicklistener);
        builder.setNegativeButton("Cancel", null);
        builder.setOnKeyListener(new KeyConsumeListener(1, this));
        builder.create();
        builder.show();
    }

    public final LinearLayout getContainer()
    {
        if(container == null)
        {
            container = new LinearLayout(getContext());
        }
        return container;
    }
}
