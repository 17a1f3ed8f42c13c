package unnamed;

/**
 * The decoder type of a file ("mp3", "wav", "m4a", "flac", "opus") from its MIME type, else its
 * extension in lower case; never null.
 */
public class AudioTypeResolver {

    public static String resolve(String mime, String path) {
        // A path without a dot gives an empty extension. The path must not be null.
        String extension = path.contains(".") ? path.substring(path.lastIndexOf('.') + 1).toLowerCase() : "";
        mime = mime == null ? "" : mime.toLowerCase();
        // Opus is checked first, so either an opus MIME type or an .opus extension wins over
        // everything else.
        if (mime.contains("opus") || extension.equals("opus")) {
            return "opus";
        }
        if (mime.equals("audio/mpeg") || mime.equals("audio/mp3")) {
            return "mp3";
        }
        if (mime.contains("wav")) {
            return "wav";
        }
        if (mime.equals("audio/mp4") || mime.equals("audio/m4a") || mime.equals("audio/x-m4a")) {
            return "m4a";
        }
        if (mime.contains("flac")) {
            return "flac";
        }
        // An unknown MIME type falls back to the extension, e.g. "audio/ogg" with "a.OGG" gives
        // "ogg".
        return extension;
    }
}
