/**
 * Holds one enemy's position, patrol limits, facing and animation state, and advances it once per
 * tick. Level code constructs a monster, calls setRange once to drop it onto the floor and find
 * its limits, then calls update each tick and getFrame when drawing; wake and die respond to game
 * events. The static tables stats, frames and sprites are indexed by type and must be loaded
 * before any of these calls. Movement uses fixed point: speeds accumulate in fracMove, and whole
 * multiples of SCALE become pixels.
 */
final class Monster {

    /**
     * With a speed stat of 15, the first tick gives fracMove 15, so the monster moves 1 pixel and
     * keeps 5. The next tick gives 20, so it moves 2 pixels and keeps 0.
     */
    public static int SCALE = 10;
    int type;
    int x, y;
    int maxX, minX;
    int fracMove;
    int frame = 0;
    /**
     * Gives the direction as -1 or 1. For types 11 and 16, -1 also means not yet woken.
     */
    public int vx = -1;
    int timer = 0;
    boolean aggro = false;
    int maxY, minY;
    boolean isDead = false;
    int preMoveX;
    /**
     * Column 0 holds the width, used as a half-width margin. Column 2 holds the normal speed and
     * column 3 the aggro speed.
     */
    public static byte stats[][] = null;
    public static byte frames[][] = null;
    public static int sprites[][] = null;
    
    
    
    Monster(int x, int y, int type) {	
		
		this.x = x;
		this.y = y;
		this.type = type;
		this.minX = this.maxX = x;
    }
    
  
    public final void wake() {		
	 
    	switch(type) {
			case 6:
				  timer = 5;
				  break;
			case 11:
			case 16:
				if(vx == -1) {
					vx = 1;
					timer = 0;
				}
				break;
	    }
    }
    
    public final void update() {
    	
    	// A monster with x below -1000 is not updated at all.
    	if(x < -1000) return;
    	
    	if(isDead) {
    		
    		// Death arc: the monster rises 8 pixels per tick for the first four ticks, then falls
    		// 12 pixels per tick, capped at 10000.
    		if(timer < 4) y -= 8; else y += 12;
			timer++;
			if(y > 10000) y = 10000;
			return;
    	}
    	int speedStat;
		switch(this.type) {
			case 3:
				// vertical patrol between minY and maxY
				this.preMoveX = x;
				fracMove += stats[type][2];
				y += vx*(fracMove / this.SCALE);
				fracMove = fracMove %this.SCALE;
				if(y < minY) { y = minY; vx = 1; fracMove = 0; }
				if(y > maxY) { y = maxY; vx = -1; fracMove = 0; }
				return;
			case 11:
				if(vx != 1) return;
				
				if(timer < 4) y -= 8; else y += 12;
				if(y > 10000) { y = 10000; return; }
				timer++;
				return;
			case 15:
				if(timer <= 0) {
					frame++;
					if(frame > 11) frame = 0;
					fracMove += stats[type][2];
					x += vx*(fracMove / this.SCALE);
					fracMove = fracMove %this.SCALE;
					// waits a random time at each end of its range
					if(x < minX) { x = minX; vx = 1; timer = LevelCanvas.random(100); fracMove = 0; }
					if(x > maxX) { x = maxX; timer = LevelCanvas.random(100); vx = -1; fracMove = 0; return; }
				} else {
					timer--;
				}
				return;
			case 16:
			case 17:
				frame++;	
				if(frame > 11) frame = 0;
				return;
			default:
				frame++;
				if(frame > 11) {
					frame=0;					
					// When each 12-frame cycle ends, there is a 1 in 16 chance of a 50-tick pause,
					// except for types 0, 2 and 6.
					if(type != 0 && this.type != 6 && this.type != 2 && LevelCanvas.random(16) ==0 ) 	{
						timer = 50;
					}
				}
				if(this.type == 12 || this.type == 13 || this.type == 14) return;
				if(this.type == 7 || this.type == 8) {
					if(frame == 0) {						
						if(vx == -1) vx = 1;
						else vx = -1;						
					}
					return;
				}
				break;
		}
		
		
		
		if(this.type != 2 && this.type != 3 && this.type != 0 && this.type != 10 && this.type != 15) {
				// turn towards the player when close
				if(Math.abs(LevelCanvas.playerX - this.x) < 120 && Math.abs(y - LevelCanvas.playerY - 36) < 24) {
					aggro = true;
					timer = 0;
					if(x < LevelCanvas.playerX) { vx = 1; fracMove = 0; }
					if(x >= LevelCanvas.playerX) { vx = -1; fracMove = 0; }
					if(this.type == 1 && Math.abs(LevelCanvas.playerX - x) < 6) {
						timer = 2;
					}
				}
				else { aggro = false; }
			}

		
			
			this.preMoveX = x;
			
			
			// A pending pause uses up this tick instead of moving.
			if(timer > 0) { timer--; return; }
			
			speedStat = 2;
			// Speed rises from column 2 to column 3 while aggro.
			if(aggro) speedStat++;
			fracMove += stats[type][speedStat];
			x += vx*(fracMove / this.SCALE);
			fracMove = fracMove %this.SCALE;
			
			
			if(x < minX) { x = minX; vx = 1; fracMove = 0; }
			if(x > maxX) { x = maxX; vx = -1; fracMove = 0; }
			
			// Shooters fire only on animation frame 3 while aggro, so a shot comes at most once
			// per 12-frame cycle.
			if(this.type == 5 && aggro == true && frame == 3) {
				LevelCanvas.spawnBullet(x, y,vx);
			}
			if(this.type == 4 && aggro == true && frame == 3) {
				LevelCanvas.fireBullet(x+vx*stats[type][0]/2, y-27, vx, 10, 1, true); 
			}
			
			return;
			}
    
