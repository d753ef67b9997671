package ve.jmtsolutiontechnologyca.veqr.utilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * The second PIN check, for a stored value that does not decrypt: a PIN kept as a hash, the
 * lowercase hex SHA-256 of its digits. PinActivity runs it in the background and, on a match,
 * stores the PIN again in the encrypted form.
 */
public class PinChecker {

    private PinChecker() {
    }

    /**
     * True when pin hashes to stored (hex, either case).
     */
    public static boolean matches(String pin, String stored) {
        if (pin == null || stored == null || stored.isEmpty()) {
            return false;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.US_ASCII),
                    stored.toLowerCase(Locale.US).getBytes(StandardCharsets.US_ASCII));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
