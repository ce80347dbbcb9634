// Stand-in for the vendor's oracle.json.util.ByteArray: only the members this project calls.
package oracle.json.util;

import java.util.Base64;
import java.util.HexFormat;

/**
 * Conversions of byte arrays to and from hex and Base64 text.
 */
public final class ByteArray {

    private static final HexFormat UPPER = HexFormat.of().withUpperCase();
    private static final HexFormat LOWER = HexFormat.of();

    private ByteArray() {
    }

    /** Upper-case hex, two digits per byte. */
    public static String rawToHex(byte[] raw) {
        return UPPER.formatHex(raw);
    }

    /** Lower-case hex, two digits per byte. */
    public static String rawToLowerHex(byte[] raw) {
        return LOWER.formatHex(raw);
    }

    /**
     * Hex text (either case) to bytes.
     * @throws IllegalArgumentException for an odd length or a character that is not a hex digit
     */
    public static byte[] hexToRaw(String hex) {
        return LOWER.parseHex(hex);
    }

    /** Standard Base64 (RFC 4648, with padding). */
    public static String encode64(byte[] raw) {
        return Base64.getEncoder().encodeToString(raw);
    }

    /**
     * Standard Base64 to bytes.
     * @throws IllegalArgumentException for text that is not Base64
     */
    public static byte[] decode64(String text) {
        return Base64.getDecoder().decode(text);
    }
}
