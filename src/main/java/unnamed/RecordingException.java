/*
 * Checked error raised when the first microphone read yields no data.
 */
package unnamed;

public class RecordingException extends Exception {
    public RecordingException(String message) {
        super(message);
    }
}
