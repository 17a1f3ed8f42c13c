package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.th.ringtone.maker.R;

/**
 * Mail to the app's support address, and the store page for rating.
 */
public class FeedbackMailer {

    /**
     * Opens a mail composer to the address with the subject; a toast tells when there is none.
     */
    public static void sendEmail(Activity activity, String email, String subject) {
        // ACTION_SENDTO with a mailto URI offers only apps that handle mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            activity.startActivity(Intent.createChooser(intent,
                    activity.getString(R.string.email_chooser_title)));
        } catch (ActivityNotFoundException e) {
            // If starting the chooser fails, only a toast is shown.
            Toast.makeText(activity, R.string.missing_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the app's store page to rate it, or the mail composer when no app shows the store.
     */
    public static void rate(Activity activity, String email, String subject) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName()));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            sendEmail(activity, email, subject);
        }
    }

    /**
     * Asks once whether the user wants to send feedback; the answer is kept, so it is not asked
     * again.
     */
    public static void send(final Activity activity, int mode, final String email, final String subject) {
        // Marked as sent before the dialog shows, so Cancel or dismissing the dialog still counts
        // as asked.
        AppSettings.setFeedbackSent(activity, true);
        new AlertDialog.Builder(activity)
                .setMessage(R.string.feedback_question)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendEmail(activity, email, subject);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
