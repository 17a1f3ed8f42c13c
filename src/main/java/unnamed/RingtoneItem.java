/*
 * Holds one sound file's path, text tags, type flags and origin as plain fields, with an id that
 * RingtoneRepository fills in when it stores the item. The text tags never hold null, the type
 * flags can change after creation, and getSourceUri derives the MediaStore collection from the
 * path.
 */
package unnamed;

import android.provider.MediaStore;

/**
 * One sound file of the app's own list: one the editors saved (created = 1) or one a scan found
 * (created = 0). The type flags are 0 or 1.
 */
public class RingtoneItem {

    private long id;
    private String path;
    private String title;
    private String artist;
    private String album;
    private int isRingtone;
    private int isAlarm;
    private int isNotification;
    private int isMusic;
    private int created;

    public RingtoneItem(String path, String title, String artist, String album, int created) {
        // Items made here keep id 0 until the repository's insert sets the row id, and start
        // marked as music only.
        this(0, path, title, artist, album, 0, 0, 0, 1, created);
    }

    public RingtoneItem(long id, String path, String title, String artist, String album,
                        int isRingtone, int isAlarm, int isNotification, int isMusic, int created) {
        this.id = id;
        this.path = path;
        // Null tags become empty strings, so these getters never return null.
        this.title = title == null ? "" : title;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.isRingtone = isRingtone;
        this.isAlarm = isAlarm;
        this.isNotification = isNotification;
        this.isMusic = isMusic;
        this.created = created;
    }

    public long getId() {
        return id;
    }

    /**
     * Package-private so that RingtoneRepository.insert can store the database row id here.
     */
    void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public int getIsRingtone() {
        return isRingtone;
    }

    public void setIsRingtone(int isRingtone) {
        this.isRingtone = isRingtone;
    }

    public int getIsAlarm() {
        return isAlarm;
    }

    public void setIsAlarm(int isAlarm) {
        this.isAlarm = isAlarm;
    }

    public int getIsNotification() {
        return isNotification;
    }

    public void setIsNotification(int isNotification) {
        this.isNotification = isNotification;
    }

    public int getIsMusic() {
        return isMusic;
    }

    public void setIsMusic(int isMusic) {
        this.isMusic = isMusic;
    }

    public int getCreated() {
        return created;
    }

    /**
     * The MediaStore collection of the file's volume, the value of the lists' URI column.
     */
    public String getSourceUri() {
        return MediaStore.Audio.Media.getContentUriForPath(path).toString();
    }
}
