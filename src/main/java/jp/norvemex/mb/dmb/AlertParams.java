package jp.norvemex.mb.dmb;

import java.io.Serializable;

/**
 * Parameters of AlertActivity, passed as the "build_parameter" extra.
 */
public class AlertParams implements Serializable {
    private static final long serialVersionUID = 1L;

    String title = "";

    String message = "";

    /** 0: a single close button; otherwise OK and Cancel. */
    int buttonType = 0;

    /** 0 (error and report alerts): plain white window background; otherwise the theme's. */
    int backgroundMode = 1;

    int execListType = 0;

    /** Milliseconds after which the alert closes itself; 0 or less: never. */
    long timeout = 0;

    /** Whether an alert sound plays while the alert is in front, and which one (alertMode). */
    boolean alertEnabled = false;

    int alertMode = 0;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** 1 for confirmations, 0 for errors and reports. */
    public void setStyle(int style) {
        this.backgroundMode = style;
    }

    /** 1: OK and Cancel. */
    public void setButtonLayout(int layout) {
        this.buttonType = layout;
    }

    /** One button is the single close button (type 0), two are OK and Cancel. */
    public void setButtonCount(int count) {
        this.buttonType = count - 1;
    }

    public void setExecListType(int type) {
        this.execListType = type;
    }
}
