/*
 * Shows a sleep-timer dialog that reads a whole number from its input field and passes it as the
 * "Time" extra to SleepModeService. Set always stops a running SleepModeService first. A positive
 * value then starts the service again through MediaUtils.startServiceCompat with a confirmation
 * toast, while zero, a negative value or unparsable input leaves it stopped and shows the cancel
 * toast. Cancel also stops the service. The dialog is shown before its views are looked up,
 * because show() is what inflates the custom layout.
 */
package app.hls.proxy;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.velmevel.android.R;
import com.velmevel.android.service.SleepModeService;

/**
 * Only the most recently shown dialog is held. Both click handlers dismiss the dialog they belong to.
 */
public class SleepModeDialog {
    private static AlertDialog dialog;

    public static void showDialog(final Context ctx, boolean isDark) {
        dialog = new AlertDialog.Builder(ctx)
        .setTitle(ctx.getString(R.string.sleepmode_message_Title))
        .setView(R.layout.dialog_sleepmode)
        .create();
        // Every call reassigns the static field, so the listeners capture this final copy.
        final AlertDialog shownDialog = dialog;
        dialog.show();
        Button setButton = dialog.findViewById(R.id.setButton);
        Button cancelButton = dialog.findViewById(R.id.cancelButton);
        final EditText timeInput = dialog.findViewById(R.id.closingTime);
        // If the layout lacks any of the three views, the dialog still shows, but no listeners are
        // attached and neither button does anything.
        if(setButton != null && cancelButton != null && timeInput != null){
            if(isDark){
                setButton.setBackground(ContextCompat.getDrawable(ctx, R.drawable.buttonshape_dark));
                cancelButton.setBackground(ContextCompat.getDrawable(ctx, R.drawable.buttonshape_dark));
                timeInput.setBackground(ContextCompat.getDrawable(ctx, R.drawable.buttonshape_dark));
            }
            setButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    ctx.stopService(new Intent(ctx, SleepModeService.class));
                    int sleepTime;
                    try {
                        // Empty or non-numeric input, or a number out of int range, throws here
                        // and counts as 0, so the service stays stopped.
                        sleepTime = Integer.parseInt(timeInput.getText().toString());
                    } catch (Exception e){
                        e.printStackTrace();
                        sleepTime = 0;
                    }
                    if(sleepTime > 0) {
                        Intent i = new Intent(ctx, SleepModeService.class);
                        i.putExtra("Time", sleepTime);
                        MediaUtils.startServiceCompat(ctx, i);
                        Toast.makeText(ctx, ctx.getString(R.string.sleepmode_message_Ok, String.valueOf(sleepTime)), Toast.LENGTH_SHORT).show();
                        shownDialog.dismiss();
                    } else {
                        Toast.makeText(ctx, ctx.getString(R.string.sleepmode_message_Cancel), Toast.LENGTH_SHORT).show();
                        shownDialog.dismiss();
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    ctx.stopService(new Intent(ctx, SleepModeService.class));
                    Toast.makeText(ctx, ctx.getString(R.string.sleepmode_message_Cancel), Toast.LENGTH_SHORT).show();
                    shownDialog.dismiss();
                }
            });
        }
    }
}
