// Stand-in for the sound-wave Wi-Fi configuration library's DataEncoder (voice.encoder), which is
// not served by any registry. Turns text into a string of hex symbols, one tone each: the bytes
// from the installed StringEncoder, then one XOR checksum byte.
package voice.encoder;

import voice.StringEncoder;

public class DataEncoder {
    private static StringEncoder stringEncoder;

    public static void setStringEncoder(StringEncoder encoder) {
        stringEncoder = encoder;
    }

    public static String encodeString(String text) {
        byte[] data = stringEncoder != null ? stringEncoder.string2Bytes(text) : text.getBytes();
        StringBuilder sb = new StringBuilder();
        int check = 0;
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
            check ^= b & 0xff;
        }
        return sb.append(String.format("%02x", check)).toString();
    }
}
