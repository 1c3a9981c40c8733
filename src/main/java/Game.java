/*
 * Runs one race of a top-down tile racer. run() loads the track, its checkpoints, waypoints and
 * tunnels, and optionally a saved race, then reset() puts the vehicles on the start grid. After
 * that, update() reads the turn keys and advances updateRace(), and paint() draws the map, the
 * vehicles and the HUD for the current sceneId. sceneId goes from 1 (countdown) to 2 (racing) to 3
 * (finish animation) to 6 (results), and setState() does the work for each change. Quitting from
 * scene 2 saves the race and then releaseResources() nulls everything, while leaving from the
 * results screen only releases.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implementing LapCounts brings its values table into scope, which is why the track loader can
 * read values[levelId] without a qualifier.
 */
public final class Game implements LapCounts, Screen, Runnable {
    /**
     * Rows kept at the bottom of the canvas for the status panel. setSize subtracts this from the
     * canvas height to get both H and panelOverlayY.
     */
    private static int panelHeight = 28;
    /**
     * baseSpeed, slowSpeed, fastSpeed and speedStep set the AI speedScale after each checkpoint.
     * Riders ahead of the player get slowSpeed, riders more than one place behind get fastSpeed,
     * and the rest get baseSpeed. speedStep spreads the first two by rider index. These fields are
     * static and are only rewritten from the difficulty setting on a new race, so a loaded race
     * keeps the last values set.
     */
    private static int baseSpeed = 1024;
    /**
     * Only the player's vehicle uses this scale; reset gives every AI rider baseSpeed instead.
     */
    private static int speedScale = 1024;
    private static int slowSpeed = 1000;
    private static int fastSpeed = 1080;
    private static int speedStep = 30;
    
    /**
     * Full canvas size from setSize. W and H cover only the map area above the panel.
     */
    private static int gameWidth, gameHeight;
    
    /**
     * Visible map width in pixels. It stays 0 until setSize runs, so the camera math in reset and
     * paint needs setSize first.
     */
    public static int W = 0;
    
    public static int H = 0;
    
    /**
     * Static initialisation reads H while it is still 0, so this is only correct once setSize has
     * run.
     */
    private static int panelOverlayY = Game.H;
    
    /**
     * Index of the player's vehicle, and also the number of AI riders. With 3 there are four
     * vehicles, and the minimap draws riders 0, 1 and 2 by fixed index.
     */
    private static int player = 3;
    /**
     * For all per-vehicle arrays, index player is the player's and indexes below it are the AI
     * riders'. Each array holds player + 1 entries.
     */
    private long[] checkpointTime = new long[player + 1];
    /**
     * Goes up by one each time a vehicle touches checkpoint 0 as its target, so the first touch at
     * the start line already makes it 1.
     */
    private int[] laps = new int[player + 1];
    
    /**
     * Sized for the same player + 1 vehicles as the per-vehicle arrays.
     */
    private static int[] rank = new int[player + 1];
    
    /**
     * A running count that never wraps; modulo checkpoints.length gives the checkpoint the vehicle
     * must touch next.
     */
    private int[] checkpointsPassed = new int[player + 1];
    /**
     * Index into waypoints of the point this vehicle steers toward; it advances and wraps when the
     * vehicle comes within 3 tiles of it.
     */
    private int[] nextWaypoint = new int[player + 1];
    private Vehicle[] riders = new Vehicle[player + 1];
    
    /**
     * paint clamps the camera against this map's offsetX and offsetY.
     */
    public static TileMap trackMap;
    /**
     * Tunnel rectangles as four bytes each read from the track file; tunnelEntries holds copies
     * enlarged along one axis.
     */
    public static byte tunnels[][] = new byte[0][];
    public static byte tunnelEntries[][] = new byte[0][];
    
    /**
     * Static, so images survive from one Game to the next. run loads only the ones that are null,
     * and releaseResources nulls them.
     */
    private static Image minimapImage, speedometerImage, lightsImage, finishImage,
            positionImage, panelGameOverImage, panelNumeric, panelRadarImage;
    
    /**
     * Shared by formatTime and the panel lap and rank text. Each user resets its length first and
     * takes toString before the next user writes.
     */
    private static StringBuffer sb = new StringBuffer(30);
    private Font2 panelFont;
    // scale from track pixels to minimap pixels (<< 10)
    private int minimapScale;
    /**
     * Static and written into the save. releaseResources puts it back to 1, so the next race
     * starts in the countdown.
     */
    public static int sceneId = 1;
    /**
     * Copied from sceneId on the quit path just before saveGame, so the save records the scene the
     * race was left in.
     */
    private int gameMode = 1;
    // vehicles waiting to be put back at their last checkpoint
    private boolean[] respawnPending;
    
    /**
     * Milliseconds since the countdown began. It keeps growing through scenes 2 and 3 and drives
     * the light animations in paint.
     */
    private long time;
    private long playTime;
    /**
     * False until run has finished loading and again after releaseResources; paint and update do
     * nothing while it is false.
     */
    private boolean running;
    /**
     * Each entry is {x, y, width, height} in tiles; hit tests turn tiles into pixels with << 3.
     */
    private byte checkpoints[][];
    /**
     * Each entry is {x, y} in tiles.
     */
    private byte waypoints[][];
    /**
     * endLap counts milliseconds since the player's current lap began and goes back to 0 at every
     * crossing of checkpoint 0; it also times on-screen messages and scene 3. bestLap[n] holds the
     * time of completed lap n + 1.
     */
    private long endLap = 0l, bestLap[];
    /**
     * Race clock in milliseconds; it advances only once the player has crossed the start
     * (laps[player] > 0).
     */
    public static long runningTime;
    /**
     * Speedometer reading, clamped to 0..63 so it can index the sine and cosine tables.
     */
    private static long speedValue;
    /**
     * Start grid origin in tiles and a direction code; reset handles codes 0 to 3 and falls back
     * to its defaults for anything else.
     */
    private byte startX, startDirection, startY;
    /**
     * Number of laps to race, taken from LapCounts.values for the level.
     */
    private int lap4Win;
    /**
     * Scratch fields for the ranking pass in updateRace, overwritten for every vehicle pair.
     */
    private int checkpointIndex, otherCheckpointIndex;
    private long deltaX, deltaY, distance, otherDistance;
    /**
     * Top-left corner of the view in track pixels. reset centres it on the player and paint eases
     * it toward the player each frame.
     */
    public static int cameraMoveX;
    public static int cameraMoveY;
    /**
     * Values last drawn in the panel; paint compares them to decide which panel field to redraw.
     */
    private long lastTotalTime;
    private int lastRank = 0;
    private int lastLap = 0;
    /**
     * Forces every panel field to redraw on the next paint.
     */
    private boolean dirty = true;
    /**
     * Sum of the recorded lap times, rebuilt every time the player crosses checkpoint 0; at the
     * finish it is the race total.
     */
    private long raceTime;
    private int levelId;
    private boolean musicPlayed = false;
    private long totalTime;
    private boolean repaint;
    private int collisionAngle;
    private long relativeVelX, relativeVelY, impactSpeed;
    /**
     * The endLap value when a missed checkpoint or wrong-way run was first seen; paint shows the
     * matching message until endLap is 3000 ms past it.
     */
    private long crashDelay;
    private boolean missedCheckpoint = false, wrongWay = false;
    private boolean loadGame;
    /**
     * Result of GameConfig.advanceStep, set only when the player wins; a value above 0 makes the
     * record message blink.
     */
    private int podiumResult;
    /**
     * Set by requestFinish; the next paint saves the race and leaves.
     */
    private boolean kill = false;
    
