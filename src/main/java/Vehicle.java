/*
 * Simulates one car on a tile track in fixed point: positions are pixels times 1024 and angle is
 * heading times 1024, with 64 headings per turn. update(m) is the per-step routine, with m in
 * milliseconds. It clamps and integrates velocity from the grip and drag of the last surface,
 * moves the car in two half-steps against the map edges, barrier tiles and tunnel walls, then ages
 * and spawns skid and dust particles, tracks tunnel entry and exit, turns the angle, and picks the
 * sprite frame and hit box. setTurn and steerToward set turnRate, which the next update reads, and
 * draw renders from the screen position, frame and hit box left by that update. saveState and
 * loadState must write and read the same fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Vehicle {

    /**
     * Sine scaled by 1024 over 64 steps: index 16 gives 1024, index 32 gives 0, index 48 gives
     * -1024.
     */
    public static final short[] sinTable = { 0, 100, 199, 297, 391, 482, 568, 649, 724,
					     791, 851, 903, 946, 979, 1004, 1019, 1024, 1019, 1004,
					     979, 946, 903, 851, 791, 724, 649, 568, 482, 391, 297,
					     199, 100, 0, -100, -199, -297, -391, -482, -568, -649,
					     -724, -791, -851, -903, -946, -979, -1004, -1019, -1024,
					     -1019, -1004, -979, -946, -903, -851, -791, -724, -649,
					     -568, -482, -391, -297, -199, -100 };

    /**
     * Same curve shifted by 16 steps, so cosTable[i] equals sinTable[(i + 16) % 64].
     */
    public static final short[] cosTable = { 1024, 1019, 1004, 979, 946, 903, 851, 791, 724,
					     649, 568, 482, 391, 297, 199, 100, 0, -100, -199, -297,
					     -391, -482, -568, -649, -724, -791, -851, -903, -946,
					     -979, -1004, -1019, -1024, -1019, -1004, -979, -946, -903,
					     -851, -791, -724, -649, -568, -482, -391, -297, -199, -100,
					     0, 100, 199, 297, 391, 482, 568, 649, 724, 791, 851, 903,
					     946, 979, 1004, 1019 };

    private int heading = 0; // Heading, 0-63
  
    /**
     * Set to 20, -20 or 0; update adds it to angle, scaled by elapsed milliseconds.
     */
    private int turnRate; // Turn rate
  	
    /**
     * Milliseconds since the turn direction last changed. Turning caps it at 750, and driving
     * straight drains it in 100 ms steps.
     */
    public int turnTimer; // Duration of current turn

    /**
     * Velocities are position units per second: each update moves the car by velocity * m / 1000
     * in total.
     */
    public long angle, velocityX, velocityY, posX;
    /**
     * 1024 acts as a factor of 1.0 on the surface grip in the acceleration term.
     */
    public long posY, speedScale = 1024;
    /**
     * Grip and drag come from surfaceParams for the tile under the car at the end of each update;
     * dragForce is recomputed from them every step.
     */
    private long surfaceGrip = 0, surfaceDrag = 0,
	dragForce = 0;
    private int turnDelta = 0;
  
    public boolean isPlayer = false;

    public boolean trailActive = false;
    /**
     * Only entries 0 and 1, the trail point in pixels, are set or read; all four entries are saved
     * and loaded.
     */
    private int[] prevTrailXY = new int[4];
    private int[] trailXY = new int[4];
  
    public long lastHitTime = 0;
    public boolean recentlyHit = false, inTunnel = false;
  
    /**
     * Rectangles in 8-pixel tile units as x, y, width, height. After tunnel entry they point at
     * the Game.tunnels and Game.tunnelEntries arrays themselves.
     */
    private byte[] obstacleRect = new byte[4], tunnelEntry = new byte[4];
    private boolean hitFromSide = false;

    /**
     * Only read by distanceCurve, which interpolates linearly between neighbouring entries.
     */
    private static short[] distanceTable = { 0, 320, 452, 554, 640, 715, 783, 846, 905, 960,
					     1011, 1061, 1108, 1153, 1197, 1239, 1280, 1319, 1357, 1394,
					     1431, 1466, 1500 };

    /**
     * Each row holds x, y, x velocity, y velocity, age in ms plus one (0 means free), and the
     * sprite row. The array is used as a ring of 8 slots.
     */
    private long[][] skidMarks = new long[8][6];
    private int skidIndex = 0, skidLife = 450;
    private int skidTimer = 0;

    /**
     * Same layout as skidMarks, with 16 slots. Dust velocities are never set here, so they stay
     * zero and dust does not drift.
     */
    private long[][] dustParticles = new long[16][6];
    private int dustIndex = 0, dustLife = 200;
    private int dustTimer = 0;

    private int surfaceType;
    public boolean boosting;
    private boolean boostIsBlue;
    public int boostPhase = 0;
    private long boostTimer;
    private int lastTurn;

    // Grip and drag per tile type
    private static long[][] surfaceParams = { { 500, 60 },
					      {  120, 50 },
					      {  200, 50 },
					      {  60, 23 },
					      {  100, 30 },
					      {  100, 100 },
					      { 220, 56 },
					      {  60, 15 },
					      {  60, 50 },
					      {  60, 15 }
    };

    /**
     * Colours indexed by tile type, used by draw to paint the turning trail onto the map buffer.
     */
    private static int[] mapColors = { 2236962, 7362354, 5257248, 8178943, 16764711,
				       16711680, 6710886, 0, 2236962, 0 };

    private SpriteSheet skidSprite,
	dustSprite;
    private Image sheet;
    public int screenX, screenY;
    private int[] frames = null;
    /**
     * hitWidth and hitHeight are compared as right and bottom edge offsets from screenX/screenY,
     * not as sizes; update rewrites all four from the heading.
     */
    private int frameIndex = 0, framesPerRow = 0, frameStep = 0,
	hitLeft = 2, hitTop = 2, hitWidth = 14, hitHeight = 14;
	
    /**
     * The default frames table has 9 entries and the sheet has 8 cells per row of 16x16 images.
     */
    public Vehicle(Image sheet, SpriteSheet b, SpriteSheet d) {
	this.frames = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	this.framesPerRow = 8;
	this.frameStep = 4;
	this.sheet = sheet;
	this.skidSprite = b;
	this.dustSprite = d;
    }

    /**
     * Writes a fixed field sequence; loadState reads it back in exactly this order, so any added
     * field must go into both at the same place.
     */
    public final void saveState(DataOutputStream d) throws IOException {
	d.writeInt(heading);
	d.writeInt(turnRate);
	d.writeInt(turnTimer);
	d.writeInt(lastTurn);
	d.writeInt(turnDelta);
	d.writeBoolean(trailActive);
	d.writeLong(angle);
	d.writeLong(velocityX);
	d.writeLong(velocityY);
	d.writeLong(posX);
	d.writeLong(posY);
	d.writeLong(speedScale);
	d.writeLong(surfaceGrip);
	d.writeLong(surfaceDrag);
	d.writeLong(dragForce);
	d.writeBoolean(isPlayer);
  		
	// Loops to the shorter array length (4) and interleaves previous and current trail values.
	for (int i = 0; i < ((prevTrailXY.length > trailXY.length) ? trailXY.length : prevTrailXY.length); i++) {
	    d.writeInt(prevTrailXY[i]);
	    d.writeInt(trailXY[i]);
	}
  		
	d.writeLong(lastHitTime);
	d.writeBoolean(recentlyHit);
	d.writeBoolean(inTunnel);
  		
	for (int i = 0; i < 4; i++)
	    d.writeByte(obstacleRect[i]);
  		
	for (int i = 0; i < 4; i++)
	    d.writeByte(tunnelEntry[i]);
  		
	d.writeBoolean(hitFromSide);
  		
	for (int i = 0; i < skidMarks.length; i++) {
	    for (int l = 0; l < skidMarks[i].length; l++)
		d.writeLong(skidMarks[i][l]);
	}

	d.writeInt(skidIndex);
	d.writeInt(skidLife);
	d.writeInt(skidTimer);
	d.writeInt(surfaceType);
  		
	d.writeBoolean(boosting);
	d.writeBoolean(boostIsBlue);
	d.writeInt(boostPhase);
	d.writeLong(boostTimer);
    }

    /**
     * Reads fields in the order saveState writes them. It replaces the two rectangle arrays, so
     * after a load they no longer point at Game's tunnel arrays.
     */
    public final void loadState(DataInputStream d) throws IOException {
	heading = d.readInt();
	turnRate = d.readInt();
	turnTimer = d.readInt();
	lastTurn = d.readInt();
	turnDelta = d.readInt();
	trailActive = d.readBoolean();
	angle = d.readLong();
	velocityX = d.readLong();
	velocityY = d.readLong();
	posX = d.readLong();
	posY = d.readLong();
	speedScale = d.readLong();
	surfaceGrip = d.readLong();
	surfaceDrag = d.readLong();
	dragForce = d.readLong();
	isPlayer = d.readBoolean();
  		
	for (int i = 0; i < ((prevTrailXY.length > trailXY.length) ? trailXY.length : prevTrailXY.length); i++) {
	    prevTrailXY[i] = d.readInt();
	    trailXY[i] = d.readInt();
	}
  		
	lastHitTime = d.readLong();
	recentlyHit = d.readBoolean();
	inTunnel = d.readBoolean();
	// Fresh arrays keep the loaded rectangle from writing into a shared Game.tunnels entry
	// that obstacleRect may still point to.
	obstacleRect = new byte[4];
	  		
	for (int i = 0; i < obstacleRect.length; i++)
	    obstacleRect[i] = d.readByte();
		  		
	tunnelEntry = new byte[4];
		  		
	for (int i = 0; i < tunnelEntry.length; i++)
	    tunnelEntry[i] = d.readByte();
		  		
	hitFromSide = d.readBoolean();
		  		
	for (int i = 0; i < skidMarks.length; i++) {
	    for (int l = 0; l < skidMarks[i].length; l++)
		skidMarks[i][l] = d.readLong();
	}
		  		
	skidIndex = d.readInt();
	skidLife = d.readInt();
	skidTimer = d.readInt();
	surfaceType = d.readInt();
  		
	boosting = d.readBoolean();
	boostIsBlue = d.readBoolean();
	boostPhase = d.readInt();
	boostTimer = d.readLong();
    }
	
    /**
     * Each call first reassigns the static surfaceParams table, so the grip and drag lookups at
     * the end use these values and not the initial ones.
     */
    public final void update(long m) {
	  
	// Pre-set values-----------------------------------------------------

	surfaceParams = new long[][] { { 500, 100 },
				       {  120, 70 },
				       {  200, 70 },
				       {  100, 100 },
				       {  100, 100 },
				       {  100, 100 },
				       {  220, 90 },
				       {  60, 15 },
				       {  60, 50 },
				       {  60, 15 }
	};

  		
	// Recovery from a hit!----------------------------------------------

	if (recentlyHit && Game.runningTime - lastHitTime < 1200) {
	    // Within 1200 ms of a hit the whole step runs with three quarters of the elapsed time, so
	    // the car moves and turns slower while it blinks.
	    m = m * 3 / 4;
	}

  		
	// Speed limit!------------------------------------------------------
	  
	if (velocityX > 108000)
	    velocityX = 108000;
	else if (velocityX < -108000)
	    velocityX = -108000;
	  	
	// Each axis is clamped to 108000 units per second, about 105 pixels per second, before forces
	// are added.
	if (velocityY > 108000)
	    velocityY = 108000;
	else if (velocityY < -108000)
	    velocityY = -108000;
  		
	  
	// Turn timing--------------------------------------------------------
	  
	turnTimer += m;
	  

	// Physics: adjusting velocity based on factors above and surface friction factors ---

	dragForce = (surfaceDrag * ((velocityX * velocityX >> 10) + (velocityY * velocityY >> 10))) >> 10;

	// Acceleration is grip scaled by speedScale along the heading. Drag is shared between the axes
	// in proportion to each velocity over |vx| + |vy| + 1, where the +1 avoids division by zero at
	// rest. Example: grip 500, speedScale 1024, heading 0, at rest, m = 20: 500*1024>>10 = 500,
	// 500*1024>>10 = 500, times 20 adds 10000.
	velocityX += (((((surfaceGrip * speedScale) >> 10) * cosTable[heading] >> 10) // Acceleration force
		       // Velocity-dependent drag force				  
		       - ((dragForce * velocityX / (Math.abs(velocityX) + Math.abs(velocityY) + 1)) >> 10)
		       ) * m);

	// The sine is negated because screen Y grows downward, so heading 16 accelerates the car up
	// the screen.
	velocityY += (((((surfaceGrip * speedScale) >> 10) * -sinTable[heading] >> 10)
		       // Velocity-dependent drag force
		       - ((dragForce * velocityY / (Math.abs(velocityX) + Math.abs(velocityY) + 1)) >> 10)
		       ) * m);
	  

	// Applying changes in position from velocity
	  
	for (int i = 0; i < 2; i++) {
	      
	    // Half of the step's displacement per pass; two passes check edges and barriers midway as
	    // well as at the end, and X is resolved before Y.
	    posX += ((velocityX * m) / 2000);
	    // Stop 16 pixels inside Game.trackMap.offsetX and 16 pixels from the left edge, zeroing
	    // that axis.
	    if (posX >= (Game.trackMap.offsetX - 16) << 10) {
		posX = (Game.trackMap.offsetX - 16) << 10;
		velocityX = 0;
					
		if (isPlayer)
		    Game.playWarning();
					
	    }
	    if (posX <= 16 << 10) {
		posX = 16 << 10;
		velocityX = 0;
		if (isPlayer)
		    Game.playWarning();
				
	    }
	    // Refreshed after each axis move, so the barrier test sees the tile under the new
	    // position.
	    surfaceType = tileTypeAt(0, 0);

	    if (!inTunnel) {
		// Barrier tile (type 5): the push direction comes from bit 2 of the pixel x, so
		// alternating 4-pixel bands push left or right by one pixel. Example: pixel x 17 gives
		// 17>>2 = 4, which is even, so the car moves left.
		if (surfaceType == 5) {
		    // Push the car to one side or the other
		    // if it hits a barrier

		    if (((posX >> 12) % 2) == 0) {
			posX -= 1024;
			if (isPlayer)
			    Game.playWarning();
					     
		    } else {
			posX += 1024;
			if (isPlayer)
			    Game.playWarning();
		    
		    }
		    velocityX = 0;
		    // Re-read so the skid and dust checks later use the tile after the push.
		    surfaceType = tileTypeAt(0, 0);
		}
	    } else {
	    
		// In a tunnel entered from above, X stays between the tunnel's inner columns: tile units
		// shifted by 13 give position units (8 pixels times 1024).
		if (hitFromSide) {
		    if (posX >= (obstacleRect[0] + obstacleRect[2]) << 13) {
			posX = (obstacleRect[0] + obstacleRect[2]) << 13;
			velocityX = 0;
			if (isPlayer)
			    Game.playWarning();
							
		    }
		    if (posX <= (obstacleRect[0] + 1) << 13) {
			posX = (obstacleRect[0] + 1) << 13;
			velocityX = 0;
			if (isPlayer)
			    Game.playWarning();
							
		    }
		}
	    }

	    // Same edge, barrier and tunnel handling as for X, applied after X has been resolved.
	    posY += ((velocityY * m) / 2000);
	    if (posY >= (Game.trackMap.offsetY - 16) << 10) {
		posY = (Game.trackMap.offsetY - 16) << 10;
		velocityY = 0;
				
		if (isPlayer)
		    Game.playWarning();
		 
	    }
	    if (posY <= 16 << 10) {
		posY = 16 << 10;
		velocityY = 0;
				
		if (isPlayer)
		    Game.playWarning();
		
	      		
	    }
	    surfaceType = tileTypeAt(0, 0);

	    if (!inTunnel) {
		// Push the car to one side or the other
		// if it hits a barrier

		if (surfaceType == 5) {
		    // Same band rule as for X, using bit 2 of the pixel y.
		    if (((posY >> 12) % 2) == 0) {
			posY -= 1024;
			if (isPlayer)
			    Game.playWarning();
			
			  	       
		    } else {
			posY += 1024;
			if (isPlayer) 
			    Game.playWarning();
			   
		  	      
		    }
		    velocityY = 0;
		    surfaceType = tileTypeAt(0, 0);
		}
	    } else {
	    
		// In a tunnel entered sideways, Y stays between the tunnel's inner rows.
		if (!hitFromSide) {
		    if (posY >= (obstacleRect[1] + obstacleRect[3]) << 13) {
			posY = (obstacleRect[1] + obstacleRect[3]) << 13;
			velocityY = 0;
			if (isPlayer)
			    Game.playWarning();
		       
		    }
		    if (posY <= (obstacleRect[1] + 1) << 13) {
			posY = (obstacleRect[1] + 1) << 13;
			velocityY = 0;
			if (isPlayer)
			    Game.playWarning();
			
		    }
		}
	    }
	}
		     
	// Age grows by m; once it passes skidLife the slot is freed, otherwise the mark drifts by its
	// velocity per second.
	for (int i = 0; i < skidMarks.length; i++) {
	    if (skidMarks[i][4] > 0) {
		skidMarks[i][4] += m;
		if (skidMarks[i][4] > skidLife) {
		    skidMarks[i][4] = 0;
		} else {
		    skidMarks[i][0] += (skidMarks[i][2] * m) / 1000;
		    skidMarks[i][1] += (skidMarks[i][3] * m) / 1000;
		}
  	
	    }
  	    
	}
		       
		  
	// Same ageing as skid marks, using dustLife.
	for (int i = 0; i < dustParticles.length; i++) {
	    if (dustParticles[i][4] > 0) {
	  	  
		dustParticles[i][4] += m;
		if (dustParticles[i][4] > dustLife) {
		    dustParticles[i][4] = 0;
		} else {
	  		  
		    dustParticles[i][0] += (dustParticles[i][2] * m) / 1000;
		    dustParticles[i][1] += (dustParticles[i][3] * m) / 1000;
		}
	    }
	}
		  
	// Top-left of the 16x16 sprite in pixels, so posX and posY mark the car's centre.
	screenX = (((int) posX) >> 10) - 8;
	screenY = (((int) posY) >> 10) - 8;
	skidTimer += m;

	// Skid marks are spawned at most every 75 ms: always on surfaces 2, 3 and 4, and on 0, 1 and 6
	// only after 650 ms of continuous turning. Nothing is spawned while the car is under a tunnel
	// roof.
	if (skidTimer > 75 && (surfaceType == 3 || surfaceType == 2
			       || surfaceType == 4 || (turnTimer >= 650 && (surfaceType == 1
									    || surfaceType == 0 || surfaceType == 6)))
	    && (!inTunnel || !overlapsRect(obstacleRect))) {
	    for (int i = 0; i < 2; i++) {
	      
		// Two marks per spawn fill consecutive ring slots, one even and one odd.
		skidIndex = ++skidIndex % skidMarks.length;
	      
		// Even slots sit 6 pixels behind the car at heading+4, odd slots at heading-4 (60 mod 64),
		// giving left and right rear marks.
		if (skidIndex % 2 == 0) {
		    skidMarks[skidIndex][0] = (int) posX - (cosTable[(heading + 4) % 64] * 6);
		    skidMarks[skidIndex][1] = (int) posY + (sinTable[(heading + 4) % 64] * 6);
		} else {
		    skidMarks[skidIndex][0] = (int) posX - (cosTable[(heading + 60) % 64] * 6);
		    skidMarks[skidIndex][1] = (int) posY + (sinTable[(heading + 60) % 64] * 6);
	      	  
		}
	      	  
		// An age of 1 marks the slot live; the age starts at 1 so that 0 can mean free.
		skidMarks[skidIndex][4] = 1;
		  	  		
		// Surfaces 3 and 4 use sprite rows 1 and 2 and throw the mark sideways at heading±12,
		// eight times the table value, plus 1/64 of the reversed car velocity.
		if (surfaceType == 3 || surfaceType == 4) {
		    if (surfaceType == 3)
			skidMarks[skidIndex][5] = 1;
		    else
			skidMarks[skidIndex][5] = 2;
	    	  		
		    if (skidIndex % 2 == 0) {
	    	    		
			skidMarks[skidIndex][2] = ((-velocityX / 64) - (cosTable[(heading + 12) % 64] << 3));
			skidMarks[skidIndex][3] = ((-velocityY / 64) + (sinTable[(heading + 12) % 64] << 3));
	    	  	  	       	    			  	    		
		    } else {
	    	    		
			skidMarks[skidIndex][2] = ((-velocityX / 64) - (cosTable[(heading + 52) % 64] << 3));
			skidMarks[skidIndex][3] = ((-velocityY / 64) + (sinTable[(heading + 52) % 64] << 3));
	  
	    	    			
		    }
		} else {
		    // Surfaces 1 and 2 use row 3 and others row 0; these marks drift backward at a quarter
		    // of the car velocity.
		    if (surfaceType == 2 || surfaceType == 1)
			skidMarks[skidIndex][5] = 3;
		    else
			skidMarks[skidIndex][5] = 0;
	    	  	    		
		    skidMarks[skidIndex][2] = -velocityX / 4;
		    skidMarks[skidIndex][3] = -velocityY / 4;
	    	    	
	    			
		}
	      	  
		skidTimer = 0;
	    }
	}
		
	// Dust is emitted every 25 ms or more, except while the car is under a tunnel roof.
	dustTimer += m;
	if (dustTimer > 25 && (!inTunnel || !overlapsRect(obstacleRect))) {

	    // The tail point is 8 pixels behind the car along the heading; oldX and oldY come from the
	    // slot written last, which is the previous tail.
	    long oldX = dustParticles[dustIndex][0], oldY = dustParticles[dustIndex][1],
		tailX = (int) posX - (cosTable[heading % 64] << 3),
		tailY = (int) posY + (sinTable[heading % 64] << 3);
	  
	    // Straight up (16) and straight down (48) use a point 7 pixels back, offset 3 steps to one
	    // side.
	    if (heading == 16) {
		tailX = (int) posX - (cosTable[(heading + 3) % 64] * 7);
		tailY = (int) posY + (sinTable[(heading + 3) % 64] * 7);	  	  	
	    }
	  
	    if (heading == 48) {
		tailX = (int) posX - (cosTable[(heading + 61) % 64] * 7);
		tailY = (int) posY + (sinTable[(heading + 61) % 64] * 7);
	  	  	
	    }

	    // If the previous tail is more than 16000 units (about 15.6 pixels) away, the midpoint
	    // collapses onto the new tail instead of bridging a jump.
	    if (MathUtil.abs(oldX - tailX) > 16000 || MathUtil.abs(oldY - tailY) > 16000) {
		oldX = tailX;
		oldY = tailY;
	      
	    }
	    // Writes a midpoint particle and then the tail particle, so fast movement leaves no gaps.
	    dustIndex = ++dustIndex % dustParticles.length;
	    dustParticles[dustIndex][0] = (oldX + tailX) / 2;
	    dustParticles[dustIndex][1] = (oldY + tailY) / 2;
	    dustParticles[dustIndex][4] = 1;
	    dustTimer = 0;
	    dustIndex = ++dustIndex % dustParticles.length;
	    dustParticles[dustIndex][0] = tailX;
	    dustParticles[dustIndex][1] = tailY;
	    dustParticles[dustIndex][4] = 1;
	    dustTimer = 0;
		
	}
	  
	// A car enters a tunnel when its hit box overlaps an entry rectangle but not yet the tunnel
	// rectangle itself.
	if (!inTunnel) {
	    for (int i = 0; i < Game.tunnels.length; i++) {
	    	    
		if (overlapsRect(Game.tunnelEntries[i])
		    && !overlapsRect(Game.tunnels[i])) {
		    inTunnel = true;
		    obstacleRect = Game.tunnels[i];
		    tunnelEntry = Game.tunnelEntries[i];
		    // hitFromSide is set when the entry rectangle starts above the tunnel; it then
		    // limits X, else Y, in the movement loop.
		    if (tunnelEntry[1] < obstacleRect[1]) {
			hitFromSide = true;
		    } else {
			hitFromSide = false;
		    }
		    // Setting i past the end stops the scan at the first match.
		    i = Game.tunnels.length;
		}
	    }
	  
	    // Surface 8 only produces the player's warning; it has no movement effect here.
	    if (surfaceType == 8 && isPlayer)
		Game.playWarning();
	} else {
	    // Stay in the tunnel until the car leaves its entry rectangle.
	    if (!overlapsRect(tunnelEntry))
		inTunnel = false;
	}

	// Adjusting the heading and angle if
	// a turn is being executed or not

	if (turnRate != 0) {
	    // The cap limits the turn multiplier below to 2.
	    if (turnTimer >= 750) {
		turnTimer = 750;
	    }
	    if (isPlayer) {
		// The multiplier is 1 for the first 500 ms of a turn and 2 after that. Example: turnRate
		// 20, m = 20 adds 400 early and 800 later, against 1024 per heading step.
		angle += (turnTimer / 500 + 1) * turnRate * m;
	    } else {
		angle += (turnTimer / 500 + 1) * turnRate * m;
	    }
	    
	} else {
	    // When not turning, every 100 ms moves the angle half a heading step toward the nearest
	    // multiple of 8. Example: heading 10 gives (14 % 8) = 6 > 4, so it decreases; heading 5
	    // gives 1 < 4, so it increases; at a multiple of 8 it stays.
	    while (turnTimer >= 100) {
		turnTimer -= 100;
				
		if (((((angle >> 10) + 4) % 8) > 4)) {
		    angle -= 512;
		} else if (((((angle >> 10) + 4) % 8) < 4)) {
		    angle += 512;
		}
				
	    }
	    // Stopping a turn ends the map trail, so the next turn starts a new line.
	    trailActive = false;
	}

	// Wraps the angle into 0 to 64*1024 - 1 so heading always indexes the 64-entry tables.
	while ((angle >> 10) >= 64) {
	    angle -= 65536;
	}
	while ((angle >> 10) < 0) {
	    angle += 65536;
	}
	heading = (int) (angle >> 10);

  		
	// Headings 180 degrees apart share a box. Case 0 is near horizontal (wide and short), case 2
	// near vertical, and cases 1 and 3 are diagonals.
	switch ((((heading + 4) % 32) / 8)) {
	case 0:
	    hitLeft = 0;
	    hitTop = 4;
	    hitWidth = 16;
	    hitHeight = 12;
	    break;
	case 1:
	    hitLeft = 1;
	    hitTop = 2;
	    hitWidth = 15;
	    hitHeight = 13;
	    break;
	case 2:
	    hitLeft = 3;
	    hitTop = 1;
	    hitWidth = 12;
	    hitHeight = 14;
	    break;
	case 3:
	    hitLeft = 1;
	    hitTop = 2;
	    hitWidth = 15;
	    hitHeight = 13;
	    break;
	}

  
	
	// Rounds to the nearest of 8 sprite directions. Example: heading 13 gives 17 >> 3 = 2.
	int frame = (((heading + 4 ) >> 3) % 8);
		  	  
	// The index is always 0 to 7, so this throws only if setFrames supplied fewer entries than
	// that.
	if ( frame < 0 || frame >= frames.length) {
	    throw new IndexOutOfBoundsException();
	}
	
	frameIndex = frame;

  		
	// Blue boosts (tile 7) last 830 ms. The other kind (tile 9) flips turnRate at 103, 311 and 415
	// ms, ending after the third flip. setTurn and steerToward are ignored meanwhile.
	if (boosting) {
	    boostTimer += m;

	    if (boostIsBlue &&  boostTimer > 830) 
		boosting = false;
  			
	    if (!boostIsBlue) {
  				
		switch (boostPhase) {
		case 0:
		    if (!boostIsBlue && boostTimer > 103) {

			if (turnRate == 20) {
			    turnRate = -20;
			} else if (turnRate == -20) {
			    turnRate = 20;
			}
			boostPhase = 1;
		    }
		    break;
		case 1:
		    if (!boostIsBlue && boostTimer > 311) {
			if (turnRate == 20) {
			    turnRate = -20;
			} else if (turnRate == -20) {
			    turnRate = 20;
			}
			boostPhase = 2;
		    }
		    break;
		case 2:
		    if (!boostIsBlue && boostTimer > 415) {
			if (turnRate == 20)
			    turnRate = -20;
  			  	 
			else if (turnRate == -20)
			    turnRate = 20;
  			  	 
			boostPhase = 0;
			boosting = false;
		    }
		    break;
		}
  			

	    }

	}

	// Grip, drag and boost start come from the centre tile only outside tunnels and when not
	// boosting; during a boost the previous grip and drag stay in use.
	if (!inTunnel) {

	    if (!boosting) {
	    
		// The tile type is the top four bits of the tile word, at tile column px/8 and row py/8.
		int tileType = ((TileMap.tiles[((int) posX >> 10) / 8][((int) posY >> 10) / 8] >> 12) & 15);
		if (tileType == 7 || tileType == 9) {
				
		    if (tileType == 7)
			boostIsBlue = true;
	    			
		    else {
			boostIsBlue = false;
			boostPhase = 0;
		    }
	    		  		
		    boosting = true;
		    boostTimer = 0;
		    // Entering a boost turns in the last non-zero direction at the full multiplier, by
		    // setting turnTimer to 750.
		    turnRate = lastTurn;
		    turnTimer = 750;
	    				
		}
		surfaceGrip = surfaceParams[tileType][0];
		surfaceDrag = surfaceParams[tileType][1];
	    }
			
	} else {
	    // While in a tunnel, surface type 0 values are used regardless of tile.
	    surfaceGrip = surfaceParams[0][0];
	    surfaceDrag = surfaceParams[0][1];
	}
    }
	

    /**
     * The arguments are not used; the result always describes the tile under the car's centre.
     */
    private int tileTypeAt(int x, int y) {
        return (TileMap.tiles[((int) posX >> 10) / 8][((int) posY >> 10) / 8] >> 12) & 15;
    }
	
    // Returns whether the game object is
    // overlapping the rectangle passed

    private boolean overlapsRect(byte[] r) {
	// Compares the car's hit box with the rectangle's inner area, from tile r[0]+1 to r[0]+r[2] in
	// pixels. Example: r = {2,3,4,5} spans x 24..48 and y 32..64.
	if ((r[0] + 1) << 3 < screenX + hitWidth
	    && screenX + hitLeft < (r[0] + r[2]) << 3 && (r[1] + 1) << 3 < screenY + hitHeight
	    && screenY + hitTop < (r[1] + r[3]) << 3)

	    return true;
	else

	    return false;
    }

    // Sets the turn direction (-20, 0 or 20); ignored while boosting

    public final void setTurn(int newTurnRate) {
  		  
	// Boost sequences own turnRate until they end.
	if (boosting)
	    return;
  	   
    	
	// Repeating the same direction does nothing, so turnTimer keeps growing and the turn speeds
	// up.
	if (turnRate != newTurnRate) {

	    // For the player and outside the finish banner (sceneId 3), a new turn direction also
	    // snaps the angle by 4 heading steps.
	    if (isPlayer && Game.sceneId != 3) {
		switch (newTurnRate) {
		case -20:
		    angle -= 4096;
		    break;
		case 20:
		    angle += 4096;
		    break;
		}

	    }
	    // Restarting the timer resets the turn multiplier and the skid and trail delays; lastTurn
	    // keeps the latest non-zero direction for boosts.
	    turnTimer = 0;
	    turnRate = newTurnRate;
	    if (turnRate != 0)
		lastTurn = turnRate;
		  		
	}
    }

    /**
     * Takes a target in tile coordinates and turns toward it through setTurn.
     */
    public final void steerToward(long x, long y) {

	if (boosting)
	    return;

  		
	turnDelta = 0;
	// Shifting by 13 and adding 4096 gives the tile centre in position units (4 pixels in).
	turnDelta = directionTo((x << 13) + 4096, (y << 13) + 4096);
	turnDelta -= heading;
	// The difference is wrapped to 0..63: 1 to 31 turns with increasing heading, 32 or more the
	// other way, and 0 drives straight. Example: heading 60 and direction 4 give (4 - 60 + 64) %
	// 64 = 8, so the turn is +20.
	turnDelta = (turnDelta + 64) % 64;

	if (turnDelta < 32 && turnDelta > 0) {
	    setTurn(20);
	} else if (turnDelta >= 32) {
	    setTurn(-20);
	} else {
	    setTurn(0);
	}
    }

    /**
     * Returns a heading in multiples of 4 toward a point in position units, from the upward rise
     * over the run scaled by 1024.
     */
    public final int directionTo(long x, long y) {
	int dir = 0;
  		
	if (x != posX) {
	    long slope;
  		  	    
	    // Example: a target 10 pixels right and 10 up gives slope 1024, above 684, so dir is 8.
	    if ((slope = (((posY - y) << 10) / (x - posX))) < -5147) {
		dir = 48;
  		  		
	    } else if (slope < -1532) {
		dir = 52;
	      	
	    } else if (slope < -684) {
		dir = 56;
  		  	
	    } else if (slope < -203) {
		dir = 60;
  		  	
	    } else if (slope > 5147) {
		dir = 16;
	      	
	    } else if (slope > 1532) {
		dir = 12;
  		  		
	    } else if (slope > 684) {
		dir = 8;
  		  		
	    } else if (slope > 203) {
		dir = 4;
  		  		
	    }
	    // A target to the left reverses the direction by 32 steps.
	    if (x < posX) {
		dir += 32;
		dir %= 64;
	    }
  		    
	} else {
	    // Vertical case: below gives 48; above or the same point gives 16.
	    if (y > posY)
		dir = 48;
	    else
		dir = 16;
	}
  		  
	return dir;
    }
	
    /**
     * Takes a value in position units (times 1024) and returns a plain number from a three-part
     * curve.
     */
    public static long distanceCurve(long input) {
        // Piecewise curve: table lookup below 2100, then two linear segments

        long output;

        // Negative input returns 0.
        if ((output = (input >> 10)) < 0) {
            return 0;
        }

        // Below 2100, interpolates between table entries 100 input units apart. Example: 150<<10
        // gives 320 + (132*51200/100 >> 10) = 320 + 66 = 386.
        if (output < (21 * 100)) {
            output = (int) (output / 100);
            return (long) (distanceTable[(int) output]
                           + (((distanceTable[(int) (output + 1)] - distanceTable[(int) output])
                               * ((int) input - ((int) (output * 100) << 10))) / 100 >> 10));
        }
        // From 2100 to 9999 the result is 1500 + 220/1024 of the input. Example: 5000 gives 1500 +
        // 1074 = 2574.
        if (output < 10000) {
            output = ((long) (1500 + ((220 * (input >> 10)) >> 10)));
            return output;
        } else {
            // From 10000 on, the result is 3200 + 30/1024 of the input.
            output = ((long) (3200 + ((30 * (input >> 10)) >> 10)));
            return output;
        }
    }

    // Checks if this car has collided with another car
	
    public final boolean collidesWith(Vehicle v) {

        // Cars collide only if both are outside tunnels or both are in tunnels with equal
        // rectangle contents.
        if (inTunnel) {
            if (v.inTunnel) {
                if (obstacleRect[0] != v.obstacleRect[0] || obstacleRect[1] != v.obstacleRect[1]
                        || obstacleRect[2] != v.obstacleRect[2] || obstacleRect[3] != v.obstacleRect[3])
                    return false;

            } else {
                return false;
            }
        } else if (v.inTunnel) {
            return false;
        }

        // Overlap of the two hit boxes, using the right and bottom edge offsets.
        if (v.screenX + v.hitLeft < screenX + hitWidth
                && screenX + hitLeft < v.screenX + v.hitWidth && v.screenY + v.hitTop < screenY + hitHeight
                && screenY + hitTop < v.screenY + v.hitHeight)
            return true;
        else
            return false;
    }
	
    // Draws the car with its skid marks and dust,
    // and its trail onto the map buffer

    public final void draw(Graphics g) {

        // Destination position, source offsets and visible size of the car sprite

        int CTop = 0, croppedSize, CLeft = screenX, croppedWidth = 16;
        // CTop and croppedSize are the first visible row and the rows skipped; croppedWidth holds
        // the visible row count; CLeft, croppedLeft and drawWidth are the same for columns.
        int croppedLeft = 0, drawWidth = 16;

        // Draw a trail line onto the map buffer
        // after turning for a while

        if (!inTunnel) {
            // After 600 ms of turning outside a tunnel, the car paints a permanent trail into the
            // map buffer; a new trail first clears the stored points.
            if (turnTimer > 600) {
                if (!trailActive) {
                    for (int i = 0; i < 4; i++) {
                        prevTrailXY[i] = 0;
                        trailXY[i] = 0;
                    }
                }

                int angleIdx = heading % 64;
                // The trail point is up to 8 pixels behind the car (table value / 128).
                trailXY[0] = ((int) (posX >> 10) - (cosTable[angleIdx] / 128));
                trailXY[1] = ((int) (posY >> 10) + (sinTable[angleIdx] / 128));

                int tileType;

                // A line is drawn only from the second frame of a trail on, and only when the
                // point is inside the camera view.
                if (trailActive && trailXY[0] < (Game.cameraMoveX + Game.W)
                        && trailXY[1] < (Game.cameraMoveY + Game.H)
                        && trailXY[0] > Game.cameraMoveX && trailXY[1] > Game.cameraMoveY) {
                    TileMap.bufferGraphics.setClip(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);

                    // The colour comes from the tile type at the previous point; on barrier tiles
                    // the buffer keeps its current colour.
                    if ((tileType = ((TileMap.tiles[prevTrailXY[0] / 8][prevTrailXY[1]
                                                                         / 8] >> 12) & 15)) != 5) {
                        TileMap.bufferGraphics.setColor(mapColors[tileType]);
                    }
                    TileMap.drawWrapLine(prevTrailXY[0], prevTrailXY[1], trailXY[0], trailXY[1]);

                }

                // The current point becomes the start of the next segment.
                for (int i = 0; i < 4; i++) {
                    prevTrailXY[i] = trailXY[i];

                }
                trailActive = true;
            }
        } else {

            // Inside a tunnel the trail breaks, so no line crosses the roof.
            trailActive = false;
        }
	
        // Skid marks are drawn before the blink check, so they stay visible while the car blinks.
        for (int i = 0; i < skidMarks.length; i++) {
            if (skidMarks[i][4] > 0) {
                skidSprite.setPosition(((int) (skidMarks[i][0] >> 10) - 3),
                                       ((int) (skidMarks[i][1] >> 10) - 2));
                // Each surface row has 5 frames advanced by age. Example: row 1, age 226, life 450
                // gives 5 + 1125/450 = 7.
                skidSprite.setFrame((int) (5 * skidMarks[i][5] + 5 * (skidMarks[i][4] - 1) / skidLife));

                skidSprite.draw(g);
            }
        }
	
        // Blink for a while after a hit

        if (recentlyHit && Game.runningTime - lastHitTime < 1200
                && (((Game.runningTime - lastHitTime)) / 200) % 2 == 1)
            return;

        else if (Game.runningTime - lastHitTime > 1200)
            recentlyHit = false;

        // Clip the sprite against the clip area,
        // the obstacle or the top of the view

        if (screenY < g.getClipY()) {
            // Rows above the graphics clip are skipped first.
            CTop = g.getClipY();
        } else
            CTop = screenY;

        croppedSize = CTop - screenY;
        croppedWidth -= croppedSize;

        // Under a tunnel roof only the part outside the roof is drawn, and a car fully under it is
        // not drawn. The entry direction sets whether rows or columns are cropped.
        if (inTunnel && overlapsRect(obstacleRect)) {
            if (hitFromSide) {
                if (screenY <= (obstacleRect[1] + 1) << 3) {
                    CTop = screenY;
                    croppedSize = 0;
                    croppedWidth = ((obstacleRect[1] + 1) << 3) - screenY;
                } else if (screenY + 16 >= (obstacleRect[1]
                                             + obstacleRect[3]) << 3) {
                    CTop = (obstacleRect[1] + obstacleRect[3]) << 3;
                    croppedSize = CTop - screenY;
                    croppedWidth = 16 - croppedSize;
                } else
                    return;
            } else if (screenX <= (obstacleRect[0] + 1) << 3) {
                croppedLeft = 0;
                CLeft = screenX;
                drawWidth = ((obstacleRect[0] + 1) << 3) - screenX;
            } else if (screenX + 16 >= (obstacleRect[0]
                                         + obstacleRect[2]) << 3) {
                CLeft = (obstacleRect[0] + obstacleRect[2]) << 3;
                croppedLeft = CLeft - screenX;
                drawWidth = 16 - croppedLeft;
            } else
                return;
        } else if (screenY < (Game.cameraMoveY + 1)) {
            // Rows above the camera top plus one pixel are cut; nothing is drawn if none remain.
            CTop = (Game.cameraMoveY + 1);
            croppedSize = (Game.cameraMoveY - screenY + 1);

            croppedWidth = 16 - croppedSize;
            if (croppedWidth < 0)
                return;

        }

        // The sheet holds 16x16 cells, framesPerRow per row, and the crop offsets shift the source
        // region.
        ImageUtil.drawRegionAligned(g, sheet, (frames[frameIndex] % framesPerRow) * 16
                                    + croppedLeft, (frames[frameIndex] / framesPerRow) * 16
                                    + croppedSize, drawWidth, croppedWidth, CLeft, CTop, Graphics.LEFT | Graphics.TOP);

        // Dust is drawn after the car and skipped while it blinks.
        for (int i = 0; i < dustParticles.length; i++) {

            if (dustParticles[i][4] > 0) {
                dustSprite.setPosition(((int) (dustParticles[i][0] >> 10) - 3),
                                       ((int) (dustParticles[i][1] >> 10) - 2));

                // Dust frames 0 to 2 advance over dustLife.
                dustSprite.setFrame((int) ((dustParticles[i][4] - 1) * 3) / dustLife);
                dustSprite.draw(g);
            }
        }

    }

    /**
     * Resets to the first entry; the next update recomputes frameIndex from the heading.
     */
    public final void setFrames(int[] frames) {
        this.frames = frames;
        frameIndex = 0;
    }

    /**
     * Takes a heading (0 to 63) and stores it in angle units. Example: 16 becomes 16384; update
     * derives heading from it.
     */
    public final void setAngle(int newAngle) {
        this.angle = newAngle << 10;

    }

}
