// Stand-in for the sound-wave Wi-Fi configuration library's player listener (voice.encoder), which
// is not served by any registry.
package voice.encoder;

public interface VoicePlayerListener {
    void onPlayStart(VoicePlayer player);

    void onPlayEnd(VoicePlayer player);
}
