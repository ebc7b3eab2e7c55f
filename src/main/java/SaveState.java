import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class SaveState {
    int stage;
    int score;
    int lives;
    int distance;
    int bestDistance;

    void writeState(DataOutputStream stream) throws IOException {
        stream.writeInt(stage);
        stream.writeInt(score);
        stream.writeInt(lives);
        stream.writeInt(distance);
        stream.writeInt(bestDistance);
    }

    void readState(DataInputStream stream) throws IOException {
        stage = stream.readInt();
        score = stream.readInt();
        lives = stream.readInt();
        distance = stream.readInt();
        bestDistance = stream.readInt();
    }

    void copyFrom(SaveState state) {
        stage = state.stage;
        score = state.score;
        lives = state.lives;
        distance = state.distance;
        bestDistance = state.bestDistance;
    }
}
