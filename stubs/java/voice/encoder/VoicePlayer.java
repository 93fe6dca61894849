// Stand-in for the sound-wave Wi-Fi configuration library's VoicePlayer (voice.encoder), which is
// not served by any registry. It turns an encoded string into its tone frequencies and plays them
// silently: each tone only takes its time on a background thread. Frequencies: freqs[0..15] the
// hex symbols, freqs[16] start, freqs[17] end, freqs[18] "same symbol again".
package voice.encoder;

import java.util.ArrayList;
import java.util.List;

public class VoicePlayer {
    private static final int TONE_MS = 50;
    private VoicePlayerListener listener;
    private int[] freqs = new int[19];
    private volatile Thread playThread;

    public void setListener(VoicePlayerListener listener) {
        this.listener = listener;
    }

    public void setFreqs(int[] freqs) {
        this.freqs = freqs;
    }

    private List<Integer> toTones(String encoded) {
        List<Integer> tones = new ArrayList<>();
        tones.add(freqs[16]);
        int last = -1;
        for (int i = 0; i < encoded.length(); i++) {
            int symbol = Character.digit(encoded.charAt(i), 16);
            tones.add(symbol == last ? freqs[18] : freqs[symbol]);
            last = symbol;
        }
        tones.add(freqs[17]);
        return tones;
    }

    /**
     * Returns at once; the listener hears onPlayStart, then onPlayEnd when the tones are done or
     * stop() is called.
     */
    public void play(String encoded) {
        final List<Integer> tones = toTones(encoded);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPlayStart(VoicePlayer.this);
                }
                for (int i = 0; i < tones.size() && playThread == Thread.currentThread(); i++) {
                    try {
                        Thread.sleep(TONE_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                Thread.interrupted();
                if (listener != null) {
                    listener.onPlayEnd(VoicePlayer.this);
                }
            }
        }, "VoicePlayer");
        t.setDaemon(true);
        playThread = t;
        t.start();
    }

    public void stop() {
        Thread t = playThread;
        playThread = null;
        if (t != null) {
            t.interrupt();
        }
    }
}
