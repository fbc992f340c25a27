package local.tvmorph.tv;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Versioned PBKDF2 PIN envelope: 1$base64(salt)$base64(hash). There is only one format; malformed or
 * different versions verify false. The stored strings contain no reversible PIN material.
 */
final class PinSecret {
    static final int ITERATIONS = 120_000;

    /**
     * Exactly 4 to 8 digits. Null is rejected.
     */
    static boolean valid(String pin) { return pin != null && pin.matches("[0-9]{4,8}"); }

    private static byte[] derive(String pin, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } finally {
            // Wipes the spec's copy of the PIN characters once the key is derived.
            spec.clearPassword();
        }
    }

    static String create(String pin) throws Exception {
        if (!valid(pin)) throw new IllegalArgumentException("Use 4–8 digits");
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return "1$" + Base64.getEncoder().encodeToString(salt) + "$"
            + Base64.getEncoder().encodeToString(derive(pin, salt));
    }

    static boolean matches(String pin, String envelope) throws Exception {
        if (!valid(pin) || envelope == null) return false;
        // The limit -1 keeps trailing empty strings, so an envelope ending in "$" fails the three-part
        // check.
        String[] parts = envelope.split("\\$", -1);
        if (parts.length != 3 || !parts[0].equals("1")) return false;
        try {
            byte[] salt = Base64.getDecoder().decode(parts[1]);
            byte[] expected = Base64.getDecoder().decode(parts[2]);
            // Length checks reject any other salt or key size. isEqual compares without stopping
            // at the first differing byte.
            return salt.length == 16 && expected.length == 32
                && MessageDigest.isEqual(expected, derive(pin, salt));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
