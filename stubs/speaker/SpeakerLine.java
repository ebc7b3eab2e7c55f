/* Stand-in for the phone's loudspeaker (see SpeakerMixerProvider): the output line. It accepts audio
   and drops it, blocking a writer that runs more than one buffer ahead of the time it would take to play. */
package speaker;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

class SpeakerLine implements SourceDataLine {
    private final DataLine.Info info;
    private final List<LineListener> listeners = new ArrayList<LineListener>();
    private AudioFormat format;
    private int bufferSize;
    private boolean open, running;
    private long framesWritten, framesPlayed, startedAt;

    SpeakerLine(DataLine.Info info) {
        this.info = info;
    }

    public void open(AudioFormat format, int bufferSize) {
        this.format = format;
        int frame = Math.max(1, format.getFrameSize());
        this.bufferSize = bufferSize == AudioSystem.NOT_SPECIFIED ? (int) format.getFrameRate() / 2 * frame : bufferSize / frame * frame;
        framesWritten = 0;
        framesPlayed = 0;
        open = true;
        fire(LineEvent.Type.OPEN);
    }

    public void open(AudioFormat format) {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    public void open() {
        open(new AudioFormat(44100, 16, 2, true, false));
    }

    public int write(byte[] data, int offset, int length) {
        // A trailing partial frame is dropped, and the count returned covers whole frames only.
        // The Java Sound API instead has write throw IllegalArgumentException when length is not a
        // whole number of frames.
        int frames = length / format.getFrameSize();
        synchronized (this) {
            framesWritten += frames;
        }
        // wait while more than a buffer is queued: the time the sound would take on a loudspeaker
        while (isOpen() && isRunning() && queuedBytes() > bufferSize) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return frames * format.getFrameSize();
    }

    private synchronized long playedFrames() {
        long played = framesPlayed;
        if (running) {
            played += (long) ((System.nanoTime() - startedAt) / 1e9 * format.getFrameRate());
        }
        return Math.min(played, framesWritten);
    }

    private synchronized int queuedBytes() {
        return (int) (framesWritten - playedFrames()) * format.getFrameSize();
    }

    public synchronized void start() {
        if (!running) {
            startedAt = System.nanoTime();
            running = true;
            fire(LineEvent.Type.START);
        }
    }

    public synchronized void stop() {
        if (running) {
            framesPlayed = playedFrames();
            running = false;
            fire(LineEvent.Type.STOP);
        }
    }

    public void drain() {
        // Returns at once on a stopped line, whereas the Java Sound API has drain block until the
        // line runs and its queue empties.
        while (isOpen() && isRunning() && queuedBytes() > 0) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public synchronized void flush() {
        framesWritten = playedFrames();
    }

    public synchronized void close() {
        if (open) {
            stop();
            open = false;
            fire(LineEvent.Type.CLOSE);
        }
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return isRunning();
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int available() {
        return Math.max(0, bufferSize - queuedBytes());
    }

    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    public long getLongFramePosition() {
        return playedFrames();
    }

    public long getMicrosecondPosition() {
        return (long) (playedFrames() * 1e6 / format.getFrameRate());
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    public Line.Info getLineInfo() {
        return info;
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

    public synchronized void addLineListener(LineListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }

    private void fire(LineEvent.Type type) {
        for (LineListener listener : new ArrayList<LineListener>(listeners)) {
            listener.update(new LineEvent(this, type, getLongFramePosition()));
        }
    }
}
