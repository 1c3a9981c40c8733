import java.io.DataInputStream;
import java.io.DataOutputStream;

// singleton configuration and best-time storage kept under "ConfigStore"
public final class GameConfig implements LapCounts {

    /**
     * Created lazily by getInstance(); the constructor loads stored values at once.
     */
    private static GameConfig instance = null;

    public boolean musicEnabled = true;
    public int language = -1;
    public boolean vibrationEnabled = true;
    public int volume = 3;
    public boolean raceSaved = false;
    public String playerName = "Player";

    // best times per [difficulty][stage][slot] and the best lap per [difficulty][stage]
    private static long[][][] bestTimes = new long[3][5][3];
    private static long[][][] bestLaps = new long[3][5][1];

    // last open stage per difficulty; -1 = locked
    private int[] lastOpenStage = {0, 0, -1};

    public int stage;
    public int difficulty;
    public boolean raceLeft;

    public GameConfig() {
        load();
    }

    public static GameConfig getInstance() {
        if (instance == null) instance = new GameConfig();
        return instance;
    }

    // reads the fields in the same order as save() writes them
    private void load() {
        DataInputStream in = Storage.openInput("ConfigStore");
        try {
            musicEnabled = in.readBoolean();
            language = in.readInt();
            vibrationEnabled = in.readBoolean();
            volume = in.readInt();
            // The stored volume is also handed to the sound manager, the same as in
            // resetDefaults().
            SoundManager.setVolume(volume);
            raceSaved = in.readBoolean();
            playerName = in.readUTF();

            for (int d = 0; d < 3; d++) {
                for (int s = 0; s < 5; s++) {
                    for (int c = 0; c < 3; c++) {
                        bestTimes[d][s][c] = in.readLong();
                    }
                    bestLaps[d][s][0] = in.readLong();
                }
            }

            // The stored progress replaces the initial {0, 0, -1}, so a stored -1 keeps a difficulty
            // locked.
            for (int i = 0; i < 3; i++) lastOpenStage[i] = in.readInt();

            difficulty = in.readInt();
        } catch (Exception e) {
            // first run or corrupt data -> defaults
            resetDefaults();
        }
        BrowserCore.closeInput(in);
    }

    // persist full config blob
    public final void save() {
        try {
            // The whole blob is rewritten on every call, in exactly the order load() reads it.
            DataOutputStream out = Storage.openOutput("ConfigStore");
            out.writeBoolean(musicEnabled);
            out.writeInt(language);
            out.writeBoolean(vibrationEnabled);
            out.writeInt(volume);
            out.writeBoolean(raceSaved);
            out.writeUTF(playerName);

            for (int d = 0; d < 3; d++) {
                for (int s = 0; s < 5; s++) {
                    for (int c = 0; c < 3; c++) {
                        out.writeLong(bestTimes[d][s][c]);
                    }
                    out.writeLong(bestLaps[d][s][0]);
                }
            }

            for (int i = 0; i < 3; i++) out.writeInt(lastOpenStage[i]);

            out.writeInt(difficulty);
            out.close();
        } catch (Exception e) {
        }
    }

    // reset everything to factory defaults and persist
    public final void resetDefaults() {
        vibrationEnabled = true;
        volume = 3;
        SoundManager.setVolume(volume);
        playerName = "Player";

        for (int d = 0; d < 3; d++) {
            for (int s = 0; s < 5; s++) {
                // default best time
                for (int c = 0; c < 3; c++) bestTimes[d][s][c] = 300000L;
                bestLaps[d][s][0] = 300000L;
            }
        }
        // Only the first two difficulties start open; the third stays at -1 until advanceStep(4) runs
        // on difficulty 1.
        lastOpenStage = new int[]{0, 0, -1};

        raceSaved = false;
        save();
    }

    // best times of a stage in the current difficulty
    public final long[] getTimes(int stage) {
        return bestTimes[difficulty][stage];
    }

    // best lap of a stage in the current difficulty
    public final long[] getBestLaps(int stage) {
        return bestLaps[difficulty][stage];
    }

    public final int getLastOpenStage(int difficulty) {
        return lastOpenStage[difficulty];
    }

    // step 4 unlocks a locked next difficulty (returns 2); otherwise a matching step
    // advances the current difficulty's progress (returns 1); else returns 0
    public final int advanceStep(int step) {
        if (step == 4) {
            if (difficulty < 2 && lastOpenStage[difficulty + 1] < 0) {
                // Opening the locked next difficulty starts its progress at 0; an open one keeps it.
                lastOpenStage[difficulty + 1] = 0;
                return 2;
            }
        } else if (lastOpenStage[difficulty] == step) {
            lastOpenStage[difficulty] = step + 1;
            return 1;
        }
        return 0;
    }
}
