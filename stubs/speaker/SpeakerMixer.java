/* Stand-in for the phone's loudspeaker (see SpeakerMixerProvider): the mixer, giving output lines. */
package speaker;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

class SpeakerMixer implements Mixer {
    static final Mixer.Info INFO = new Mixer.Info("Loudspeaker", "Rally Pro Contest", "Silent phone loudspeaker", "1.0") {
    };
    static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false)}, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    private static final Line.Info[] NONE = new Line.Info[0];

    private final List<SpeakerLine> lines = new ArrayList<SpeakerLine>();
    private boolean open;

    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] {LINE_INFO};
    }

    public Line.Info[] getTargetLineInfo() {
        return NONE;
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? getSourceLineInfo() : NONE;
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return NONE;
    }

    public boolean isLineSupported(Line.Info info) {
        return info.matches(LINE_INFO);
    }

    public synchronized Line getLine(Line.Info info) {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("unsupported line: " + info);
        }
        SpeakerLine line = new SpeakerLine(LINE_INFO);
        lines.add(line);
        return line;
    }

    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    public synchronized Line[] getSourceLines() {
        List<Line> open = new ArrayList<Line>();
        for (SpeakerLine line : lines) {
            if (line.isOpen()) {
                open.add(line);
            }
        }
        return open.toArray(new Line[open.size()]);
    }

    public Line[] getTargetLines() {
        return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("synchronization is not supported");
    }

    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("synchronization is not supported");
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no controls: " + control);
    }

    /**
     * Listeners are dropped, so open and close notify no one, unlike a Java Sound line, whose open
     * and close dispatch OPEN and CLOSE events to its listeners.
     */
    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
}
