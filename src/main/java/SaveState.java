/*
 * Five integer fields form one saved record; writeState and readState stream them as 32-bit ints
 * in one fixed order, and copyFrom duplicates a record.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class SaveState {
    int car;
    int track;
    int mode;
    int time;
    int checkpoint;

    void writeState(DataOutputStream stream) throws IOException {
        stream.writeInt(car);
        stream.writeInt(track);
        stream.writeInt(mode);
        stream.writeInt(time);
        stream.writeInt(checkpoint);
    }

    /**
     * Must read in the same order writeState wrote; a short stream throws EOFException part-way,
     * leaving earlier fields already overwritten.
     */
    void readState(DataInputStream stream) throws IOException {
        car = stream.readInt();
        track = stream.readInt();
        mode = stream.readInt();
        time = stream.readInt();
        checkpoint = stream.readInt();
    }

    void copyFrom(SaveState state) {
        car = state.car;
        track = state.track;
        mode = state.mode;
        time = state.time;
        checkpoint = state.checkpoint;
    }
}
