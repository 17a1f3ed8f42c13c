package unnamed;

import android.graphics.drawable.Drawable;

/**
 * One row of the folder browser: a path and its icon (folder or file).
 */
public class FileEntry {

    private final String path;
    private final Drawable icon;

    /**
     * Keeps the path and icon exactly as given; neither is checked for null here.
     */
    public FileEntry(String path, Drawable icon) {
        this.path = path;
        this.icon = icon;
    }

    public String getPath() {
        return path;
    }

    public Drawable getIcon() {
        return icon;
    }
}
