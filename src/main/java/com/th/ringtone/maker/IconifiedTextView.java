/*
 * Builds a horizontal row for a FileEntry: its icon followed by a white single-line label. The
 * label shows named entries for the external storage root and for AdUtils.storageDir, and the last
 * path segment for any other path.
 */
package com.th.ringtone.maker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.AdUtils;
import unnamed.FileEntry;

public class IconifiedTextView extends LinearLayout {

    private TextView labelView = null;
    private ImageView iconView = null;

    public IconifiedTextView(Context context, FileEntry entry) {
        super(context);

        // From Entry setup which icon to use
        this.setOrientation(HORIZONTAL);
        iconView = new ImageView(context);
        iconView.setImageDrawable(entry.getIcon());
        // Padding values are in pixels.
        iconView.setPadding(8, 15, 6, 15);
        this.addView(iconView, new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        // From Entry grab the text label; storage roots get their display names
        labelView = new TextView(context);
        String label = entry.getPath();
        String externalDir = Environment.getExternalStorageDirectory().toString();
        String internalAppDir = AdUtils.storageDir;
        // For /a/b/song.mp3 the label is song.mp3; a path without a slash gives lastIndexOf -1, so
        // the whole path is shown.
        labelView
                .setText(label.equals(externalDir) ? context
                        .getString(R.string.sd_name) : label.equals(internalAppDir)
                        ? context.getString(R.string.internal_name)
                        : label.substring(label.lastIndexOf("/") + 1));
        labelView.setPadding(8, 8, 6, 8);
        // TextView.setTextSize(float) takes sp units.
        labelView.setTextSize(15);
        labelView.setSingleLine();
        labelView.setTextColor(Color.parseColor("#FFFFFF"));
        labelView.setGravity(Gravity.CENTER_VERTICAL);
        // The label takes the space left after the icon.
        this.addView(labelView, new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
    }

    // Use strings to populate
    public void setText(String words) {
        this.labelView.setText(words);
    }

    // Populate the icon to be used
    public void setIcon(Drawable icon) {
        this.iconView.setImageDrawable(icon);
    }

    //Change the font size
    public void setTextSize(int size) {
        // The size is in sp, as with TextView.setTextSize(float).
        this.labelView.setTextSize(size);
    }
}
