/*
 * Lets the user browse storage folders and pick one as the save folder. The shared state is
 * current: when it is null, the list shows the storage roots, and otherwise it shows the sorted
 * contents of that folder. show refills entries, sets the title and notifies the adapter, so every
 * navigation goes through it. Choose writes the open folder's path to AppSettings and closes.
 */
package com.th.ringtone.maker.folder;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.th.ringtone.maker.IconifiedTextView;
import com.th.ringtone.maker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.AdUtils;
import unnamed.AppSettings;
import unnamed.FileEntry;

/**
 * Chooses the folder the editors save into. It starts at the storage roots; a tapped folder is
 * opened, Up goes back to its parent (or to the roots), Choose stores the open folder and closes.
 */
public class FolderActivity extends Activity {

    private final ArrayList<FileEntry> entries = new ArrayList<>();
    private final ArrayList<String> roots = new ArrayList<>();
    /**
     * Up and Choose both check this field, so neither does anything while the roots are shown.
     */
    private File current = null; // null = the storage roots
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_activity);
        roots.add(Environment.getExternalStorageDirectory().toString());
        // The second root is listed only when that directory string is non-empty.
        if (!AdUtils.storageDir.isEmpty()) {
            roots.add(AdUtils.storageDir);
        }
        adapter = new BaseAdapter() {
            public int getCount() { return entries.size(); }
            public Object getItem(int position) { return entries.get(position); }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row view is built on every call, and convertView is ignored.
                return new IconifiedTextView(FolderActivity.this, entries.get(position));
            }
        };
        ListView list = (ListView) findViewById(R.id.folder_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = new File(entries.get(position).getPath());
                // Tapping a plain file does nothing; only folders can be opened.
                if (file.isDirectory()) {
                    show(file);
                }
            }
        });
        findViewById(R.id.folder_up_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (current != null) {
                    // From a root, Up returns to the roots list rather than climbing above it.
                    show(roots.contains(current.getPath()) ? null : current.getParentFile());
                }
            }
        });
        findViewById(R.id.folder_choose_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (current != null) {
                    AppSettings.setFolderPath(FolderActivity.this, current.getPath());
                    finish();
                }
            }
        });
        show(null);
    }

    private void show(File folder) {
        current = folder;
        entries.clear();
        if (folder == null) {
            for (String root : roots) {
                entries.add(new FileEntry(root, getResources().getDrawable(R.drawable.folder_icon)));
            }
            setTitle(R.string.folder_title);
        } else {
            File[] files = folder.listFiles();
            // listFiles gives null for an unreadable folder, which then shows as empty.
            if (files != null) {
                // Files sort by path name, with folders and files mixed.
                Arrays.sort(files);
                for (File file : files) {
                    entries.add(new FileEntry(file.getPath(), getResources().getDrawable(
                            file.isDirectory() ? R.drawable.folder_icon : R.drawable.file_icon)));
                }
            }
            setTitle(folder.getPath());
        }
        adapter.notifyDataSetChanged();
    }
}
