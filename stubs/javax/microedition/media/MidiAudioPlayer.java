/* Stand-in for MicroEmulator 2.0.4's MIDI player, which closes itself when its media ends, so that a
   sound plays only once. This one follows MIDP 2.0: at the end of the media the player stops, rewound
   and PREFETCHED, ready to start again. It must come before MicroEmulator's jar on the class path. */
package javax.microedition.media;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

import org.microemu.MIDletBridge;

public class MidiAudioPlayer implements Player, MetaEventListener, VolumeControl {
    private static final int END_OF_TRACK = 47;

    private Sequencer sequencer;
    private Synthesizer synthesizer;
    private int state = UNREALIZED;
    private int loopCount = 1, loopsLeft;
    private int level = 100;
    private boolean muted;
    private final Vector listeners = new Vector();

    /** Called by Manager.createPlayer: a sequencer playing the stream's MIDI data into a synthesizer of its own. */
    public boolean open(InputStream stream, String type) {
        try {
            sequencer = MidiSystem.getSequencer(false);
            synthesizer = MidiSystem.getSynthesizer();
            sequencer.open();
            synthesizer.open();
            sequencer.getTransmitter().setReceiver(synthesizer.getReceiver());
            sequencer.setSequence(MidiSystem.getSequence(stream));
            sequencer.addMetaEventListener(this);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized void realize() {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
        prefetch();
        if (state != STARTED) {
            loopsLeft = loopCount;
            state = STARTED;
            sequencer.start();
            update(PlayerListener.STARTED);
        }
    }

    /**
     * Does nothing on a CLOSED player, unlike the Mobile Media API, which throws
     * IllegalStateException there.
     */
    public synchronized void stop() {
        if (state == STARTED) {
            sequencer.stop();
            state = PREFETCHED;
            update(PlayerListener.STOPPED);
        }
    }

    /** At the end of the track: again while loops are left, else stop there, rewound. */
    public synchronized void meta(MetaMessage message) {
        if (message.getType() != END_OF_TRACK || state != STARTED) {
            return;
        }
        sequencer.setMicrosecondPosition(0);
        if (loopCount == -1 || --loopsLeft > 0) {
            sequencer.start();
        } else {
            state = PREFETCHED;
            update(PlayerListener.END_OF_MEDIA);
        }
    }

    /**
     * A CLOSED player is left as it is, unlike the Mobile Media API, whose deallocate throws
     * IllegalStateException on a CLOSED player.
     */
    public synchronized void deallocate() {
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state != CLOSED) {
            state = CLOSED;
            sequencer.close();
            synthesizer.close();
            MIDletBridge.removeMediaPlayer(this);
            update(PlayerListener.CLOSED);
        }
    }

    public synchronized long setMediaTime(long now) {
        sequencer.setMicrosecondPosition(Math.max(0, Math.min(now, getDuration())));
        return getMediaTime();
    }

    public long getMediaTime() {
        return sequencer.getMicrosecondPosition();
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return sequencer.getMicrosecondLength();
    }

    public String getContentType() {
        return "audio/midi";
    }

    /**
     * Allowed in any state here, unlike the Mobile Media API, which throws IllegalStateException
     * on a STARTED or CLOSED player.
     */
    public void setLoopCount(int count) {
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    /**
     * Every event goes out with null data, unlike the Mobile Media API, which gives STARTED,
     * STOPPED and END_OF_MEDIA a Long media time as their event data.
     */
    private void update(String event) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, null);
        }
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return type.endsWith("VolumeControl") ? this : null;
    }

    // the volume control: the synthesizer's channel volume
    public synchronized int setLevel(int level) {
        // No VOLUME_CHANGED event reaches the listeners when the level changes, unlike the Mobile
        // Media API, whose VolumeControl delivers one through the PlayerListener.
        this.level = Math.max(0, Math.min(100, level));
        applyVolume();
        return this.level;
    }

    public int getLevel() {
        return level;
    }

    public synchronized void setMute(boolean mute) {
        muted = mute;
        applyVolume();
    }

    public boolean isMuted() {
        return muted;
    }

    private void applyVolume() {
        MidiChannel[] channels = synthesizer.getChannels();
        for (int i = 0; i < channels.length; i++) {
            if (channels[i] != null) {
                channels[i].controlChange(7, muted ? 0 : level * 127 / 100);
            }
        }
    }
}