    /**
     * Only records the arguments. Loading happens in run on its own thread once showNotify calls
     * start.
     */
    public Game(boolean loadGame, int levelId) {
        this.loadGame = loadGame;
        this.levelId = levelId;
        // The minimap image depends on levelId, so it is cleared here to make run load the image
        // for this level.
        minimapImage = null;
    }
    /**
     * Loads everything for the race in a fixed order: vehicles first, then the optional saved
     * state, then the track file, then new-race defaults and reset, then HUD images. running
     * becomes true only at the end.
     */
    public final void run() {
        // Frees cached images and fonts before the large track load.
        StreetBiker.clearImages();
        BitmapFont.clearCache();
        System.gc();
        Image particleImage = StreetBiker.getImage(27);
        Image glowImage = StreetBiker.getImage(35);
        Image bikesImage = StreetBiker.getImage(20);
        // Each pass builds new particle sheets, but only vehicles still missing are created, so a
        // second run keeps existing riders.
        for (int i = 0; i <= player; i++) {
            SpriteSheet skidSprite = new SpriteSheet(particleImage, 8, 8);
            SpriteSheet dustSprite = new SpriteSheet(glowImage, 3, 3);
            skidSprite.anchorX = 4;
            skidSprite.anchorY = 4;
            if (riders[i] == null) {
                riders[i] = new Vehicle(bikesImage, skidSprite, dustSprite);
                // Rider i uses frames i*8 to i*8+8 of the bikes sheet; for example rider 2 gets
                // frames 16 to 24.
                riders[i].setFrames(new int[]{0 + (i << 3), 1 + (i << 3), 2 + (i << 3), 3 + (i << 3), 4 + (i << 3), 5 + (i << 3), 6 + (i << 3), 7 + (i << 3), 8 + (i << 3)});
            }
        }
        // Sized for a new race; loading replaces it using the lap count stored in the save.
        bestLap = new long[LapCounts.values[levelId]];
        respawnPending = new boolean[player + 1];
        // Reads fields in exactly the order saveGame writes them, so the two methods must change
        // together. An IOException ends the restore where it happened, and the race keeps whatever
        // had been read.
        if (loadGame) {
            DataInputStream dis = Storage.openInput("SAVE_GAME");
            try {
                sceneId = dis.readInt();
                gameMode = dis.readInt();
                time = dis.readLong();
                runningTime = dis.readLong();
                totalTime = dis.readLong();
                raceTime = dis.readLong();
                endLap = dis.readLong();
                crashDelay = dis.readLong();
                missedCheckpoint = dis.readBoolean();
                wrongWay = dis.readBoolean();
                lap4Win = dis.readInt();
                bestLap = new long[lap4Win];
                for (int i = 0; i < lap4Win; i++) {
                    bestLap[i] = dis.readLong();
                }
                
                for (int i = 0; i < riders.length; i++) {
                    riders[i].loadState(dis);
                    rank[i] = dis.readInt();
                    checkpointTime[i] = dis.readLong();
                    checkpointsPassed[i] = dis.readInt();
                    nextWaypoint[i] = dis.readInt();
                    laps[i] = dis.readInt();
                    respawnPending[i] = dis.readBoolean();
                }
                cameraMoveX = dis.readInt();
                cameraMoveY = dis.readInt();
                levelId = dis.readInt();
                // The restored level is passed back to the global config as well.
                GameConfig.getInstance().stage = levelId;
                dis.close();
            } catch (IOException ex) {
            }
        }        
        // An IOException here ends track loading where it happened, and run continues with what
        // had been read.
        try {            
            InputStream is = null;
            is = getClass().getResourceAsStream("/tile.dat");
            DataInputStream dis = new DataInputStream(is);
            short num;
            // tile.dat holds a short count followed by one byte per tile id; that byte is packed
            // into each map cell below.
            byte tw[] = new byte[num = dis.readShort()];
            for (int i = 0; i < num; i++)
                tw[i] = dis.readByte();
            dis.close();
            is = getClass().getResourceAsStream("/track" + levelId + ".dat");
            dis = new DataInputStream(is);
            System.gc();
            byte maw, mah;
            // The map is sized to the canvas; the next line passes it the track's width and height
            // in tiles.
            trackMap = new TileMap(gameWidth, gameHeight);
            trackMap.scrollTo(maw = dis.readByte(), mah = dis.readByte());
            TileMap.setTileSheet(StreetBiker.getImage(29));
            // Cells are indexed [column][row], which is why the fill loop writes tiles[j][i].
            TileMap.tiles = new short[maw][mah];
            if (minimapImage == null)
                minimapImage = StreetBiker.getImage(30 + levelId);
            // Minimap pixels per track tile, shifted left by 7. A tile is 8 pixels, so this is
            // minimap pixels per track pixel shifted left by 10. Example: a 64-pixel minimap over
            // 128 tiles gives 8192 / 128 = 64, so track pixel 512 maps to 512 * 64 >> 10 = 32.
            minimapScale = (minimapImage.getWidth() << 7) / maw;
            for (int i = 0, v = 0; i < mah; i++) {
                for (int j = 0; j < maw; j++) {
                    v = dis.readShort();
                    // The tile id stays in the low 12 bits and its tile.dat byte goes above them.
                    // Example: id 5 with tw[5] = 2 stores 5 + 8192 = 8197.
                    TileMap.tiles[j][i] = (short) (v + (tw[v] << 12));
                }
            }
            System.gc();
            // Counts are read as signed bytes, so a track file may hold at most 127 checkpoints,
            // waypoints or tunnels.
            byte num_checkpoint = dis.readByte();
            // Four bytes per checkpoint: x, y, width, height.
            checkpoints = new byte[num_checkpoint][4];
            for (int i = 0; i < num_checkpoint; i++) {
                for (int j = 0; j < 4; j++) {
                    checkpoints[i][j] = dis.readByte();
                }
            }
            byte num_point = dis.readByte();
            waypoints = new byte[num_point][2];
            for (int i = 0; i < num_point; i++) {
                for (int j = 0; j < 2; j++) {
                    waypoints[i][j] = dis.readByte();
                }
            }
            
            byte num_tunnel;
            // Both arrays share the tunnel count; tunnelEntries starts as a copy and is then
            // enlarged.
            tunnels = new byte[num_tunnel = dis.readByte()][4];
            tunnelEntries = new byte[num_tunnel][4];
            for (int i = 0; i < num_tunnel; i++) {
                for (int j = 0; j < 4; j++) {
                    tunnels[i][j] = dis.readByte();
                    tunnelEntries[i][j] = tunnels[i][j];
                }
                // The flag picks which axis of the entry zone grows. Entry 0 or 1 drops by
                // one and entry 2 or 3 grows by two. Example: {10, 5, 2, 1} with the flag set
                // becomes {9, 5, 4, 1}.
                if (dis.readBoolean()) {
                    tunnelEntries[i][0]--;
                    tunnelEntries[i][2] += 2;
                } else {
                    tunnelEntries[i][1]--;
                    tunnelEntries[i][3] += 2;
                }
            }            
            startX = dis.readByte();
            startY = dis.readByte();
            startDirection = dis.readByte();
            // The byte after the start direction is read and discarded to keep the stream
            // position.
            dis.readByte();
            // This also runs after a saved race is read, so the lap count always comes from the
            // table for levelId.
            lap4Win = values[levelId];
            dis.close();
        } catch (IOException ex) {
        }        
        panelFont = BitmapFont.loadFont("/medium.bff");        
        // Marks the race as not abandoned; the quit path in paint sets it back to true.
        GameConfig.getInstance().raceLeft = false;
        // New-race defaults; a loaded race keeps the restored timers and flags instead.
        if (!loadGame) {
            time = 0l;
            runningTime = 0l;
            totalTime = 0l;
            raceTime = 0l;
            missedCheckpoint = false;
            wrongWay = false;            
            dirty = true;            
            musicPlayed = false;
            sceneId = 1;
            
            // Rewrites the static AI speed settings. An unknown difficulty value keeps whatever
            // values the fields already hold.
            switch (GameConfig.getInstance().difficulty) {
                case 0:
                    baseSpeed = 1000;
                    fastSpeed = 950;
                    slowSpeed = 700;
                    speedStep = 20;
                    break;
                case 1:
                    baseSpeed = 1012;
                    fastSpeed = 1024;
                    slowSpeed = 1000;
                    speedStep = 24;
                    break;
                case 2:
                    baseSpeed = 1030;
                    fastSpeed = 1048;
                    slowSpeed = 1024;
                    speedStep = 48;
                    break;
            }
            // Needs both the riders built above and the start fields from the track file, so it
            // has to come after both.
            reset();
        }        
        System.gc();
        // Each HUD image is loaded only if a previous race did not leave it in memory.
        if (speedometerImage == null)
            speedometerImage = StreetBiker.getImage(24);
        if (panelNumeric == null)
            panelNumeric = StreetBiker.getImage(25);
        if (panelRadarImage == null)
            panelRadarImage = StreetBiker.getImage(28);
        if (lightsImage == null)
            lightsImage = StreetBiker.getImage(26);
        if (finishImage == null)
            finishImage = StreetBiker.getImage(21);
        if (positionImage == null)
            positionImage = StreetBiker.getImage(22);
        if (panelGameOverImage == null)
            panelGameOverImage = StreetBiker.getImage(23);
        System.gc();
        // Clears the saved-race flag and stores the config; saveGame sets the flag back to true
        // when it writes a save.
        GameConfig.getInstance().raceSaved = false;
        GameConfig.getInstance().save();
        if (GameConfig.getInstance().musicEnabled) {
            StreetBiker.getMusicId(1);
            StreetBiker.getMusicId(2);
        }
        TileMap.invalidate();
        dirty = true;        
        // Set last so that paint and update never see a half-loaded race while this thread is
        // still running.
        running = true;
        // A race restored mid-run starts its music here, because updateRace only starts music
        // during the countdown.
        if (sceneId == 2 && GameConfig.getInstance().musicEnabled)
            SoundManager.play(StreetBiker.getMusicId(1), -1);
    }    
    /**
     * Puts every vehicle on the start grid for startDirection and clears its motion, timers, lap
     * and checkpoint progress. Example with direction 1, startX 10, startY 20 and rider 2 (i%2 =
     * 0, i/2 = 1): posX = (10 << 13) + 1024 = 82944, which is pixel 81, and posY = (23 << 13) +
     * 14336 = 202752, which is pixel 198.
     */
    public final void reset() {
        for (int i = 0; i <= player; i++) {
            // These defaults hold only when startDirection is outside 0..3. Otherwise the switch
            // below replaces them with a staggered grid. Vehicles are placed in pairs 3 tiles
            // apart, with the odd one of each pair one tile further back and 3 tiles to the side.
            // Coordinates are tiles << 13, which is pixels << 10.
            riders[i].posY = (startY + (i << 1) + 1 << 3) + 4 << 10;
            riders[i].posX = (startX << 3) + (1 - i % 2) * 24 << 10;
            riders[i].angle = 16384l;
            riders[i].inTunnel = false;            
            rank[i] = i + 1;            
            switch (startDirection) {
                case 0:
                    riders[i].posX = (startX - (i / 2) * 3 - i % 2 << 13) - 6144;
                    riders[i].posY = (startY + (i % 2) * 3 << 13);
                    break;
                case 1:
                    riders[i].posX = (startX + (i % 2) * 3 << 13) + 1024;
                    riders[i].posY = (startY + (i / 2) * 3 + i % 2 << 13) + 14336;
                    break;
                case 2:
                    riders[i].posX = (startX + (i / 2) * 3 + i % 2 << 13) + 14336;
                    riders[i].posY = (startY - (i % 2) * 3 + 1 << 13);
                    break;
                case 3:
                    riders[i].posX = (startX - (i % 2) * 3 + 1 << 13);
                    riders[i].posY = (startY - (i / 2) * 3 - i % 2 << 13) - 6144;
                    break;
            }
            // The direction code is scaled by 16, so direction 2 passes 32.
            riders[i].setAngle(startDirection << 4);
            riders[i].velocityX = 0l;
            riders[i].velocityY = 0l;
            riders[i].boosting = false;
            riders[i].setTurn(0);
            riders[i].update(0l);
            checkpointTime[i] = 0l;
            riders[i].recentlyHit = false;
            riders[i].lastHitTime = 0l;
            // Every vehicle gets baseSpeed, and the player's is then replaced just below.
            riders[i].speedScale = baseSpeed;            
            if (i == player) {
                riders[i].speedScale = speedScale;
                riders[i].isPlayer = true;
            }            
            checkpointsPassed[i] = 0;
            nextWaypoint[i] = 0;            
            laps[i] = 0;
            checkpointTime[i] = 0l;
        }
        // Centres the view on the player's pixel position so the first paint needs no easing.
        cameraMoveX = ((int) (riders[player].posX >> 10) - W / 2);
        cameraMoveY = ((int) (riders[player].posY >> 10) - H / 2);
    }    
    /**
     * Draws in three coordinate spaces: the world moved by the camera, the screen for overlays and
     * the speedometer, and the panel moved down to panelOverlayY. It also carries out a pending
     * quit.
     */
    public final void paint(Graphics g) {
        if (!running)
            return;
        // Clips to the full canvas height so the speedometer can reach into the panel rows.
        g.setClip(0, 0, W, gameHeight);
        g.translate(0, 0);
        int previousCameraPosX = cameraMoveX;
        cameraMoveX = (int) (riders[player].posX >> 10) - W / 2;
        cameraMoveX += (int) (riders[player].velocityX >> 11) + previousCameraPosX * 2;
        // The camera moves a third of the way toward a target led by the velocity. Example:
        // previous 100, player target 130 and velocityX >> 11 of 6 give (130 + 6 + 200) / 3 = 112.
        cameraMoveX /= 3;
        if (cameraMoveX < 0) {
            cameraMoveX = 0;
        }
        // Keeps the view inside the map extent so nothing past the last tile is shown.
        if (cameraMoveX + W >= trackMap.offsetX) {
            cameraMoveX = trackMap.offsetX - W - 1;
        }
        int previousCameraPosY = cameraMoveY;
        cameraMoveY = (int) (riders[player].posY >> 10) - H / 2;
        cameraMoveY += (int) (riders[player].velocityY >> 11) + previousCameraPosY * 2;
        cameraMoveY /= 3;
        if (cameraMoveY < 0) {
            cameraMoveY = 0;
        }
        if (cameraMoveY + H >= trackMap.offsetY) {
            cameraMoveY = trackMap.offsetY - H - 1;
        }        
        // From here until the matching translate back, drawing uses track pixel coordinates.
        g.translate(-cameraMoveX, -cameraMoveY);
        TileMap.paint(g);
        // Drawing runs from the highest index down, so lower-numbered riders cover higher ones,
        // and the player (the highest index) is drawn first.
        for (int i = riders.length - 1; i >= 0; i--) {            
            Vehicle v = riders[i];
            v.draw(g);
        }
        if (sceneId == 1) {
            // During the countdown a marker bobs over the player, moving through 5 pixel offsets
            // every 500 ms.
            drawHudIcon(g, (int) (riders[player].posX >> 10), ((int) (riders[player].posY >> 10) - 15 + (int) (time / 100l % 5l)), Graphics.VCENTER | Graphics.HCENTER, 12);
        }        
        // Back to screen coordinates for the overlays.
        g.translate(cameraMoveX, cameraMoveY);
        if (sceneId == 2) {
            // Once racing starts at time 5000 the lights slide up: at 5000 y is -40 + 40 = 0, and
            // at 7000 y is -40, off the top.
            if (time < 7000l) {
                drawHudIcon(g, W / 2 - 36, -40 + (int) ((7000l - time) * 40l / 2000l), Graphics.TOP | Graphics.LEFT, 6);
            }
            
            // minimap centred on the player
            int offX = (riders[player].screenX * minimapScale >> 10) - 15;            
            int offY = (riders[player].screenY * minimapScale >> 10) - 15;
            ImageUtil.drawRegionAligned(g, panelRadarImage, 0, 0, panelRadarImage.getWidth(), panelRadarImage.getHeight(), 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 28, 28);
            g.drawImage(minimapImage, -offX, -offY, Graphics.TOP | Graphics.LEFT);
            // Each AI marker is a black plus shape with a coloured 3 by 3 centre drawn over it.
            if (player > 0) {
                g.setColor(0);
                g.fillRect((riders[0].screenX * minimapScale >> 10) - offX, (riders[0].screenY * minimapScale >> 10) - 1 - offY, 3, 5);
                g.fillRect((riders[0].screenX * minimapScale >> 10) - 1 - offX, (riders[0].screenY * minimapScale >> 10) - offY, 5, 3);
                g.setColor(0xd5ff2b);
                g.fillRect((riders[0].screenX * minimapScale >> 10) - offX, (riders[0].screenY * minimapScale >> 10) - offY, 3, 3);
                g.setColor(0);
                g.fillRect((riders[1].screenX * minimapScale >> 10) - offX, (riders[1].screenY * minimapScale >> 10) - 1 - offY, 3, 5);
                g.fillRect((riders[1].screenX * minimapScale >> 10) - 1 - offX, (riders[1].screenY * minimapScale >> 10) - offY, 5, 3);
                g.setColor(0x2b96ff);
                g.fillRect((riders[1].screenX * minimapScale >> 10) - offX, (riders[1].screenY * minimapScale >> 10) - offY, 3, 3);
                g.setColor(0);
                g.fillRect((riders[2].screenX * minimapScale >> 10) - offX, (riders[2].screenY * minimapScale >> 10) - 1 - offY, 3, 5);
                g.fillRect((riders[2].screenX * minimapScale >> 10) - 1 - offX, (riders[2].screenY * minimapScale >> 10) - offY, 5, 3);
                g.setColor(0xff2bb5);
                g.fillRect((riders[2].screenX * minimapScale >> 10) - offX, (riders[2].screenY * minimapScale >> 10) - offY, 3, 3);
            }            
            // The player's marker is drawn after the AI markers so it stays on top.
            g.setColor(0);
            g.fillRect((riders[player].screenX * minimapScale >> 10) - offX, (riders[player].screenY * minimapScale >> 10) - 1 - offY, 3, 5);
            g.fillRect((riders[player].screenX * minimapScale >> 10) - 1 - offX, (riders[player].screenY * minimapScale >> 10) - offY, 5, 3);
            g.setColor(0xffbb00);
            g.fillRect((riders[player].screenX * minimapScale >> 10) - offX, (riders[player].screenY * minimapScale >> 10) - offY, 3, 3);            
            g.setClip(0, 0, gameWidth, gameHeight);
            // A missed checkpoint takes priority over wrong way; each shows until endLap is 3000
            // ms past crashDelay. Otherwise strings 71 and 72 appear after 15 s without a
            // checkpoint.
            if (missedCheckpoint && (endLap - crashDelay) < 3000l) {
                panelFont.drawString(g, StreetBiker.getString(69), (W / 2), (H / 2 - 20), Graphics.VCENTER | Graphics.HCENTER);
            } else if (wrongWay && (endLap - crashDelay) < 3000l) {
                panelFont.drawString(g, StreetBiker.getString(70), (W / 2), (H / 2 - 20), Graphics.VCENTER | Graphics.HCENTER);
            } else if (runningTime - checkpointTime[player] > 15000l) {
                panelFont.drawString(g, StreetBiker.getString(71), (W / 2), (H / 2 - 30), Graphics.VCENTER | Graphics.HCENTER);
                panelFont.drawString(g, StreetBiker.getString(72), (W / 2), (H / 2 - 20), Graphics.VCENTER | Graphics.HCENTER);
            }
        } else if (sceneId == 1) {
            g.setColor(0xffffff);
            // The lights slide down from y = -40 to 0 over the first 2000 ms, then icons 7, 8 and
            // 9 light for one second each until the race starts at 5000.
            if (time < 2000l) {
                drawHudIcon(g, W / 2 - 36, (int) (time * 40l / 2000l) - 40, Graphics.TOP | Graphics.LEFT, 6);
            } else if (time < 5000l) {
                drawHudIcon(g, W / 2 - 36, 0, Graphics.TOP | Graphics.LEFT, 6);
                if (time < 3000l) {
                    drawHudIcon(g, W / 2 - 36, 0, Graphics.TOP | Graphics.LEFT, 7);
                } else if (time < 4000l) {
                    drawHudIcon(g, W / 2 - 36, 0, Graphics.TOP | Graphics.LEFT, 8);
                } else if (time < 5000l) {
                    drawHudIcon(g, W / 2 - 36, 0, Graphics.TOP | Graphics.LEFT, 9);
                }
            }
        } else if (sceneId == 3) {
            g.setColor(0x4d4d4d);
            g.fillRect(0, 20, gameWidth, 37);
            // The flag crosses the band in 5000 ms of endLap and snaps to multiples of 3 to match
            // the 3-pixel grid. Example: W 176 and a 40-pixel flag at 2500 ms give 2500 * 221 /
            // 5000 = 110, which snaps to 108.
            g.drawImage(finishImage, (int) (endLap * (W + finishImage.getWidth() + 5) / 5000l) / 3 * 3, 27, Graphics.TOP | Graphics.RIGHT);
            g.setColor(0);
            // A black grid with 3-pixel spacing drawn over the grey band.
            for (int i = 0; i < gameWidth; i += 3) {
                g.drawLine(i, 20, i, 56);
            }
            for (int i = 0; i <= 37; i += 3) {
                g.drawLine(0, 20 + i, gameWidth, 20 + i);
            }
        }        
        
        // Turns speed into a needle step, clamped to 63 so it can index the tables; the needle is
        // 15 pixels long and pivots at (22, gameHeight - 23).
        speedValue = Vehicle.distanceCurve(riders[player].velocityX * riders[player].velocityX + riders[player].velocityY * riders[player].velocityY) / 4500l;
        drawHudIcon(g, 0, gameHeight, Graphics.BOTTOM | Graphics.LEFT, 5);
        g.setColor(0xff0000);
        if (speedValue > 63) {
            speedValue = 63;
        }
        int xs = (Vehicle.sinTable[(int) speedValue] * 15 / 1024);
        int ys = Vehicle.cosTable[(int) speedValue] * 15 / 1024;
        g.drawLine(22, gameHeight - 23, 22 - xs, (gameHeight - 23) + ys);
        // Three overlapping rectangles form a rounded hub over the needle pivot.
        g.setColor(0x4a565b);
        g.fillRect(19, gameHeight - 24, 7, 3);
        g.fillRect(21, gameHeight - 26, 3, 7);
        g.fillRect(20, gameHeight - 25, 5, 5);
        g.translate(0, 0);
        // From here the origin is the top of the panel, below the map area.
        g.setClip(0, panelOverlayY, W, panelHeight);
        g.translate(0, panelOverlayY);        
        if (running) {
            // Set on every frame, so all three panel fields are redrawn each paint; the last*
            // comparisons only record the values.
            dirty = true;            
            long t = raceTime;
            // From lap 2 on, raceTime stays on screen for 2500 ms after each completed lap, then
            // the live runningTime returns; outside scene 2 raceTime is always shown.
            if (((laps[player] <= 1) || (runningTime - t) > 2500l) && sceneId == 2) {
                t = runningTime;
            }            
            if (dirty || (lastLap != laps[player])) {
                lastLap = laps[player];                
                ImageUtil.drawRegionAligned(g, panelNumeric, 85, 0, 14, 6, 155, 7, Graphics.TOP | Graphics.LEFT);
                sb.setLength(0);
                // laps goes one past lap4Win when the race ends, so the display is capped there.
                // For example, 3 laps shows 3/3 and not 4/3.
                if (laps[player] <= lap4Win) {
                    sb.append(laps[player]);
                } else {
                    sb.append(lap4Win);
                }
                sb.append('/');
                sb.append(lap4Win);                
                drawDigits(g, sb.toString(), 155, 15);
            }            
            
            if (dirty || (lastTotalTime != this.totalTime)) {
                lastTotalTime = this.totalTime;
                ImageUtil.drawRegionAligned(g, panelNumeric, 52, 0, 17, 6, 65, 7, Graphics.TOP | Graphics.LEFT);                
                drawDigits(g, formatTime(t), 65, 15);
            }            
            
            if (dirty || (lastRank != rank[player])) {
                lastRank = rank[player];                
                ImageUtil.drawRegionAligned(g, panelNumeric, 69, 0, 16, 6, 115, 7, Graphics.TOP | Graphics.LEFT);
                sb.setLength(0);
                sb.append(rank[player]);
                sb.append('/');
                sb.append(player + 1);                
                drawDigits(g, sb.toString(), 115, 15);
                dirty = false;
            }
        }
        g.translate(0, -panelOverlayY);
        // The trophy image appears only for the top three; icon 22 picks the sprite row for the
        // final rank.
        if (sceneId == 6) {
            g.setClip(0, 0, gameWidth, gameHeight);
            if (rank[player] <= 3) {                
                ImageUtil.drawRegionAligned(g, panelGameOverImage, 0, 0, panelGameOverImage.getWidth(), panelGameOverImage.getHeight(), W / 2, H / 2 + panelHeight / 2 - panelFont.lineHeight * 7 / 10 + 20, Graphics.BOTTOM | Graphics.HCENTER);
            }            
            drawHudIcon(g, W / 2, H / 2 + panelHeight / 2 + 5, Graphics.BOTTOM | Graphics.HCENTER, 22);            
            int cont = H / 2 + panelHeight / 2 - 10;
            panelFont.drawString(g, StreetBiker.getString(66), W / 2, cont, Graphics.VCENTER | Graphics.HCENTER);
            cont += panelFont.lineHeight / 2;            
            g.setColor(0xffffff);
            g.drawLine(W / 2 - 40, cont, W / 2 + 38, cont);
            cont++;            
            g.setColor(0x0);
            g.drawLine(W / 2 - 39, cont, W / 2 + 39, cont);
            cont += panelFont.lineHeight / 2 + 2;            
            // Index of the fastest recorded lap; the first entry wins ties.
            int minor = 0;
            for (int i = 0; i < bestLap.length; i++) {
                if (bestLap[i] < bestLap[minor]) {
                    minor = i;
                }
            }            
            panelFont.drawString(g, StreetBiker.getString(68) + "  " + formatTime(raceTime), W / 2, cont, Graphics.VCENTER | Graphics.HCENTER);
            cont += panelFont.lineHeight / 2;
            g.setColor(0xffffff);
            g.drawLine(W / 2 - 40, cont, W / 2 + 38, cont);
            cont++;
            g.setColor(0x0);
            g.drawLine(W / 2 - 39, cont, W / 2 + 39, cont);
            cont += panelFont.lineHeight / 2 + 2;            
            panelFont.drawString(g, StreetBiker.getString(83), W / 2, cont, Graphics.VCENTER | Graphics.HCENTER);
            cont += panelFont.lineHeight;
            panelFont.drawString(g, StreetBiker.getString(67) + " " + (minor + 1) + "  " + formatTime(bestLap[minor]), W / 2, cont, Graphics.VCENTER | Graphics.HCENTER);            
            // The race time equal to the first stored record marks a new record. While
            // podiumResult is above 0 the message alternates every 2048 ms with string 26 or 27.
            if (raceTime == GameConfig.getInstance().getTimes(levelId)[0]) {
                boolean blink = true;
                if (podiumResult > 0 && (System.currentTimeMillis() & 2048) == 0l) {
                    blink = false;
                }
                if (blink) {
                    panelFont.drawString(g, StreetBiker.getString(82), W / 2, H / 2 + panelHeight / 2 - 3 * panelFont.lineHeight + 2, Graphics.VCENTER | Graphics.HCENTER);
                } else if (podiumResult == 1) {
                    panelFont.drawString(g, StreetBiker.getString(26), W / 2, H / 2 + panelHeight / 2 - 3 * panelFont.lineHeight + 2, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    panelFont.drawString(g, StreetBiker.getString(27), W / 2, H / 2 + panelHeight / 2 - 3 * panelFont.lineHeight + 2, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }        
        if (kill) {
            running = false;
            gameMode = sceneId;
            // saveGame reads riders and the other race arrays, so it must run before
            // releaseResources nulls them. gameMode is captured first because releaseResources
            // also resets sceneId.
            saveGame();
            releaseResources();
            GameConfig.getInstance().raceLeft = true;            
            if (GameConfig.getInstance().musicEnabled) {
                try {
                    SoundManager.stopAll();                    
                } catch (Throwable ex) {
                }
            }
            // Hands control to screen index 5 once the race is saved and released.
            StreetBiker.instance.onIndexChanged(5);
        }
    }
    /**
     * In scene 2 the star key asks for a respawn, and bits 0x4000 or 0x2000 quit the race. On the
     * results screen bits 0x4000 or 0x100 leave.
     */
    public final void keyPressed(int keyState, int key) {
        if (sceneId == 2) {
            if (key == Canvas.KEY_STAR) {
                // markRespawn ignores the request while the vehicle's recentlyHit flag is set.
                markRespawn(player);
            }
            if ((keyState & 0x4000) != 0 || (keyState & 0x2000) != 0) {
                requestFinish();
                return;
            }
        } else if (sceneId == 6) {
            if ((keyState & 0x4000) != 0 || (keyState & 0x100) != 0) {
                setState(20);
            }
        }
    }
    /**
     * Outside the countdown it asks to finish, but requestFinish acts only in scene 2, so hiding
     * mid-race saves and quits on the next paint.
     */
    public final void pause() {
        if (sceneId != 1) {
            requestFinish();
        }
    }
    
    /**
     * Forces a full map and panel redraw after being hidden, and restarts music if the race is
     * running.
     */
    public final void resume() {
        TileMap.invalidate();
        dirty = true;
        repaint = true;
        if (sceneId == 2 && GameConfig.getInstance().musicEnabled) {
            SoundManager.play(StreetBiker.getMusicId(1), -1);
        }
    }
    /**
     * Loading runs on a separate thread; running stays false until run finishes, so paint and
     * update wait for it.
     */
    public final void start() {
    	new Thread(this).start();
    }
    /**
     * The first show loads the race; showing it again resumes it.
     */
    public final void showNotify() {
        // riders[player] is still null before run builds the vehicles, so the first show starts
        // loading.
        if (riders[player] == null) {
            start();
        } else {
            resume();
        }
    }
    public final void hideNotify() {
        pause();
    }
    /**
     * A race is finished once its resources are released.
     */
    public final boolean isFinished() {
        // releaseResources nulls riders, so this is true only after the race has been released.
        return riders == null;
    }
    /**
     * Advances the race by elapsed milliseconds in this order: respawns and ranks, checkpoint
     * touches, skipped checkpoint or wrong-way checks, then waypoint steering, movement and
     * collisions for each vehicle.
     */
    private void updateRace(long elapsed) {
        if (sceneId == 2 || sceneId == 3) {            
            time += elapsed;
            playTime += elapsed;
            endLap += elapsed;
            if (laps[player] > 0) {
                // Only advances once the player has crossed the start, so lap times count from
                // that first crossing.
                runningTime += elapsed;
            }
            
            if (sceneId == 2) {
                for (int i = 0; i <= player; i++) {                    
                    if (respawnPending[i]) {
                        // put the vehicle back at its last checkpoint, facing the next waypoint
                        respawnPending[i] = false;
                        // checkpointsPassed counts checkpoints passed, so the one before the current
                        // target is the last one reached. Adding the length keeps the index at
                        // length - 1 when the count is 0.
                        byte[] tmpT = checkpoints[((checkpointsPassed[i] - 1) + checkpoints.length) % checkpoints.length];
                        // Respawns at the middle of the checkpoint rectangle. Example {10, 4, 6,
                        // 2}: posX = (10 + 3) << 13 = 106496, which is pixel 104.
                        riders[i].posX = ((tmpT[0] + (tmpT[2] / 2)) << 13);
                        riders[i].posY = ((tmpT[1] + (tmpT[3] / 2)) << 13);
                        
                        // Finds the waypoint nearest the respawn point by Manhattan distance in
                        // tiles. A bestDist of 0 counts as not set yet, and the loop stops early
                        // on a waypoint at distance 0.
                        long bestDist = 0, dist = 1;
                        int nearest = 0;
                        for (int r = 0; r < waypoints.length && dist != 0; r++) {
                            dist = Math.abs(waypoints[r][0] - (riders[i].posX >> 13)) + Math.abs(waypoints[r][1] - (riders[i].posY >> 13));
                            if ((bestDist == 0) || dist < bestDist) {
                                bestDist = dist;
                                nearest = r;
                            }
                        }
                        if ((waypoints.length > 0)) {
                            // The vehicle aims at the waypoint after the nearest one, wrapping at
                            // the end of the list.
                            nearest++;
                            int next = nearest % waypoints.length;
                            nextWaypoint[i] = next;                            
                            riders[i].angle = riders[i].directionTo(waypoints[next][0] << 13, waypoints[next][1] << 13) << 10;
                        }                        
                        riders[i].velocityX = 0l;
                        riders[i].velocityY = 0l;
                        // Resetting checkpointTime restarts the skipped-checkpoint and stall
                        // timers for this vehicle.
                        checkpointTime[i] = runningTime;
                        riders[i].lastHitTime = runningTime;
                        riders[i].trailActive = false;
                        // While this stays set, markRespawn ignores further requests for this
                        // vehicle.
                        riders[i].recentlyHit = true;
                        riders[i].boosting = false;
                        riders[i].boostPhase = 0;
                        riders[i].turnTimer = 0;                        
                        if (i == player) {
                            wrongWay = false;
                            TileMap.invalidate();
                        }
                    }                    
                    
                    // race position: laps first, then checkpoints, then distance to the checkpoint
                    int ran = 1;
                    checkpointIndex = checkpointsPassed[i] % checkpoints.length;
                    deltaX = ((checkpoints[checkpointIndex][0] + (checkpoints[checkpointIndex][2] / 2)) << 13) - riders[i].posX;
                    deltaY = ((checkpoints[checkpointIndex][1] + (checkpoints[checkpointIndex][3] / 2)) << 13) - riders[i].posY;
                    // Squares are shifted down by 10 before the curve to keep the sum within long
                    // range for pixel << 10 deltas.
                    distance = Vehicle.distanceCurve(((deltaX * deltaX) >> 10) + ((deltaY * deltaY) >> 10));
                    for (int j = 0; j <= player; j++) {
                        if (j == i) {
                            continue;
                        }
                        // Each rider counted as ahead adds 1. On the same lap and the same target,
                        // the farther one is behind. Otherwise a lower target index is behind,
                        // except that target 0 means the lap is about to close and counts as
                        // furthest ahead. Example with 8 checkpoints: a rider on target 5 counts
                        // one on target 0 as ahead. Equal distances count neither rider, so two
                        // riders can share a rank.
                        if (laps[i] == laps[j]) {                            
                            otherCheckpointIndex = checkpointsPassed[j] % checkpoints.length;
                            if (checkpointIndex == otherCheckpointIndex) {
                                deltaX = ((checkpoints[otherCheckpointIndex][0] + (checkpoints[otherCheckpointIndex][2] / 2)) << 13) - riders[j].posX;
                                deltaY = ((checkpoints[otherCheckpointIndex][1] + checkpoints[otherCheckpointIndex][3] / 2) << 13) - riders[j].posY;
                                otherDistance = Vehicle.distanceCurve(((deltaX * deltaX) >> 10) + (deltaY * deltaY >> 10));
                                if (distance > otherDistance) {
                                    ran++;
                                }
                            } else if ((checkpointIndex < otherCheckpointIndex) && (checkpointIndex != 0)) {
                                ran++;
                            } else if ((checkpointIndex > otherCheckpointIndex) && (otherCheckpointIndex == 0)) {
                                ran++;
                            }                        
                        } else if (laps[i] < laps[j]) {
                            ran++;
                        }
                    }
                    
                    rank[i] = ran;
                }
            }            
            for (int i = 0; i <= player; i++) {
                int cpIndex = checkpointsPassed[i] % checkpoints.length;                
                // Hit test with a 10-pixel margin on each side. Example checkpoint {10, 4, 2, 3}
                // spans x pixels 80 to 96, so posX pixels 71 to 105 pass.
                if ((int) ((riders[i].posX >> 10) + 10) > (checkpoints[cpIndex][0] << 3) && (int) ((riders[i].posX >> 10) - 10) < ((checkpoints[cpIndex][0] + checkpoints[cpIndex][2]) << 3) && (int) ((riders[i].posY >> 10) + 10) > (checkpoints[cpIndex][1] << 3) && (int) ((riders[i].posY >> 10) - 10) < ((checkpoints[cpIndex][1] + checkpoints[cpIndex][3]) << 3)) {
                    // A target of checkpoint 0 means crossing the line, and the very first touch
                    // at the start counts as lap 1.
                    if (checkpointsPassed[i] % checkpoints.length == 0) {
                        laps[i] += 1;                        
                        if (i == player) {
                            if (laps[i] > 1) {
                                // Crossing into lap 2 stores the first lap at index 0, and so on.
                                bestLap[laps[i] - 2] = endLap;
                            }
                            endLap = 0l;
                            raceTime = 0l;
                            // Sums every slot, so laps not yet finished add 0 on a new race.
                            for (int j = 0; j < lap4Win; j++) {
                                raceTime += bestLap[j];
                            }                            
                            // The finish comes on the crossing after the last lap. With 3 laps,
                            // laps reaches 4 and scene 3 begins.
                            if (laps[player] > lap4Win && sceneId == 2) {
                                setState(3);
                            }
                        }
                    }
                    checkpointsPassed[i]++;
                    checkpointTime[i] = runningTime;
                    // After each checkpoint an AI rider's pace is set from its rank relative to
                    // the player.
                    if (i < player) {
                        if (rank[i] < rank[player]) {
                            riders[i].speedScale = slowSpeed - i * speedStep;
                        } else if (rank[i] > (rank[player] + 1)) {
                            riders[i].speedScale = fastSpeed + i * speedStep;
                        } else {
                            riders[i].speedScale = baseSpeed;
                        }
                    } else {
                        missedCheckpoint = false;
                        wrongWay = false;
                    }
                }
            }            
            // This check runs only after more than 2500 ms without a proper checkpoint. It scans
            // every checkpoint except the current target and the two just passed. Example with 10
            // checkpoints and target 4: it scans 5..9, 0 and 1. Touching 0 or 1 (more than half a
            // lap ahead) sets wrongWay. Touching 5..9 counts as a skipped checkpoint and respawns the
            // player.
            if ((runningTime - checkpointTime[player]) > 2500l) {
                // The loop runs from target + 1 to target + length - 3, covering every checkpoint
                // but the target and the two before it.
                for (int i = checkpointsPassed[player] + 1; i <= (checkpointsPassed[player] + checkpoints.length - 3); i++) {
                    int cpIndex = i % checkpoints.length;                    
                    if ((int) ((riders[player].posX >> 10) + 10) > (checkpoints[cpIndex][0] << 3) && (int) ((riders[player].posX >> 10) - 10) < ((checkpoints[cpIndex][0] + checkpoints[cpIndex][2]) << 3) && (int) ((riders[player].posY >> 10) + 10) > (checkpoints[cpIndex][1] << 3) && (int) ((riders[player].posY >> 10) - 10) < ((checkpoints[cpIndex][1] + checkpoints[cpIndex][3]) << 3)) {
                        if (!wrongWay) {
                            // Recorded only on the first detection, so a continuing wrong-way run
                            // does not restart the message timer.
                            crashDelay = endLap;
                        }                        
                        if (i - checkpointsPassed[player] > (checkpoints.length / 2)) {
                            wrongWay = true;
                        } else {                            
                            markRespawn(player);
                            TileMap.invalidate();
                            missedCheckpoint = true;
                        }
                    }
                }
            }            
            for (int i = 0; i <= player; i++) {                
                // Reaching within 3 tiles of the waypoint advances to the next one. Example
                // waypoint (20, 10): x pixels 137 to 183 pass.
                if (((int) (riders[i].posX >> 10) > ((waypoints[nextWaypoint[i]][0] - 3) << 3) && (int) (riders[i].posX >> 10) < ((waypoints[nextWaypoint[i]][0] + 3) << 3) && (int) (riders[i].posY >> 10) > ((waypoints[nextWaypoint[i]][1] - 3) << 3) && (int) (riders[i].posY >> 10) < ((waypoints[nextWaypoint[i]][1] + 3) << 3))) {
                    nextWaypoint[i] = (nextWaypoint[i] + 1) % waypoints.length;
                }                
                // AI riders always steer themselves; in scene 3 the player's vehicle is steered
                // too, to drive the finish lap.
                if (i < player || sceneId == 3) {
                    riders[i].steerToward(waypoints[nextWaypoint[i]][0], waypoints[nextWaypoint[i]][1]);
                }                
                riders[i].update(elapsed);                
                
                // Each pair is tested once, since j starts after i.
                for (int j = i + 1; j <= player; j++) {
                    if (!riders[i].collidesWith(riders[j])) {
                        continue;
                    }
                    if ((i == player) || (j == player)) {
                        playWarning();
                    }                    
                    
                    collisionAngle = riders[i].directionTo(riders[j].posX, riders[j].posY);                    
                    relativeVelX = Math.abs(riders[i].velocityX - riders[j].velocityX);
                    relativeVelY = Math.abs(riders[i].velocityY - riders[j].velocityY);                    
                    impactSpeed = Vehicle.distanceCurve(relativeVelX * relativeVelX + relativeVelY * relativeVelY);
                    // A minimum impact strength means even slow touches push the vehicles apart.
                    if (impactSpeed < 100000l) {
                        impactSpeed = 100000l;
                    }                    
                    // Equal and opposite pushes along the line between the vehicles, scaled by
                    // elapsed. Example: elapsed 40, a table entry of 1024 and impact 100000 give
                    // (40 * 1024 * 100000 >> 14) / 7 = 35714.
                    riders[i].velocityX -= (((elapsed * Vehicle.cosTable[collisionAngle] * impactSpeed) >> 14) / 7l);
                    riders[i].velocityY += (((elapsed * Vehicle.sinTable[collisionAngle] * impactSpeed) >> 14) / 7l);
                    riders[j].velocityX += (((elapsed * Vehicle.cosTable[collisionAngle] * impactSpeed) >> 14) / 7l);
                    riders[j].velocityY -= (((elapsed * Vehicle.sinTable[collisionAngle] * impactSpeed) >> 14) / 7l);
                }
            }            
            // endLap went back to 0 at the final crossing, so scene 3 lasts 5000 ms before the
            // results.
            if ((sceneId == 3) && endLap > 5000l) {
                setState(6);
                return;
            }
        } else if (sceneId == 1) {            
            // Music starts once, on the first countdown step, and the race begins after 5000 ms.
            time += elapsed;
            if (!musicPlayed && GameConfig.getInstance().musicEnabled) {
                SoundManager.play(StreetBiker.getMusicId(1), -1);
                musicPlayed = true;
            }
            if (time > 5000l) {
                setState(2);
                return;
            }
        } else if (sceneId == 6) {            
            dirty = true;
        }
    }    
    /**
     * Respawn is deferred to the next racing step of updateRace through respawnPending.
     */
    private void markRespawn(int car) {
        if (riders[car].recentlyHit) {
            return;
        }
        respawnPending[car] = true;
    }
    
    private void requestFinish() {
        if (sceneId == 2) {
            kill = true;
        }
    }
    /**
     * Runs the work for each scene change and then stores the new sceneId. Scene 3 starts the
     * finish music, scene 6 records results and config, and scene 20 releases everything and
     * leaves.
     */
    private void setState(int mode) {
        System.gc();
        switch (mode) {
            case 3:                
                nextWaypoint[player] = 0;                
                if (GameConfig.getInstance().musicEnabled) {
                    SoundManager.play(StreetBiker.getMusicId(2), 1);
                }
                break;
            case 6: {
                int place = -1;
                long[] times = GameConfig.getInstance().getTimes(levelId);
                long[] d = GameConfig.getInstance().getBestLaps(levelId);
                // Keeps the lowest slot whose stored time is above raceTime, then shifts the
                // slower times down and drops the last. Example: {60000, 70000, 80000} with
                // raceTime 65000 gives {60000, 65000, 70000}.
                for (int i = 2; i >= 0; i--) {                    
                    if (raceTime < times[i]) {
                        place = i;
                    }
                }                
                if (place != -1) {
                    long shifted = (int) raceTime;
                    for (int i = place; i < 3; i++) {
                        long se = times[i];
                        times[i] = shifted;
                        shifted = se;
                    }                    
                    int curT = 0;
                    for (int i = 0; i < bestLap.length; i++) {
                        if (bestLap[i] < bestLap[curT]) {
                            curT = i;
                        }
                    }                    
                    // The fastest lap goes into the best-lap slot only when the race placed in the
                    // top three and beat it.
                    if (bestLap[curT] < d[0]) {
                        d[0] = bestLap[curT];
                    }
                }                
                if (rank[player] == 1) {                    
                    podiumResult = GameConfig.getInstance().advanceStep(levelId);
                }
                GameConfig.getInstance().save();
                // The flag image is only needed in scene 3, so it is released here.
                finishImage = null;                
                sceneId = mode;
                repaint = true;
                break;
            }
            case 20:
                SoundManager.stopAll();
                StreetBiker.raceMusicId = SoundManager.release(StreetBiker.raceMusicId);
                StreetBiker.raceOverMusicId = SoundManager.release(StreetBiker.raceOverMusicId);
                // Leaving from the results screen releases without saving and switches to screen
                // index 21.
                releaseResources();
                StreetBiker.instance.onIndexChanged(21);
                break;
        }
        // For scene 20 this runs after releaseResources reset sceneId to 1. running is false by
        // then, so no repaint is requested.
        sceneId = mode;
        if (running) {
            repaint = true;
        }
    }
    /**
     * Nulls the static and per-race references so they can be collected. Nulling riders is what
     * makes isFinished report true.
     */
    private void releaseResources() {
        running = false;
        TileMap.tileSheet = null;
        TileMap.buffer = null;
        TileMap.bufferGraphics = null;
        TileMap.tiles = null;
        speedometerImage = null;
        lightsImage = null;
        finishImage = null;
        positionImage = null;
        minimapImage = null;
        checkpoints = null;
        waypoints = null;
        panelNumeric = null;
        panelRadarImage = null;
        riders = null;
        trackMap = null;
        panelGameOverImage = null;
        tunnels = null;
        tunnelEntries = null;
        sceneId = 1;
        StreetBiker.clearImages();
        BitmapFont.clearCache();
        System.gc();
    }    
    /**
     * Looks up a source rectangle and sheet for the id, then converts the anchor to a top-left
     * corner by hand before drawing. Example: BOTTOM at y = gameHeight subtracts the image height
     * so its bottom edge sits on the canvas edge. Ids 1 to 4 have no sheet, so only the position
     * math runs.
     */
    private static void drawHudIcon(Graphics g, int x, int y, int anchor, int id) {
        int dx = 0, dy = 0, w = 0, h = 0;
        Image tile = null;
        switch (id) {
            case 1:
                h = 8;
                w = 5;
                dx = 5;
                dy = 30;
                tile = null;
                break;
            case 2:
                h = 8;
                w = 5;
                dx = 0;
                dy = 30;
                tile = null;
                break;
            case 3:
                h = 15;
                w = 19;
                dx = 0;
                dy = 0;
                tile = null;
                break;
            case 4:
                h = 15;
                w = 19;
                dx = 0;
                dy = 15;
                tile = null;
                break;
            case 5:
                if (speedometerImage != null) {
                    h = speedometerImage.getHeight();
                    w = speedometerImage.getWidth();
                    dx = 0;
                    dy = 0;
                }
                tile = speedometerImage;
                break;
            case 6:
                w = 72;
                h = 40;
                dx = 0;
                dy = 0;
                tile = lightsImage;
                break;
            case 7:
                w = 16;
                h = 16;
                dx = 0;
                dy = 40;
                tile = lightsImage;
                x += 8;
                y += 19;
                break;
            case 8:
                w = 16;
                h = 16;
                dx = 16;
                dy = 40;
                tile = lightsImage;
                x += 28;
                y += 19;
                break;
            case 9:
                w = 16;
                h = 16;
                dx = 32;
                dy = 40;
                tile = lightsImage;
                x += 48;
                y += 19;
                break;
            case 12:
                w = 10;
                h = 8;
                dx = 48;
                dy = 40;
                tile = lightsImage;
                break;
            case 22:
                w = 44;
                h = 62;                
                // A fourth-place result shows only 13 rows of its 62-row cell, moved up 27 pixels.
                if (rank[player] == 4) {
                    h = 13;
                    y -= 27;
                }
                dx = 0;
                dy = (rank[player] - 1) * 62;
                tile = positionImage;
                break;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if (tile == null) {
            return;
        }        
        ImageUtil.drawRegionAligned(g, tile, dx, dy, w, h, x, y, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Formats milliseconds as m:ss.cc, with minutes not padded. Example: 83456 gives 1:23.45.
     */
    public static String formatTime(long v) {        
        sb.setLength(0);
        sb.append(v / 60000l);
        sb.append(':');
        sb.append((v / 10000l) % 6l);
        sb.append((v / 1000l) % 10l);
        sb.append('.');
        sb.append((v / 100l) % 10l);
        sb.append((v / 10l) % 10l);
        return sb.toString();
    }    
    /**
     * Draws 4 by 7 glyphs from the top row of panelNumeric with a 5-pixel advance: digits map to
     * cells 0 to 9, ':' to 10, '.' to 11 and '/' to 12. Any other character fails the range check
     * and is skipped.
     */
    private static void drawDigits(Graphics g, String str, int x, int y) {
        for (int i = 0; i < str.length(); i++) {
            char ch;
            int imgX;
            switch (ch = str.charAt(i)) {
                case '.':
                    imgX = 11;
                    break;
                case ':':
                    imgX = 10;
                    break;
                case '/':
                    imgX = 12;
                    break;
                default:
                    imgX = ch - '0';
                    break;
            }
            if (imgX >= 0 && imgX < 13) {
                ImageUtil.drawRegionAligned(g, panelNumeric, imgX * 4, 0, 4, 7, x + i * 5, 15, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    /**
     * Called with the frame time; totalTime advances even before loading finishes.
     */
    public final void update(long deltaTime, long frameTime) {
        totalTime += deltaTime;
        if (running) {
            // Key bit 4 turns with 20 and bit 0x20 with -20; if both are held, bit 4 wins.
            if ((MainCanvas.keyState & 4) == 4) {
                riders[player].setTurn(20);
            } else if ((MainCanvas.keyState & 0x20) == 32) {
                riders[player].setTurn(-20);
            } else {
                riders[player].setTurn(0);
            }            
            // Long frames are split into two half steps so that vehicles move less per step before
            // the checkpoint and collision tests. Example: 100 ms runs as two 50 ms steps.
            if (deltaTime < 75) {
                updateRace(deltaTime);
            } else {
                updateRace(deltaTime / 2);
                updateRace(deltaTime / 2);
            }
            repaint = true;
        }
    }
    /**
     * Returns the flag and clears it in one call, so each requested repaint is reported once.
     */
    public final boolean needsRepaint() {
        if (this.repaint) {
            repaint = false;
            return true;
        }
        return false;
    }
    public final void setSize(int width, int height) {
        gameWidth = width;
        gameHeight = height;
        W = gameWidth;
        // The map area is the canvas minus the panel, and the panel starts right below it.
        panelOverlayY = H = gameHeight - panelHeight;
    }
    /**
     * Writes fields in the exact order run reads them back. raceSaved is set only after every
     * write and close succeed.
     */
    private void saveGame() {
        DataOutputStream dos = Storage.openOutput("SAVE_GAME");
        try {
            dos.writeInt(sceneId);
            dos.writeInt(gameMode);
            dos.writeLong(time);
            dos.writeLong(runningTime);
            dos.writeLong(totalTime);
            dos.writeLong(raceTime);
            dos.writeLong(endLap);
            dos.writeLong(crashDelay);
            dos.writeBoolean(missedCheckpoint);
            dos.writeBoolean(wrongWay);
            dos.writeInt(lap4Win);
            for (int i = 0; i < lap4Win; i++) {
                dos.writeLong(bestLap[i]);
            }
            for (int i = 0; i < riders.length; i++) {
                riders[i].saveState(dos);
                dos.writeInt(rank[i]);
                dos.writeLong(checkpointTime[i]);
                dos.writeInt(checkpointsPassed[i]);
                dos.writeInt(nextWaypoint[i]);
                dos.writeInt(laps[i]);
                dos.writeBoolean(respawnPending[i]);
            }
            dos.writeInt(cameraMoveX);
            dos.writeInt(cameraMoveY);
            dos.writeInt(levelId);
            dos.close();
            GameConfig.getInstance().raceSaved = true;
            GameConfig.getInstance().save();
        } catch (IOException ex) {
        }
    }
    public static void playWarning() {
        if (GameConfig.getInstance().vibrationEnabled) {
            // Vibrates for 200 ms on player collisions when vibration is enabled.
            SoundManager.vibrate(200);
        }
    }
    
    public final void dispose() {
        releaseResources();
    }
}
