/**
 * Listener type of MultiTapDecoder's listener field.
 */
public interface KeypadCallback {
}
