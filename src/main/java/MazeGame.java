/*
 * Runs one level of a maze-claiming game on a MIDP canvas: the player walks along grid lines,
 * traces a path with a key press, and cells that the path seals off become filled. update drives
 * everything: initBoard builds the board arrays and the pixel grid, and reset places the player
 * and schedules the enemies. A 75 ms frame loop then calls movePlayer, updateEnemies, updateTimer
 * and checkCaught before repainting, until the board is full, the clock runs out or the player
 * quits. Key handlers only set the direction and path fields that the loop reads, and draw renders
 * from the same fields. Positions are kept in tenths of a cell and converted to pixels through the
 * grid_x and grid_y tables.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class MazeGame extends Screen {

	/**
	 * Capacity of the traced path. The path arrays hold one more slot than this, and reaching this
	 * count marks the path full and stops player movement.
	 */
	private static final int MAX_PATH_POINTS     = 0x0f;

	/* Level parameters */
	private static final int COLS                = 0,
	                         ROWS                = 1,
	                         ENEMYS              = 2,
	                         TIME_SCALE          = 3;
					 

	/* Screen parameters */
	private static final int HORIZ_BORDER_HEIGHT = 24;
	/**
	 * The grid origin is inset by the side border and the top bar. The bottom edge (mazeEndY) is
	 * derived separately in initBoard as 18 pixels above the view's bottom.
	 */
	private static final int VERT_BORDER_WIDTH   = 6,
	                         MAZE_STRT_X         = VERT_BORDER_WIDTH,
	                         MAZE_STRT_Y         = HORIZ_BORDER_HEIGHT;

	/* Pulse bar definitions */
	private static final int PULSE_DELTA         = 1,
	                         PULSE_MAX           = 25;

	/* Level definitions */
	private int level;
	private int cols, rows;      // The width and height of the maze in tiles
	/**
	 * Number of enemies for this level, which sizes every enemy array.
	 */
	private int enemys;
	/**
	 * Level time in seconds; initBoard multiplies it by 13 frames per displayed second to get the
	 * frame count.
	 */
	private int timeScale;

	private final static int
		PLAYER_UP    = 0,
		PLAYER_DOWN  = 1,
		PLAYER_LEFT  = 2,
		PLAYER_IDLE  = 3;

	/* The current state of the game: 1 initialising, 2 idle, 3 running, 4 finished */
	private int state;

	/* The result of the game: 0 board filled, 1 time out, 2 quit */
	private int result;
	
	/* Board data */
	private boolean[][] filled;
	/**
	 * Per-cell side flags rebuilt by countEnclosed: true means the side is open to the flood fill,
	 * and false means a path segment runs along it.
	 */
	private boolean[][] wallLeft;
	private boolean[][] wallRight;
	private boolean[][] wallUp;
	private boolean[][] wallDown;
	/**
	 * Scratch marks for floodFill, cleared before each start cell.
	 */
	private boolean[][] visited;
	/**
	 * Result of the last enclosure test: true for cells the current path seals off from the maze
	 * edge. addPathballCell fills these.
	 */
	private boolean[][] currPathCleared;
	private int filledCells;
	private int gridCols, gridRows;
	/**
	 * Per-grid-point flags, one more than the cell count each way. A flag is true when a grid line
	 * leads on in that direction, so movement that way is allowed; only points on the outer edge
	 * facing that way are false.
	 */
	private boolean[][] isWallLeft;
	private boolean[][] isWallRight;
	private boolean[][] isWallUp;
	private boolean[][] isWallDown;
	/**
	 * Pixel position of every grid point, filled once in initBoard.
	 */
	private int[][] grid_x;
	private int[][] grid_y;
	private int mazeOriginX;
	private int mazeOriginY;
	private int mazeEndX;
	private int mazeEndY;
	private ImageSet backgroundImages;
	private ImageSet spriteImages;
	private ImageSet playerImages;

	/* Player parameters (positions are in tenths of a cell) */
	private int
		player_x,
		player_y,
		player_dx,      // Direction held: 1 left, 2 right, 4 up, 8 down, 0 none
		player_stdx,    // Last horizontal direction (1 or 2)
		player_stdy;    // Last vertical direction (4 or 8)
	/**
	 * Shared animation step for all player directions. drawPlayer takes it modulo the left table
	 * because it may have been advanced under the longer up/down tables.
	 */
	private int currPlayerImgIdx;
	/**
	 * Frame numbers per direction; movePlayer cycles through all but the last entry of each row.
	 */
	private int[][] playerImginfo = {
			{ 4, 4, 5, 5, 6, 6, 5, 5 },     // PLAYER_UP
			{ 1, 1, 2, 2, 3, 3, 2, 2 },     // PLAYER_DOWN
			{ 7, 8, 9,10,11,12 },           // PLAYER_LEFT
			{ 0 }                           // PLAYER_IDLE
			};
	
	/* Path parameters */
	private boolean currPathing;
	/**
	 * Number of points stored in the path arrays, which is also the index of the next free slot.
	 */
	private int currPosPtr;
	/**
	 * Pixel copies of the path points, kept so drawPathing does not convert them every frame.
	 */
	private int[] currPathScreen_x;
	private int[] currPathScreen_y;
	/**
	 * Path points in tenths of a cell, in the order they were reached.
	 */
	private int[] currPathData_x;
	private int[] currPathData_y;
	
	/* Enemy parameters */
	private static final int ENEMY_UP    = 0,
	                         ENEMY_DOWN  = 1,
	                         ENEMY_LEFT  = 2;
	private ImageSet enemyImages;
	private boolean enemyAnimHold;      // Skips the walking animation step
	/**
	 * Walking frames per enemy direction; updateEnemies cycles through all but the last entry of
	 * each row.
	 */
	private int[][] enemyImginfo = {
			{ 3, 3, 4, 4, 5, 5, 4, 4 },     // ENEMY_UP
			{ 0, 0, 1, 1, 2, 2, 1, 1 },     // ENEMY_DOWN
			{ 6, 7, 8, 9,10,11 },           // ENEMY_LEFT
			};
	/**
	 * Frozen enemy frames: three frames of one image, then four of another, per direction. An
	 * enemy stays frozen for as many updates as its index takes to reach the last entry.
	 */
	private int[][] icyEnemyImginfo = {
			{ 14, 14, 14,      15,15,15,15 },   // UP
			{ 12, 12, 12,      13,13,13,13 },   // DOWN
			{ 16, 16, 16,      17,17,17,17 }    // LEFT / RIGHT
			};	
	/**
	 * Per-enemy state, one of the ENE_STATE_ values below.
	 */
	private int enemyState[];
	private static final int ENE_STATE_SPT = 0, // Spawn timer
	                         ENE_STATE_MOV = 1, // Moving
	                         ENE_STATE_ICE = 3; // Icicle
	private int enemyImgsIdx[];
	/**
	 * Per-enemy direction, coded 1/2/4/8 like player_dx; it is 0 right after spawning.
	 */
	private int enemyAct[];
	/**
	 * Per-enemy frame countdown: time left before appearing while spawning, then a standing delay
	 * before the first step.
	 */
	private int enemySptime[];
	private int enemy_x[];
	private int enemy_y[];
	
	/**
	 * Directions a freezing enemy may take on; an entry is picked by an index from
	 * Util.randomInt(0,3).
	 */
	private static final int[] enemydirections = { 4, 8, 1, 2, 0 };
	
	/* Timer parameters */
	private FrameTimer timer;
	/**
	 * Frame counter that drives the blinking of the clock and of a full path.
	 */
	private int tick;
	/**
	 * Frames left on the clock; reaching zero ends the game with result 1.
	 */
	private int time;
	private int startTime;
	private boolean finished;
	
	/* Pulse bar parameters */
	private int pulseDir;
	/**
	 * Pulse counter that bounces between 0 and PULSE_MAX-1; pulseCol is its red shade.
	 */
	private int pulseCnt;
	private int pulseCol;
	
	/* Paused? */
	private boolean paused;
	
	/* Level data */
	private int levels[][] = {
			{ 5, 5, 1, 180 },         // COLS, ROWS, #NME, START TIME
			{ 6, 6, 1, 180 },         // COLS, ROWS, #NME, START TIME
			{ 7, 7, 1, 180 },         // COLS, ROWS, #NME, START TIME
			{ 5, 5, 2, 180 },         // COLS, ROWS, #NME, START TIME
			{ 6, 6, 2, 180 },         // COLS, ROWS, #NME, START TIME
			{ 7, 7, 2, 180 },         // COLS, ROWS, #NME, START TIME
			{ 5, 5, 3, 180 },         // COLS, ROWS, #NME, START TIME
			{ 5, 5, 3, 180 },         // COLS, ROWS, #NME, START TIME
			{ 6, 6, 4, 180 },         // COLS, ROWS, #NME, START TIME
			{ 6, 6, 4, 180 },         // COLS, ROWS, #NME, START TIME
			{ 7, 7, 4, 180 },         // COLS, ROWS, #NME, START TIME
	};
	
	/**
	 * Copies this level's row from the levels table, so a level index outside the table throws
	 * ArrayIndexOutOfBoundsException here. No arrays are built until update runs initBoard.
	 */
	public MazeGame(int level) throws Exception {
		this.level = level;
		cols       = levels[level][COLS];
		rows       = levels[level][ROWS];
		enemys     = levels[level][ENEMYS];
		timeScale  = levels[level][TIME_SCALE];
		return;
	}

	/**
	 * Allocates all board, path and enemy arrays for the level and computes the pixel grid. state
	 * stays 1 during this, so draw skips painting half-built data, and it becomes 2 when done.
	 */
	private void initBoard() throws Exception {
		int i, j;
		state = 1;

		filled       = new boolean[cols][rows];
		wallLeft     = new boolean[cols][rows];
		wallRight    = new boolean[cols][rows];
		wallUp       = new boolean[cols][rows];
		wallDown     = new boolean[cols][rows];
		visited         = new boolean[cols][rows];
		currPathCleared = new boolean[cols][rows];
		gridCols  = cols + 1;
		gridRows  = rows + 1;
		isWallLeft    = new boolean[gridCols][gridRows];
		isWallRight   = new boolean[gridCols][gridRows];
		isWallUp      = new boolean[gridCols][gridRows];
		isWallDown    = new boolean[gridCols][gridRows];
		grid_x        = new int[gridCols][gridRows];
		grid_y        = new int[gridCols][gridRows];

		currPathData_x    = new int[MAX_PATH_POINTS+1];
		currPathData_y    = new int[MAX_PATH_POINTS+1];
		currPathScreen_x  = new int[MAX_PATH_POINTS+1];
		currPathScreen_y  = new int[MAX_PATH_POINTS+1];

		// Example: a time scale of 180 gives 2340 frames, which drawTimer shows as 3:00.
		startTime    = timeScale * 13;
		backgroundImages = GameScreen.backgroundImage;
		spriteImages = GameScreen.boardImage;
		/* Use player image group */
		playerImages = GameScreen.girlImage;
		/* Load enemy image group */
		enemyImages = GameScreen.manImage;
		mazeOriginX = MAZE_STRT_X;
		mazeOriginY = MAZE_STRT_Y;
		mazeEndX    = GameView.width - VERT_BORDER_WIDTH;
		mazeEndY    = GameView.height - 18;

		// Positioning grid
		for(j =0; j < gridRows; j++) {
			for(i = 0; i < gridCols; i++) {
				// Spreads the grid lines evenly over the maze rectangle, multiplying before
				// dividing so the rounding error does not build up. Example for a 176-pixel-wide
				// view with 5 columns: mazeEndX is 170, so grid_x is 6 + i*163/5, giving 6, 38,
				// 71, 103, 136 and 169.
				grid_x[i][j] = mazeOriginX + i * (mazeEndX - mazeOriginX - 1) / (gridCols - 1);
				grid_y[i][j] = mazeOriginY + j * (mazeEndY - mazeOriginY - 1) / (gridRows - 1);
				// A direction flag is set unless the point lies on the outer edge facing that way,
				// so the player cannot walk off the grid.
				if (i > 0)             isWallLeft[i][j]  = true;
				if (j > 0)             isWallUp[i][j]    = true;
				if (i < gridCols - 1)  isWallRight[i][j] = true;
				if (j < gridRows - 1)  isWallDown[i][j]  = true;
			}
		}
		
		enemyState  = new int[enemys];
		enemyAct   = new int[enemys];
		enemyImgsIdx     = new int[enemys];
		enemySptime = new int[enemys];
		enemy_x     = new int[enemys];
		enemy_y     = new int[enemys];
		state = 2;
		}

	/**
	 * Drops the references to every array and image set. Any later read of these fields would hit
	 * null, so update calls this only after the frame loop has ended.
	 */
	public final void release() {
		filled            = null;
		wallLeft          = null;
		wallRight         = null;
		wallUp            = null;
		wallDown          = null;
		visited           = null;
		currPathCleared   = null;
		isWallLeft        = null;
		isWallRight       = null;
		isWallUp          = null;
		isWallDown        = null;
		grid_x            = null;
		grid_y            = null;
		currPathData_x    = null;
		currPathData_y    = null;
		currPathScreen_x  = null;
		currPathScreen_y  = null;
		enemyState              = null;
		enemyAct   = null;
		enemyImgsIdx     = null;
		enemySptime = null;
		enemy_x     = null;
		enemy_y     = null;
		playerImages = null;
		enemyImages = null;
		backgroundImages  = null;
		spriteImages = null;
		}
	
	public final int getResult() {
		return result;
	}
	
	/**
	 * Runs the whole level on the calling thread. A paused frame shows the pause menu instead of
	 * advancing the game. Otherwise each frame updates in a fixed order, so checkCaught sees both
	 * the player and the enemies already moved. 75 ms is passed to the frame timer that was reset
	 * at the start of the frame. After the loop, a one-second wait comes before dispose.
	 */
	protected final void update() throws Exception {
		active = true;
		initBoard();
		reset();
		active = true;
		do {
			if (paused) {
				// The pause flag is cleared once the menu returns, whatever was chosen, so the
				// next frame runs normally unless End game set finished.
				handleMenu();
				paused = false;
				}
			else {
				timer.reset();

				movePlayer();
				updateEnemies();
				updateTimer();
				checkCaught();

				repaint();

				timer.sleepRemaining(75L);
				}	    	
	    } while(!finished);
		state = 4;
		release();
		Util.sleep(1000L);
		dispose();
		return;
	}

	/**
	 * Starts a round. The player is put on a random grid point (positions are multiples of 10
	 * tenths), and each enemy gets a spawn delay of Util.randomInt(0,20) frames. The clock, pulse
	 * bar and result are then reset, before state 3 lets key presses through.
	 */
	private void reset() throws Exception {
		int i;

		player_x = Util.randomInt(0,gridCols-1) * 10;
		player_y = Util.randomInt(0,gridRows-1) * 10;
		player_stdx = player_stdy = 0;
		
		for (i = 0; i < enemys; i++) {
			enemyState[i] = ENE_STATE_SPT;
			enemySptime[i] = Util.randomInt(0,20);
		}
		
		filledCells      = 0;
		timer        = new FrameTimer();
		tick         = 0;
		time         = startTime;
		pulseCnt     = 0;
		pulseDir     = PULSE_DELTA;
		pulseCol     = 0x800000;
		result       = 0;
		
		state = 3;
	}
	
	private void dispose() throws Exception {
		timer = null;
		state = 2;
	}

	/**
	 * Moves the player one tenth of a cell per frame in the held direction, along grid lines only.
	 * At a grid point, the move needs the isWall flag for that direction; between points it
	 * continues freely. If the held direction crosses the current line, the player is first
	 * brought onto a line: a remainder of 1 snaps back, above 6 snaps to the next line, and in
	 * between steps one tenth toward the last key pressed on that axis. Example: moving left with
	 * player_y 23 and the last vertical key down gives 24, while player_y 28 jumps to 30.
	 */
	private void movePlayer() throws Exception {
		int tmpInt;		

		// A full path freezes the player until the path is cancelled or closed.
		if (!pathFull) {
			switch (player_dx) {
			case 1: // left
				if (player_y % 10 == 0) {
					if (player_x % 10 == 0) {
						if (isWallLeft[player_x/10][player_y/10]) player_x -= 1;
						}
					else {
						player_x -= 1;
						}
					}
				else {
					// Snap onto the nearest horizontal grid line
					if ((tmpInt = player_y % 10) < 2) {
						player_y    -= tmpInt;
						}
					else if (tmpInt > 6) {
						player_y    += 10 - tmpInt;
						}
					else {
						if (player_stdy == 4) {
							player_y -= 1;
							}
						else if (player_stdy == 8) {
							player_y += 1;
							}
						}
					}
				break;
			case 2: // right
				if (player_y % 10 == 0) {
					if (player_x % 10 == 0) {
						if (isWallRight[player_x/10][player_y/10]) player_x += 1;
						}
					else {
						player_x += 1;
						}
					}
				else {
					if ((tmpInt = player_y % 10) < 2) {
						player_y    -= tmpInt;
						}
					else if (tmpInt > 6) {
						player_y    += 10 - tmpInt;
						}
					else {
						if (player_stdy == 4) {
							player_y -= 1;
							}
						else if (player_stdy == 8) {
							player_y += 1;
							}
						}
					}
				break;
			case 4: // up
				if (player_x % 10 == 0) {
					if (player_y % 10 == 0) {
						if (isWallUp[player_x/10][player_y/10]) player_y -= 1;
						}
					else {
						player_y -= 1;
						}
					}
				else {
					// Snap onto the nearest vertical grid line
					if ((tmpInt = player_x % 10) < 2) {
						player_x    -= tmpInt;
						}
					else if (tmpInt > 6) {
						player_x    += 10 - tmpInt;
						}
					else {
						if (player_stdx == 1) {
							player_x -= 1;
							}
						else if (player_stdx == 2) {
							player_x += 1;
							}
						}
					}
				break;
			case 8: // down
				if (player_x % 10 == 0) {
					if (player_y % 10 == 0) {
						if (isWallDown[player_x/10][player_y/10]) player_y += 1;
						}
					else {
						player_y += 1;
						}
					}
				else {
					if ((tmpInt = player_x % 10) < 2) {
						player_x    -= tmpInt;
						}
					else if (tmpInt > 6) {
						player_x    += 10 - tmpInt;
						}
					else {
						if (player_stdx == 1) {
							player_x -= 1;
							}
						else if (player_stdx == 2) {
							player_x += 1;
							}
						}
					}
				break;
				}
			// Each grid point reached while tracing is offered as a path point; addPathballCell
			// drops repeats.
			if (currPathing) {
				if ((player_x % 10 == 0) && (player_y % 10 == 0)) {
					addPathballCell(player_x, player_y);
					}
				else if ((currPosPtr > 1) && (player_x == currPathData_x[0]) && (player_y == currPathData_y[0])) {
					addPathballCell(currPathData_x[1], currPathData_y[1]);
					}
				}
			}
		
		// The step counts up to the row length minus 2 and then wraps, so for the six left frames
		// it runs from 0 to 4.
		switch (player_dx) {
		case 1:
			if (++currPlayerImgIdx >= playerImginfo[PLAYER_LEFT].length - 1) currPlayerImgIdx = 0;
			break;
		case 2:
			if (++currPlayerImgIdx >= playerImginfo[PLAYER_LEFT].length - 1) currPlayerImgIdx = 0;
			break;
		case 4:
			if (++currPlayerImgIdx >= playerImginfo[PLAYER_UP].length - 1) currPlayerImgIdx = 0;
			break;
		case 8:
			if (++currPlayerImgIdx >= playerImginfo[PLAYER_DOWN].length - 1) currPlayerImgIdx = 0;
			break;
			}
		
		return;
	}
	
	/**
	 * Returns true only when every cell of filled is set; any empty cell makes the result false.
	 */
	private boolean isGameBDfull() {
		int i,j;
		boolean res = true;
		
		for (j = 0; j < rows;j++) {
			for (i = 0; i < cols;i++) {
				res = res && filled[i][j];
				}
			}
		return res;
	}
	
	/**
	 * Advances every enemy by one frame according to its state. A spawning enemy counts down and
	 * then appears on a random grid point. A moving enemy waits out enemySptime, steps one tenth,
	 * and chooses a new direction at each grid point. A frozen enemy plays the icy animation and
	 * then moves again.
	 */
	private void updateEnemies() {
		int i;
		int xmax, ymax;
		
		// Bounds in tenths: an enemy stays between 0 and the last grid line, cols*10 or rows*10.
		xmax = gridCols * 10;
		ymax = gridRows * 10;
		
		for (i = 0; i < enemys; i++) {
			if (enemyState[i] == ENE_STATE_SPT) {  // Waiting till spawning
				if (--enemySptime[i] <= 0) {
					enemyState[i] = ENE_STATE_MOV;
					enemyAct[i]  = 0;
					enemyImgsIdx[i] = 0;
					// This 10-frame delay holds a newly placed enemy still before its first step.
					enemySptime[i] = 10;
					enemy_x[i]    = Util.randomInt(0,gridCols-1) * 10;
					enemy_y[i]    = Util.randomInt(0,gridRows-1) * 10;
					}
				}
			else if (enemyState[i] == ENE_STATE_MOV) {  // Normal enemys movement
				if (enemySptime[i] > 0) {
					enemySptime[i]--;
					}
				else {
					enemyAnimHold = enemySptime[i] > 0;
					
					switch (enemyAct[i]) {
					case 1:
						if (enemy_x[i] > 0) --enemy_x[i];
						break;
					case 2:
						if (enemy_x[i] < xmax - 10) ++enemy_x[i];
						break;
					case 4:
						if (enemy_y[i] > 0) --enemy_y[i];
						break;
					case 8:
						if (enemy_y[i] < ymax - 10) ++enemy_y[i];
						break;
							}
					
					if ((enemy_x[i] % 10 == 0) && (enemy_y[i] % 10 == 0)) {
						// Chase branch: the enemy first closes the smaller of the two distances,
						// then the other, and goes vertical first on a tie. Example: dx -10 and dy
						// 30 give 1 (left); dx 0 and dy -20 give 4 (up).
						if (Util.randomInt(0,2) == 0) {
							// Head towards the player
							int dx = player_x - enemy_x[i], dy = player_y - enemy_y[i];
							
							if (Math.abs(dx) < Math.abs(dy)) {
								if (dx < 0)      enemyAct[i] = 1;
								else if (dx > 0) enemyAct[i] = 2;
								else if (dy < 0) enemyAct[i] = 4;
								else /* dy > 0 */ enemyAct[i] = 8;
								}
							else {
								if (dy < 0)      enemyAct[i] = 4;
								else if (dy > 0) enemyAct[i] = 8;
								else if (dx < 0) enemyAct[i] = 1;
								else             enemyAct[i] = 2;
								}
							}
						else {
							// Wander branch: picks a side and takes it if a grid line leads that
							// way, otherwise turns to the opposite side. The fifth outcome freezes
							// the enemy instead.
							int x_cell, y_cell;
							
							x_cell = enemy_x[i]/10;
							y_cell = enemy_y[i]/10;
							switch (Util.randomInt(0,4)) {
							case 0:
								enemyAct[i] = (isWallLeft[x_cell][y_cell]) ? 1 : 2;
								break;
							case 1:
								enemyAct[i] = (isWallRight[x_cell][y_cell]) ? 2 : 1;
								break;
							case 2:
								enemyAct[i] = (isWallUp[x_cell][y_cell]) ? 4 : 8;
								break;
							case 3:
								enemyAct[i] = (isWallDown[x_cell][y_cell]) ? 8 : 4;
								break;
							case 4:
								enemyAct[i] = enemydirections[Util.randomInt(0,3)];
								enemyImgsIdx[i] = 0;
								enemyState[i] = ENE_STATE_ICE;
								enemyAnimHold = true;
								break;
									}
							}
						}
					}
				
				// Advances the walking animation for the current direction. A direction of 0 is
				// replaced by a random value and the frame is reset.
				switch (enemyAct[i]) {
				case 0:
					enemyAct[i] = Util.randomInt(0,3);
					enemyImgsIdx[i] = 0;
					break;
				case 1:
					if (enemyAnimHold) break;
					if (++enemyImgsIdx[i] >= enemyImginfo[ENEMY_LEFT].length - 1) enemyImgsIdx[i] = 0;
					break;
				case 2:
					if (enemyAnimHold) break;
					if (++enemyImgsIdx[i] >= enemyImginfo[ENEMY_LEFT].length - 1) enemyImgsIdx[i] = 0;
					break;
				case 4:
					if (enemyAnimHold) break;
					if (++enemyImgsIdx[i] >= enemyImginfo[ENEMY_UP].length - 1) enemyImgsIdx[i] = 0;
					break;
				case 8:
					if (enemyAnimHold) break;			
					if (++enemyImgsIdx[i] >= enemyImginfo[ENEMY_DOWN].length - 1) enemyImgsIdx[i] = 0;
					break;
						}				
				} // end of state movement section of loop
			else if (enemyState[i] == ENE_STATE_ICE) {  // Frozen enemy
				// A frozen enemy does not move; each frame advances its icy frame. When the index
				// reaches the last entry of its row (6 for these rows), the enemy moves again at
				// once, with no waiting delay.
				switch (enemyAct[i]) {
				case 1:
					if (++enemyImgsIdx[i] >= icyEnemyImginfo[2].length - 1) {
						enemyImgsIdx[i] = 0;
						enemyState[i] = ENE_STATE_MOV;
						enemySptime[i] = 0;
						}
					break;
				case 2:
					if (++enemyImgsIdx[i] >= icyEnemyImginfo[2].length - 1) {
						enemyImgsIdx[i] = 0;
						enemyState[i] = ENE_STATE_MOV;
						enemySptime[i] = 0;
						}
					break;
				case 4:
					if (++enemyImgsIdx[i] >= icyEnemyImginfo[0].length - 1) {
						enemyImgsIdx[i] = 0;
						enemyState[i] = ENE_STATE_MOV;
						enemySptime[i] = 0;
						}
					break;
				case 8:
					if (++enemyImgsIdx[i] >= icyEnemyImginfo[1].length - 1) { 
						enemyImgsIdx[i] = 0;
						enemyState[i] = ENE_STATE_MOV;
						enemySptime[i] = 0;
						}
					break;
						}
				}
			}
		}
	
	/**
	 * Steps the pulse bar and the clock once per frame and decides whether the game has ended.
	 * Example: pulseCnt 24 gives a red level of 128 + 3048/25 = 249 in bits 16 to 23.
	 */
	private void updateTimer() {
		pulseCnt += pulseDir;
		if (pulseCnt < 0) {
			pulseCnt = 0;
			pulseDir = PULSE_DELTA;
			}
		else if (pulseCnt >= PULSE_MAX) {
			pulseCnt = PULSE_MAX - 1;
			pulseDir = -PULSE_DELTA;
			}
		pulseCol = ((128 + (127 * pulseCnt) / PULSE_MAX) << 16);
		
		tick++;
		time--;
		
		if (time <= 0) {
			finished = true;
			result = 1;
			}
		
		// This is checked after the time-out test, so a board completed on the last frame is
		// reported as filled (result 0) rather than as a time-out.
		if (isGameBDfull()) {
			finished = true;
			result = 0;
			}
		return;
		}
		
	/**
	 * An enemy less than 2 tenths from the player on both axes cancels the current path; the
	 * player stays in place and the game continues.
	 */
	private void checkCaught() {
		int i;
		
		for (i = 0; i < enemys; i++) {
			if ((Math.abs(player_x - enemy_x[i]) < 2) &&
				(Math.abs(player_y - enemy_y[i]) < 2)) {
				currPathing = false;
				pathFull = false;
				return;
				}
			}
		return;
		}
	
	private boolean pathFull;
	/**
	 * Appends a path point in tenths together with its pixel position, ignoring it when the path
	 * is at capacity or the point repeats the previous one. After each append it tests for
	 * enclosed cells. If there are any, they are marked filled and the path ends, so a path closes
	 * as soon as it seals off at least one cell.
	 */
	private void addPathballCell(int i_x1, int i_y1) {
		if (currPosPtr >= MAX_PATH_POINTS) return;
		if ((currPosPtr > 0) &&
			(i_x1 == currPathData_x[currPosPtr-1]) &&
			(i_y1 == currPathData_y[currPosPtr-1])) return;
		
		currPathData_x[currPosPtr] = i_x1;
		currPathScreen_x[currPosPtr] = toScreenX(i_x1);
		currPathData_y[currPosPtr] = i_y1;
		currPathScreen_y[currPosPtr] = toScreenY(i_y1);
		currPosPtr++;
		
		// At 15 points the path is full, and movePlayer stops moving the player until the path is
		// cancelled by the path key or by a catch.
		if (currPosPtr == MAX_PATH_POINTS) {
			pathFull = true;
			}
		
		if (countEnclosed() > 0) {
			int i1, j1;
			
			for (j1 = 0; j1 < rows; j1++) {
				for (i1 = 0; i1 < cols; i1++) {
					if ((currPathCleared[i1][j1]) && (!filled[i1][j1])) {
						filled[i1][j1] = true;
						}
					}
				}
			
			currPathing = false;
			pathFull = false;
			}
		}

	/**
	 * Rebuilds the per-cell side flags from the current path, then flood-fills from each cell to
	 * count the cells that cannot reach the maze edge, recording each result in currPathCleared.
	 * All sides start open. Each segment between two grid points closes the sides of the two cells
	 * it runs between, with border checks for segments on the outer lines. Segments with an
	 * off-grid end are skipped, and the count stays 0 until the path closes a loop.
	 */
	private int countEnclosed() {
		int i, j;
		int x1, y1;
		int x2, y2;
		int enclosed;
		
		for (j =0; j < rows; j++) {
			for (i = 0; i < cols; i++) {
				wallLeft[i][j]    = true;
				wallRight[i][j]   = true;
				wallUp[i][j]      = true;
				wallDown[i][j]    = true;
				currPathCleared[i][j] = false;
				}
			}
		for (i = 0; i < currPosPtr - 1; i++) {
			x1 = currPathData_x[i];
			y1 = currPathData_y[i];
			x2 = currPathData_x[i + 1];
			y2 = currPathData_y[i + 1];
			
			if ((x1 % 10 == 0) && (y1 % 10 == 0) && (x2 % 10 == 0) && (y2 % 10 == 0)) {
				x1 /= 10;
				y1 /= 10;
				x2 /= 10;
				y2 /= 10;
				
				// Example: a rightward segment from grid point (0,1) to (1,1) closes wallDown of
				// cell (0,0) and wallUp of cell (0,1). A leftward segment uses the cell to the
				// left of x1, hence x1-1.
				if (x1 < x2) {
					if (y1 > 0) wallDown[x1][y1-1] = false;
					if (y1 < rows) wallUp[x1][y1] = false;
					}
				else if (x1 > x2) {
					if (y1 > 0) wallDown[x1-1][y1-1] = false;
					if (y1 < rows) wallUp[x1-1][y1] = false;
					}
				else if (y1 < y2) {
					if (x1 > 0) wallRight[x1-1][y1] = false;
					if (x1 < cols) wallLeft[x1][y1] = false;
					}
				else if (y1 > y2) {
					if (x1 > 0) wallRight[x1-1][y1-1] = false;
					if (x1 < cols) wallLeft[x1][y1-1] = false;
					}
				}
			}
		enclosed = 0;
		for (j =0; j < rows; j++) {
			for (i = 0; i < cols; i++) {
				clearVisited();
				if (currPathCleared[i][j] = floodFill(i, j)) {
					currPathColor = 0x00ff00;
					enclosed++;
					}
				}
			}
		return enclosed;
		}
	
	private void clearVisited() {
		int i, j;
		
		for (j = 0; j < rows; j++) {
			for (i = 0; i < cols; i++) {
				visited[i][j] = false;
				}
			}
		}
	
	/**
	 * Depth-first search over open sides that returns false as soon as an open side faces the maze
	 * edge, meaning the start cell is not enclosed. A cell already visited is not searched again,
	 * since an escape found through it would already have returned false. The recursion can go as
	 * deep as the number of cells.
	 */
	private boolean floodFill(int i1, int j1) {
		visited[i1][j1] = true;
		
		if (wallLeft[i1][j1]) {
			if (i1 > 0) {
				if (!visited[i1-1][j1]) {
					if (!floodFill(i1-1, j1)) return false;
					}
				}
			else {
				return false;
				}
			}
		if (wallRight[i1][j1]) {
			if (i1 < cols - 1) {
				if (!visited[i1+1][j1]) {
					if (!floodFill(i1+1, j1)) return false;
					}
				}
			else {
				return false;
				}
			}
		if (wallUp[i1][j1]) {
			if (j1 > 0) {
				if (!visited[i1][j1-1]) {
					if (!floodFill(i1, j1-1)) return false;
					}
				}
			else {
				return false;
				}
			}
		if (wallDown[i1][j1]) {
			if (j1 < rows - 1) {
				if (!visited[i1][j1+1]) {
					if (!floodFill(i1, j1+1)) return false;
					}
				}
			else {
				return false;
				}
			}
		return true;
		}
	
	/**
	 * Converts a position in tenths to a pixel x by linear interpolation between the two grid
	 * lines around it. It reads row 0, since each column shares one x. On the last line (val ==
	 * cols) it uses the same line twice, so the fraction adds nothing. Example: x 25 with lines at
	 * 71 and 103 gives 71 + (32*5)/10 = 87.
	 */
	private int toScreenX(int x) {
		int val, round;
		
		val   = x/10;
		round = x%10;		
		return grid_x[val][0] + ((grid_x[((val < cols) ? 1 : 0) + val][0] - grid_x[val][0]) * round) / 10;
		}

	private int toScreenY(int y) {
		int val, round;
		
		val   = y/10;
		round = y%10;
		return grid_y[0][val] + ((grid_y[0][((val < rows) ? 1 : 0) + val] - grid_y[0][val]) * round) / 10;
		}
	
	/**
	 * Clears the held directions whenever the screen is shown, so a key released while another
	 * screen was up does not leave the player walking.
	 */
	protected final void onShow() {
		resetInput();
		}

	
	/**
	 * Builds a list from the localized strings for the given text indices, with def as the
	 * preselected entry. It returns the selection read after execute returns; handleMenu treats -1
	 * as resume.
	 */
	private int showMenu (int[] indices, int def, String caption) throws Exception {
		int ret;
		String[] values;
		ListScreen
			menu;

		values = new String[indices.length];
		for (int j = 0; j < values.length; j++) values[j] = TextRenderer.getString(indices[j]);
		menu = new ListScreen(values, def, caption);
		menu.execute();
		ret = menu.getSelected();
		menu.release();
		
		return ret;
	}

	/**
	 * Pause menu: -1 and 0 resume, 1 opens the sound menu and 2 ends the game; other values change
	 * nothing. Input is reset before and after, so keys held when pausing do not carry over.
	 */
	private void handleMenu() throws Exception {
		int menuid;
		resetInput();
		menuid = showMenu(GameScreen.pauseOptions, 3, TextRenderer.getString(7));

		choice_switch:
		switch (menuid) {
		// Resume
		case (-1):
		case (0):
			paused = false;
			break choice_switch;
		// Sound
		case (1):
			// Sound stays on only if the first entry of the sound menu is picked.
			GameScreen.soundOn = (showMenu(GameScreen.soundOptions, 2, TextRenderer.getString(4)) == 0);
			applySound();
			paused = false;
			break choice_switch;
		// End game
		case (2):
				result = 2;
				finished = true;
			break choice_switch;
			}
		resetInput();
		}

	/**
	 * Passes the sound flag to Util and starts the game music when sound is on.
	 */
	private void applySound() throws Exception {
		Util.setSoundEnabled(GameScreen.soundOn);
		if (GameScreen.soundOn) {
			Util.playSound("game.mid", true);
			}
		}

	private void resetInput() {
		player_dx  = 0;
		player_stdx = 0;
		player_stdy = 0;
		}
	
