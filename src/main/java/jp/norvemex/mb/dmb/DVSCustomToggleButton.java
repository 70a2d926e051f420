/*
 * A Button that keeps its own checked flag, adds the platform checked state to its drawable state
 * while checked, and shows one of two labels read from XML attributes according to that flag.
 */
package jp.norvemex.mb.dmb;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

public class DVSCustomToggleButton extends Button {
    
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean checked = false;
    private String checkedText;
    private String uncheckedText;

    public DVSCustomToggleButton(Context context) {
        super(context);
    }

    public DVSCustomToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    /**
     * Reads the initial checked state and the two labels.
     */
    public DVSCustomToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The initial flag and both labels come from the custom styleable; a missing label is
        // null.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.DVSCustomToggleButton);    
        boolean checked = attributes.getBoolean(R.styleable.DVSCustomToggleButton_dvs_checked, false);
        checkedText = attributes.getString(R.styleable.DVSCustomToggleButton_dvs_checkedText);
        uncheckedText = attributes.getString(R.styleable.DVSCustomToggleButton_dvs_uncheckedText);
        setChecked(checked);
    }

    public final void setChecked(boolean checked) {
        // The drawable state is refreshed only on a real change, but the label is set on every
        // call, so the constructor's setChecked(false) still applies the unchecked label.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
        
        if (checked)
            setText(checkedText);
        else 
            setText(uncheckedText);
    }

    public final boolean isChecked() {
        return checked;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so the checked state can be merged into the array without
        // overflowing it.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        } 
        return drawableState;
    }
}
