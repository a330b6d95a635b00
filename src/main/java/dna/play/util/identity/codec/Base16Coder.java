package dna.play.util.identity.codec;

/**
 * Hex (base 16) text of bytes, two lowercase characters a byte.
 */
public class Base16Coder {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String encodeBytes(byte[] bytes) {
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            result[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0f];
            result[2 * i + 1] = DIGITS[bytes[i] & 0x0f];
        }
        return new String(result);
    }
}
