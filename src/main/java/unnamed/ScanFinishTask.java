package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.th.ringtone.maker.activitys.RingtonesActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Brings the app's list up to date in the background (drops the items whose file is gone), then
 * tells an open ringtone list to refresh. Run at start and after a scan.
 */
public class ScanFinishTask extends AsyncTask<Void, Void, Void> {

    private final Context context;

    public ScanFinishTask(Context context) {
        // The application context keeps the background task from holding an activity after it
        // closes.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        RingtoneRepository repository = RingtoneRepository.getInstance(context);
        // Walks a copy so that removing items during the walk cannot disturb the iteration.
        for (RingtoneItem item : new ArrayList<>(repository.getRingtones())) {
            if (!new File(item.getPath()).exists()) {
                repository.removeItem(item);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread, only after every missing file was removed.
        RingtonesActivity.sendHandlerMessage(0);
    }
}
