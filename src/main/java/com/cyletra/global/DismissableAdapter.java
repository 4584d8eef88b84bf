/*
 * List adapter base whose subclasses must take a Dialog through setDialog.
 */
package com.cyletra.global;

import android.app.Dialog;
import android.widget.BaseAdapter;

public abstract class DismissableAdapter extends BaseAdapter{
    public abstract void setDialog(Dialog adialog);
}
