import java.io.DataInputStream;
import java.io.DataOutputStream;

// singleton configuration and best-time storage kept under "ConfigStore"
public final class GameConfig implements LapCounts {

    /**
     * Created lazily by getInstance(); the constructor loads stored values at once.
     */
    private static GameConfig instance = null;

    public boolean musicEnabled = true;
    public int lastLevel = -1;
    public boolean soundEnabled = true;
    public int lives = 3;
    public boolean cheatsEnabled = false;
    public String playerName = "Player";

    // best times per [currentLevel][stage][slot] and a second set per [currentLevel][stage]
    private static long[][][] bestTimes = new long[3][5][3];
    private static long[][][] bestTimesAlt = new long[3][5][1];

    // progress step per level; -1 = locked
    private int[] levelStars = {0, 0, -1};

    public int unlockedLevels;
    public int currentLevel;
    public boolean loaded;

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
            lastLevel = in.readInt();
            soundEnabled = in.readBoolean();
            lives = in.readInt();
            // The stored lives value is also handed to the sound manager, the same as in
            // resetDefaults().
            SoundManager.setVolume(lives);
            cheatsEnabled = in.readBoolean();
            playerName = in.readUTF();

            for (int km = 0; km < 3; km++) {
                for (int lvl = 0; lvl < 5; lvl++) {
                    for (int c = 0; c < 3; c++) {
                        bestTimes[km][lvl][c] = in.readLong();
                    }
                    bestTimesAlt[km][lvl][0] = in.readLong();
                }
            }

            // The stored progress replaces the initial {0, 0, -1}, so a stored -1 keeps a level
            // locked.
            for (int i = 0; i < 3; i++) levelStars[i] = in.readInt();

            currentLevel = in.readInt();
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
            out.writeInt(lastLevel);
            out.writeBoolean(soundEnabled);
            out.writeInt(lives);
            out.writeBoolean(cheatsEnabled);
            out.writeUTF(playerName);

            for (int km = 0; km < 3; km++) {
                for (int lvl = 0; lvl < 5; lvl++) {
                    for (int c = 0; c < 3; c++) {
                        out.writeLong(bestTimes[km][lvl][c]);
                    }
                    out.writeLong(bestTimesAlt[km][lvl][0]);
                }
            }

            for (int i = 0; i < 3; i++) out.writeInt(levelStars[i]);

            out.writeInt(currentLevel);
            out.close();
        } catch (Exception e) {
        }
    }

    // reset everything to factory defaults and persist
    public final void resetDefaults() {
        soundEnabled = true;
        lives = 3;
        SoundManager.setVolume(lives);
        playerName = "Player";

        for (int km = 0; km < 3; km++) {
            for (int lvl = 0; lvl < 5; lvl++) {
                // default best time
                for (int c = 0; c < 3; c++) bestTimes[km][lvl][c] = 300000L;
                bestTimesAlt[km][lvl][0] = 300000L;
            }
        }
        // Only the first two levels start open; the third stays at -1 until advanceStep(4) runs on
        // level 1.
        levelStars = new int[]{0, 0, -1};

        cheatsEnabled = false;
        save();
    }

    // best times of a stage in the current level
    public final long[] getTimes(int level) {
        return bestTimes[currentLevel][level];
    }

    // second best-time set of a stage in the current level
    public final long[] getTimesAlt(int level) {
        return bestTimesAlt[currentLevel][level];
    }

    public final int getStars(int km) {
        return levelStars[km];
    }

    // step 4 unlocks a locked next level (returns 2); otherwise a matching step
    // advances the current level's progress (returns 1); else returns 0
    public final int advanceStep(int step) {
        if (step == 4) {
            if (currentLevel < 2 && levelStars[currentLevel + 1] < 0) {
                // Opening the locked next level starts its progress at 0; an open one keeps it.
                levelStars[currentLevel + 1] = 0;
                return 2;
            }
        } else if (levelStars[currentLevel] == step) {
            levelStars[currentLevel] = step + 1;
            return 1;
        }
        return 0;
    }
}
