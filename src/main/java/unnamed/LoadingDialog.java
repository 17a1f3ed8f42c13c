package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The editors' progress dialog: style 1 shows a 0-100 bar, style 0 a spinner. updateProgress and
 * dismiss may be called from worker threads.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context, String title, String message, int style) {
        super(context);
        setTitle(title);
        setMessage(message);
        // style is a ProgressDialog style constant. setMax(100) lets updateProgress take a
        // percentage directly.
        setProgressStyle(style);
        setMax(100);
    }

    public void updateProgress(int percent) {
        setProgress(percent);
    }
}
