/* Stand-in for the phone's loudspeaker: a Java Sound mixer whose output lines take the MIDI
   synthesizers' audio and discard it at the pace it would be played, for machines with no sound device.
   Registered as a MixerProvider service; Java's own devices are listed before it, so a real one plays. */
package speaker;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SpeakerMixerProvider extends MixerProvider {
    /**
     * One shared mixer, so every lookup returns the same instance and the same output lines.
     */
    private static final SpeakerMixer MIXER = new SpeakerMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {SpeakerMixer.INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (!SpeakerMixer.INFO.equals(info)) {
            throw new IllegalArgumentException("not this provider's mixer: " + info);
        }
        return MIXER;
    }
}
