/*
 * Shows a save form prefilled with the given name and a type spinner built from the ringtone_types
 * array, whose positions are the type codes. Save fills and sends the caller's Message and then
 * closes; Cancel only closes and sends nothing.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.th.ringtone.maker.R;

/**
 * Asks for the name and type of the file to save. Save sends the response with obj = the typed
 * name and arg1 = the type: 0 music, 1 alarm, 2 notification, 3 ringtone.
 */
public class FileSaveDialog extends Dialog {

    public FileSaveDialog(Context context, Resources resources, String originalName, final Message response) {
        super(context);
        setContentView(R.layout.file_save);
        setTitle(resources.getString(R.string.file_save_title));
        final EditText filename = (EditText) findViewById(R.id.filename);
        filename.setText(originalName);
        final Spinner type = (Spinner) findViewById(R.id.ringtone_type);
        // Spinner positions must match the type codes 0 to 3, so the array has to list its four
        // types in that order.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
                resources.getStringArray(R.array.ringtone_types));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        type.setAdapter(adapter);
        // Position 3 makes ringtone the preselected type.
        type.setSelection(3);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getText gives the field's Editable rather than a String, so the receiver must
                // read obj as a CharSequence.
                response.obj = filename.getText();
                response.arg1 = type.getSelectedItemPosition();
                response.sendToTarget();
                // The dialog closes right after sending, so one Save sends one response.
                dismiss();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
