/*
 * Listener for the rename dialog's cancel button; it does nothing, so the dialog just closes.
 */
package com.velmevel.android.activity;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener
{
    CancelClickListener(OptionsClickListener options)
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        //DO NOTHING--//
    }
}
