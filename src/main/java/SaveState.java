import java.io.DataInputStream;
import java.io.DataOutputStream;

class SaveState {
    int stage;
    int score;
    int lives;
    int distance;
    int bestDistance;

    void writeState(DataOutputStream stream) {
        try {
            stream.writeInt(stage);
            stream.writeInt(score);
            stream.writeInt(lives);
            stream.writeInt(distance);
            stream.writeInt(bestDistance);
        } catch (Exception exception) {
        }
    }

    void readState(DataInputStream stream) {
        try {
            stage = stream.readInt();
            score = stream.readInt();
            lives = stream.readInt();
            distance = stream.readInt();
            bestDistance = stream.readInt();
        } catch (Exception exception) {
        }
    }

    void copyFrom(SaveState state) {
        stage = state.stage;
        score = state.score;
        lives = state.lives;
        distance = state.distance;
        bestDistance = state.bestDistance;
    }
}
