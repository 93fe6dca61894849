// Stand-in for the sound-wave Wi-Fi configuration library's StringEncoder (voice.*), which is not
// served by any registry. Converts between text and the bytes that are sent as tones.
package voice;

public interface StringEncoder {
    String bytes2String(byte[] data, int offset, int length);

    byte[] string2Bytes(String string);
}
