package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.View;

import com.th.ringtone.maker.R;

/**
 * Shown after a ringtone is saved: make it the default ringtone, give it to a contact, or close.
 * The pressed button's view id goes back in the response's arg1.
 */
public class AfterSaveActionDialog extends Dialog {

    public AfterSaveActionDialog(Context context, final Message response) {
        super(context);
        setContentView(R.layout.after_save_action);
        setTitle(R.string.after_save_title);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The receiver tells the three buttons apart by this view id.
                response.arg1 = view.getId();
                // The dialog closes on the first press, so it sends a single answer. Closing it
                // with Back sends nothing.
                response.sendToTarget();
                dismiss();
            }
        };
        findViewById(R.id.button_make_default).setOnClickListener(listener);
        findViewById(R.id.button_choose_contact).setOnClickListener(listener);
        findViewById(R.id.button_do_nothing).setOnClickListener(listener);
    }
}