    public final void die() {
    	this.isDead =true;
    	
    	aggro = false;
    	timer = 0;
    }
	
	/**
	 * Each type owns six rows: add 1 when paused or 2 when aggro, and add 3 when facing left. For
	 * type 2, paused and facing left, the row is 12 + 1 + 3 = 16.
	 */
	public final int getFrame() {
			int row = type  * 6;
			if(this.timer > 0) row += 1;
		        else {
		        	if(aggro) row += 2;
		        }
			if(this.vx == -1) row += 3;
			return frames[row][this.frame];
	}
	/**
	 * For types 2 and 3, left and right are counts of 24-pixel cells, applied horizontally for
	 * type 2 and vertically for type 3.
	 */
	public final void setRange(int left, int right) {
		int cellIndex;
		
		switch(type) {
		case 12:
			
			return;
			
				
		case 17:
			y += 12;
			return;
		case 13:
			y += 18;
			return;
	}
	if(type == 2) {
    	 minX = x - left*24;
    	 maxX = x + right*24;
    	 return;
     }
     if(type == 3) {
         minY = y - left*24;
         maxY = y + right*24;
         return;
     }
     if(type == 0) {
         minX = stats[type][0]/2;
         maxX = LevelCanvas.maxPixelX - stats[type][0]/2;
    	 return;
     }
	// drop onto the ground below
	while(!LevelCanvas.isSolidAt(x, y + 1)) {
		
		y++;
		if(y >= LevelCanvas.maxPixelY) {
		 y = LevelCanvas.maxPixelY -1;
		 break;
		}
	}
	
	if(type == 18) return;
	if(type == 6) return;
	// extend the walking range to the left while there is floor and no wall
	while(minX - 1 - stats[type][0]/2 > 0 && !LevelCanvas.isSolidAt(minX - 1 - stats[type][0]/2, y) && LevelCanvas.isSolidAt(minX 
			- stats[type][0]/2, y + 1)) {
							
	   	 if(y + 1 < LevelCanvas.maxPixelY) {
	   		 cellIndex = LevelCanvas.tileIndexFromPixels(minX - 1 - stats[type][0]/2, y + 1);
	   		 if(cellIndex < 10000) {
	   			 byte propIndex = LevelCanvas.tileCodes[cellIndex];
	   			 if(propIndex >= 0) {
	   				 int blockIndex = LevelCanvas.tileDefs[propIndex][1];
	   				 if(LevelCanvas.tileMasks[blockIndex][8] == 2) break;
	   			 }
	   		 }
	   	 }
	   	minX--;
	   	if(minX - stats[type][0]/2 < 0) minX = stats[type][0]/2;			
	}


	// extend the walking range to the right the same way
	do { 	
		if(LevelCanvas.isSolidAt(maxX + 1 + stats[type][0]/2, y)) break;
		if(!LevelCanvas.isSolidAt(maxX + stats[type][0]/2, y + 1)) break;
		
		
		
			 
	   	 if(y + 1 < LevelCanvas.maxPixelY) {
	   		 cellIndex = LevelCanvas.tileIndexFromPixels(maxX + 1 + stats[type][0]/2, y + 1);
	   		 if(cellIndex < 10000) {
	   			 byte propIndex = LevelCanvas.tileCodes[cellIndex];
	   			 if(propIndex >= 0) {
	   				 int blockIndex = LevelCanvas.tileDefs[propIndex][1];
	   				 if(LevelCanvas.tileMasks[blockIndex][8] == 2) break;
	   			 }
	   		 }
	   	 }
		
		 maxX++;
		 
		 
		 // Keeps the monster's right edge inside the level and ends the search.
		 if(maxX + stats[type][0]/2 > LevelCanvas.maxPixelX -1) { maxX = LevelCanvas.maxPixelX - stats[type][0]/2 -1; break; }
	} while(true);
	}
}