/**
 * Paints nothing while initBoard is still building arrays (state 1). Both branches draw the board,
 * borders, path, clock and sprites in that order, so later layers cover earlier ones. Outside the
 * pause, a button image is added in the bottom-right corner over a filled square of its height.
 */
protected final void draw(Graphics g, boolean forceDraw) {
	int bdr;

	if (state == 1) {
		return;
		}

	if (paused) {
		drawBoard(g);
		drawBoundaries(g);
		drawPathing(g);
		drawTimer(g);
		drawPlayer(g);
		}
	else {
		drawBoard(g);
		drawBoundaries(g);
		drawPathing(g);
		drawTimer(g);
		drawPlayer(g);
		bdr = GameScreen.buttonsImage.getFrameHeight(0);
		g.setColor(GameScreen.baseColors[9]);
		g.fillRect(GameView.width-bdr, GameView.height-bdr, bdr, bdr);
		GameScreen.buttonsImage.drawFrame(g, 0, GameView.width, GameView.height, (Graphics.RIGHT | Graphics.BOTTOM), 0);
		}
	return;
	} 
	
	/**
	 * Paints the frame around the maze: the top bar that holds the clock, the two side strips, and
	 * the area from mazeEndY down.
	 */
	private void drawBoundaries(Graphics g) {
		g.setColor(GameScreen.darkColors[1]);
		g.fillRect(0,0,GameView.width,HORIZ_BORDER_HEIGHT);
		g.fillRect(0,0,VERT_BORDER_WIDTH,GameView.height);
		g.fillRect(GameView.width-VERT_BORDER_WIDTH,0,VERT_BORDER_WIDTH,GameView.height);
		g.fillRect(0,mazeEndY,GameView.width,GameView.height-18);
		return;
		}
	
	/**
	 * Clears to black, draws a base picture, then repaints through a cell-sized clip every cell
	 * whose filled flag equals b_isbgready, and draws the grid lines over everything. With more
	 * than half the cells counted as filled, backColor and the background frame form the base and
	 * the per-cell pass covers filled cells. Otherwise the board frame is the base and the pass
	 * covers unfilled cells.
	 */
	private void drawBoard(Graphics g) {
		int i, j, i_x1, i_y1;
		boolean b_isbgready = false;
		ImageSet i_cimg;

		// Fill in with black background
		g.setColor(0x000000);
		g.fillRect(0,0,GameView.width,GameView.height);
		
		i_cimg = backgroundImages;
		if (filledCells > cols * rows / 2) {
			g.setColor(GameScreen.backColor);
			g.fillRect(mazeOriginX,mazeOriginY,mazeEndX,mazeEndY);
			backgroundImages.drawFrame(g,0,mazeEndX/2,mazeOriginY/2,(Graphics.HCENTER | Graphics.VCENTER),0);
			b_isbgready = true;
			}
		else {
			spriteImages.drawFrame(g,0,mazeEndX/2,mazeOriginY,(Graphics.HCENTER | Graphics.TOP),0);
			i_cimg = backgroundImages;
			}
		
		for (j = 0; j < rows; j++) {
			for (i = 0; i < cols; i++) {
				if (filled[i][j] == b_isbgready) {
					i_x1 = grid_x[i][j];
					i_y1 = grid_y[i][j];
					g.setClip(i_x1,i_y1,(grid_x[i+1][j+1]-i_x1), (grid_y[i+1][j+1]-i_y1));
					g.setColor(GameScreen.backColor);
					g.fillRect(mazeOriginX,mazeOriginY,mazeEndX,mazeEndY);
					i_cimg.drawFrame(g,0,mazeEndX/2,mazeEndY/2,(Graphics.HCENTER | Graphics.VCENTER),0);
					}
				}
			}		
		// The clip must be restored before the grid lines are drawn, or they would be cut to the
		// last cell.
		g.setClip(0,0,GameView.width,GameView.height);
		g.setColor(0x400000);
		for (j = 0; j < gridRows; j++) {
			g.drawLine(grid_x[0][j],grid_y[0][j],grid_x[gridCols-1][j],grid_y[gridCols-1][j]);			
			}
		for (i = 0; i < gridCols; i++) {
			g.drawLine(grid_x[i][0],grid_y[i][0],grid_x[i][gridRows-1],grid_y[i][gridRows-1]);
			}
		}
	
	private int currPathColor;
	/**
	 * Draws the traced polyline plus a line from the last point to the player's current pixel
	 * position. This needs at least one path point, which the path key adds when tracing starts.
	 */
	private void drawPathing(Graphics g) {
		int i;

		// A full path blinks
		if ((!currPathing) || ((pathFull) && (tick % 4 >= 2))) return;
		
		g.setColor(currPathColor);
		for (i = 0; i < currPosPtr - 1; i++) {
			g.drawLine(currPathScreen_x[i  ], currPathScreen_y[i   ],
					   currPathScreen_x[i+1], currPathScreen_y[i+1]
			          );
			}
		g.drawLine(currPathScreen_x[currPosPtr-1], currPathScreen_y[currPosPtr-1],
				   toScreenX(player_x)           , toScreenY(player_y)
				  );
		return;
		}
	
	/**
	 * Chooses the player frame from the held direction, mirroring it for left so one set of side
	 * frames serves both ways, and draws it anchored bottom-centre at the player's pixel position.
	 * Moving and frozen enemies then pick their frames from their own tables and are mirrored the
	 * same way.
	 */
	private void drawPlayer(Graphics g) {
		int tmpInt;

		tmpInt = 0;
		switch (player_dx) {
		case 1:
			tmpInt = playerImginfo[PLAYER_LEFT][currPlayerImgIdx % playerImginfo[PLAYER_LEFT].length];
			break;
		case 2:
			tmpInt = playerImginfo[PLAYER_LEFT][currPlayerImgIdx % playerImginfo[PLAYER_LEFT].length];
			break;
		case 4:
			tmpInt = playerImginfo[PLAYER_UP][currPlayerImgIdx];
			break;
		case 8:
			tmpInt = playerImginfo[PLAYER_DOWN][currPlayerImgIdx];
			break;
		case 0:
			tmpInt = playerImginfo[PLAYER_IDLE][0];
			break;
			}
		// Transform 2 mirrors the frame for walking left
		playerImages.drawFrame(g,
		                tmpInt,
		                toScreenX(player_x),
		                toScreenY(player_y),
		                (Graphics.HCENTER | Graphics.BOTTOM),
		                (((player_dx != 1) ? 0 : Sprite.TRANS_MIRROR))
		               );

		for (int i = 0; i < enemys; i++) {
			if (enemyState[i] == ENE_STATE_MOV) { // Normal mode
				switch (enemyAct[i]) {
				case 1:
					tmpInt = enemyImginfo[ENEMY_LEFT][enemyImgsIdx[i]];
					break;
				case 2:
					tmpInt = enemyImginfo[ENEMY_LEFT][enemyImgsIdx[i]];
					break;
				case 4:
					tmpInt = enemyImginfo[ENEMY_UP][enemyImgsIdx[i]];
					break;
				case 8:
					tmpInt = enemyImginfo[ENEMY_DOWN][enemyImgsIdx[i]];
					break;
					}
				}
			else if (enemyState[i] == ENE_STATE_ICE) { // Frozen
				switch (enemyAct[i]) {
				case 1:
					tmpInt = icyEnemyImginfo[2][enemyImgsIdx[i]];
					break;
				case 2:
					tmpInt = icyEnemyImginfo[2][enemyImgsIdx[i]];
					break;
				case 4:
					tmpInt = icyEnemyImginfo[0][enemyImgsIdx[i]];
					break;
				case 8:
					tmpInt = icyEnemyImginfo[1][enemyImgsIdx[i]];
					break;
					}
				}
			enemyImages.drawFrame(g,tmpInt,
					toScreenX(enemy_x[i]),toScreenY(enemy_y[i]),
					(Graphics.HCENTER | Graphics.BOTTOM),
					(enemyAct[i] != 1) ? 0 : Sprite.TRANS_MIRROR
					);
				}
		}

	/**
	 * Converts the frames left into seconds via milliseconds and prints them as m:ss. Example:
	 * time 650 gives 50000 ms, which is 50 s, shown as 0:50. With 20 seconds or less, the text is
	 * hidden on two of every four ticks.
	 */
	private void drawTimer(Graphics g) {
		int tmpInt;
		// The clock blinks during the last 20 seconds
		if (((tmpInt = (1000 * time) / 13) / 1000 > 20) || (tick % 4 < 2)) {
			tmpInt = tmpInt / 1000;
			TextRenderer.drawText(
					g,GameView.centerX, 12,
					Graphics.HCENTER | Graphics.VCENTER, "" + (tmpInt / 60) + (tmpInt%60 < 10 ? ":0" : ":") + (tmpInt%60)
					);
			}
		}
	
	/**
	 * Ignores keys unless a round is running (state 3). Direction keys set the held direction and
	 * remember it per axis for the snapping in movePlayer. Key code -5 or 5 starts a path at the
	 * player's position, or cancels the current one. Key code -7 requests the pause menu for the
	 * next frame.
	 */
	protected final void onKeyPressed(int keyCode) {
		if (state != 3) return;
		switch (keyCode) {
		case Canvas.UP:
		case Canvas.KEY_NUM2:
			player_dx = 4;
			player_stdy = 4;
			return;
		case Canvas.DOWN:
		case Canvas.KEY_NUM8:
			player_dx = 8;
			player_stdy = 8;
			return;
		case Canvas.RIGHT:
		case Canvas.KEY_NUM6:
			player_dx = 2;
			player_stdx = 2;
			return;
		case Canvas.LEFT:
		case Canvas.KEY_NUM4:
			player_dx = 1;
			player_stdx = 1;
			return;

		case -5:
		case Canvas.KEY_NUM5:
			if (!currPathing) {
				currPathing = true;
				currPosPtr = 0;
				currPathColor = 0xffffff;
				addPathballCell(player_x,player_y);
				}
			else {
				currPathing = false;
				pathFull = false;
				}
			break;
		case -7:
			paused = true;
			break;
			}			
		return;
		}

	/**
	 * Stops movement only when the released key matches the held direction, so releasing an
	 * earlier key while a newer one is held keeps the player moving.
	 */
	protected final void onKeyReleased(int keyCode) {
		switch (keyCode) {
		case Canvas.UP:
		case Canvas.KEY_NUM2:
			if (player_dx != 4) return;
			player_dx = 0;
			break;
		case Canvas.DOWN:
		case Canvas.KEY_NUM8:
			if (player_dx != 8) return;
			player_dx = 0;
			break;
		case Canvas.RIGHT:
		case Canvas.KEY_NUM6:
			if (player_dx != 2) return;
			player_dx = 0;
			break;
		case Canvas.LEFT:
		case Canvas.KEY_NUM4:
			if (player_dx != 1) return;
			player_dx = 0;
			break;
			}		
		return;
		}
}

/* END OF SOURCE */
