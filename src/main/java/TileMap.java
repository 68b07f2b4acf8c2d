/*
 * Loads a tile map level, scrolls and draws it, keeps a collision bitmask, runs a per-frame object
 * list, and spawns or removes actors from per-column map entries as the camera moves. loadLevel
 * reads the map, builds the 48-slot actor table, places actor 0 at the spawn tile, snaps the
 * camera and spawns everything already in view. Each frame, update ticks respawn timers, clears
 * the object list, streams in actors at the screen edges, updates and renders actors, then adds
 * tile overlays. drawMapView redraws only the tile row or column that enters view, in a 128x104
 * wrap-around buffer, then draws the sorted object list over it. All state is static and shared,
 * so only one level is loaded at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{

	/**
	 * Spawn tile coordinates come from the map entry of type 14 seen last while loading; loadLevel
	 * turns them into pixels with << 3.
	 */
	public static int spawnTileX;
	public static int spawnTileY;
	public static byte[] tileIndices;			// mapW x mapH tile indices, row-major
	public static byte[] collisionBits;		// packed bitmask: 1 = blocked
	public static int mapWidthTiles;
	public static int mapHeightTiles;
	public static int pixelHeight;
	public static int pixelWidth;
	/**
	 * Tiles are 8x8 pixels, so tilesPerRow is the sheet width / 8; tile index t is drawn from
	 * column t % tilesPerRow and row t / tilesPerRow.
	 */
	public static Image tileSheet;
	public static int tilesPerRow;
	/**
	 * cameraX/Y are the top-left pixel of the 120x96 view; centerCamera moves them toward
	 * targetCameraX/Y by at most 2 pixels per call.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int targetCameraX;
	public static int targetCameraY;
	public static int waypointCount;

	/**
	 * Each waypoint has x then y in pixels at [2i] and [2i+1], with its type byte in
	 * waypointTypes[i].
	 */
	private static short[]  waypointPositions;
	private static byte[]   waypointTypes;
	public static int animationCount;
	/**
	 * animationTable holds a pair per entry: [2i] is a tile column and [2i+1] is how many map
	 * entries that column has. animationFrames[i] holds those entries as triples of row, actor
	 * type and state. State 0 means the entry may spawn, 1 means spawned, -1 means it never spawns
	 * again, and values above 1 count down to 0.
	 */
	public static byte[] animationTable;
	public static byte[][] animationFrames;
	/**
	 * Per-tile-index flag bytes from the ".col" file: bit 0x20 marks tiles that can be drawn over
	 * objects, and the low two bits give that tile's extra depth in rows.
	 */
	public static byte[] tileFlags;
	/**
	 * A 128x104 ring buffer, one tile wider and taller than the 120x96 view, so the partly visible
	 * tile at the camera's sub-tile offset is always present.
	 */
	public static Image screenImage;
	public static Graphics screenGraphics;
	public static int lastTileX;
	public static int lastTileY;
	/**
	 * scrollX/Y are the buffer pixel at which the view's top-left tile sits; they wrap at 128 and
	 * 104.
	 */
	public static int scrollX;
	public static int scrollY;
	public static int scratch;
	/**
	 * When true, the next drawMapView repaints the whole buffer instead of adding one row or
	 * column.
	 */
	public static boolean firstFrame;
	private static int tileIndex;
	private static int srcX;
	private static int srcY;
	private static int mapCursor;
	private static int tileCol;
	private static int tileRow;
	private static int offsetX;
	private static int offsetY;
	private static int spriteIndex;
	private static int viewWidth;
	private static int viewHeight;
	private static int tileCols;
	private static int tileRows;
	/**
	 * shakeTimer counts down once per drawn frame, and shakeOffset alternates sign with a
	 * shrinking size, shifting the drawing vertically.
	 */
	private static byte shakeOffset;
	private static byte shakeTimer;
	private static byte scrollDirX;
	private static byte scrollDirY;
	/**
	 * Parallel arrays for up to 64 drawable objects per frame, in screen coordinates. objNext
	 * links them in draw order from objHead, and objCount is how many are in use.
	 */
	public static short[] objX;
	public static short[] objY;
	private static short[] objLayer;
	public static byte[] objTileWidth;
	public static short[] objSrcX;
	public static short[] objSrcY;
	public static byte[] objPixelWidth;
	public static byte[] objPixelHeight;
	public static byte[] objFlags;
	/**
	 * objNext and objHead are bytes, which is enough to index 64 slots.
	 */
	public static byte[] objNext;
	public static byte objCount;
	public static byte objHead;
	private static short spriteFrameX;
	private static short spriteFrameY;
	private static byte spriteOffsetX;
	private static byte spriteOffsetY;
	private static byte spriteAnchorX;
	private static byte spriteAnchorY;
	private static byte spriteVariant;
	private static int spriteCursor;
	private static int blockTileX;
	private static int blockTileY;
	private static int blockCols;
	private static int blockRows;
	private static int searchMinX;
	private static int searchMaxX;
	private static int searchMinY;
	private static int searchMaxY;
	/**
	 * Fixed table of 48 actors created by createActors; a slot is free when its active flag is
	 * false. Slot 0 is the player set up by loadLevel.
	 */
	public static Actor[] actors;
	private static int nearbyCountB;
	private static int nearbyCountA;
	/**
	 * Candidate waypoint types for chooseNearbyTile, at most five of each kind; they are reused
	 * across calls.
	 */
	private static short[] nearbyFoundA = new short[5];
	private static short[] nearbyFoundB = new short[5];
	/**
	 * Eight shorts per actor type, filled by loadObjectData, which has to run before spawnActor
	 * reads it.
	 */
	private static short[] objData;



	// level loading / build

	public static final void loadLevel(int level)
	{
		// The order below matters: the map has to be loaded before createActors is followed by
		// spawn placement, and the camera has to be set before updateTileAnimations picks the
		// spawn window.
		GameResources.initSlides();
		System.gc();
		System.out.println("Load level:" + level);
		loadMap("m" + level);
		createActors();
		actors[0].active = true;
		actors[0].headAnim.play((byte) 0, (byte) 0);
		actors[0].extraAnim = new Animator(Animator.defaultSet);
		actors[0].extraAnim.play((byte) 7, (byte) 0);
		actors[0].engaged = true;
		actors[0].direction = 4;
		actors[0].health = 200;
		actors[0].flags = 20865;
		// Positions are fixed point with 8 fractional bits; the spawn tile is first made pixels
		// (<< 3). For example, tile (10, 4) gives pixels (80, 32) and fixed values (20480, 8192).
		actors[0].xFixed = spawnTileX << 3 << 8;
		actors[0].yFixed = spawnTileY << 3 << 8;
		actors[0].x = actors[0].xFixed >> 8;
		actors[0].y = actors[0].yFixed >> 8;
		// Only levels after the first start the banner timer at 0 and set the vignette position
		// from the player's pixel position; level 1 sets the timer to -1.
		if (level > 1)
		{
			GameMain.bannerTimer = 0;
			GameMain.vignetteX = (short) (actors[0].x - 19);
			GameMain.vignetteY = (short) (actors[0].y - 27);
		}
		else
		{
			GameMain.bannerTimer = -1;
		}
		// centerOn moves the camera by at most 2 pixels, so the next two lines snap it straight to
		// the target. Without them the first frames would drift in from (0,0).
		centerOn(actors[0]);
		cameraX = targetCameraX;
		cameraY = targetCameraY;
		initObjectArrays();
		// With bootstrap true, every map entry inside the first camera window spawns, not only
		// those on its edges.
		updateTileAnimations(true);
	}

	public static final void update()
	{
		// Timers tick before the list is cleared and before spawning, so an entry whose countdown
		// reaches 0 this frame can respawn in the same frame.
		decayAnimTimers();
		// The object list is rebuilt every frame: it is emptied here, then filled during the actor
		// pass and by triggerObjectTiles, which runs after the actors so it sees the objects they
		// added.
		objCount = 0;
		objHead = 0;
		updateTileAnimations(false);
		updateActors();
		triggerObjectTiles();
	}

	public static final void unloadLevel()
	{
		collisionBits = null;
		tileIndices   = null;
		waypointTypes = null;
		waypointPositions = null;
		animationTable    = null;
		animationFrames   = null;
		tileFlags     = null;
		GameResources.unloadImage(tileSheet);
		tileSheet   = null;
		int i = 0;
		// The loop bound matches the 48 slots created by createActors; unloading without a loaded
		// level would dereference a null actors table.
		while (i < 48)
		{
			actors[i].releaseAnimators();
			i++;
		}
		actors = null;
		releaseObjectArrays();
		System.gc();
	}

	/**
	 * Expected layout: a skipped first byte, two strings that each take their length plus two
	 * bytes, width and height bytes, width*height tile bytes, the column entries, the waypoints,
	 * and then the collision bits. Any exception stops loading where it happened and is ignored.
	 */
	public static final void loadMap(String name)
	{
		try
		{
			byte[] data = GameResources.loadEntryBytes(name);
			String firstName = GameResources.readStringAt(data, 1);
			int pos = 1 + (firstName.length() + 2);
			String secondName = GameResources.readStringAt(data, pos);
			pos += 2 + secondName.length();
			// The second string is parsed as a byte and, together with the first string, picks the
			// tile sheet from the already loaded frame images.
			tileSheet  = GameResources.frameImages[GameResources.findImage(firstName, Byte.parseByte(secondName))];
			tilesPerRow = tileSheet.getWidth() >> 3;
			tileSheet.getHeight();
			int i;
			// Width and height are single signed bytes, so a map has at most 127 tiles along each
			// side.
			mapWidthTiles  = data[pos++];
			mapHeightTiles = data[pos++];
			pixelWidth  = mapWidthTiles  << 3;
			pixelHeight = mapHeightTiles << 3;
			tileIndices = new byte[mapWidthTiles * mapHeightTiles];
			i = 0;
			while (i < tileIndices.length)
			{
				tileIndices[i] = data[pos++];
				i++;
			}
			animationCount = data[pos++];
			animationTable = new byte[animationCount << 1];
			animationFrames    = new byte[animationCount][];
			i = 0;
			// Two bytes per column entry: the tile column and the count of entries in that column.
			while (i < (animationCount << 1))
			{
				animationTable[i++] = data[pos++];
				animationTable[i++] = data[pos++];
			}
			i = 0;
			while (i < animationCount)
			{
                // Each stored entry is two bytes in the file (row, type) and grows to three in
                // memory with a state byte added.
                byte[] frames  = animationFrames[i] = new byte[animationTable[(i << 1) + 1] * 3];
                int idx =0;
                while (idx < animationTable[((i << 1) + 1)] * 3)
                {
	                frames[idx++] = data[pos++];
	                frames[idx++] = data[pos++];
	                // data[pos - 1] is the type byte just copied. Type 14 marks the player spawn:
	                // its column comes from the table and its row from the byte before. That entry
	                // starts at state 1, so the streaming code never spawns it as an actor.
	                if(data[pos - 1] == 14)
                	{
	                	frames[idx++] = 1;
	                    spawnTileX     = animationTable[(i << 1)];
	                    spawnTileY     = data[pos - 2];
                	}
                	else
                		frames[idx++] = 0;
                }
                i++;
			}
			waypointCount = data[pos++] & 0xFF;
			waypointPositions = new short[waypointCount << 1];
			waypointTypes = new byte[waypointCount];
			i = 0;
			while (i < waypointCount)
			{
				waypointTypes[i] = data[pos++];
				// Waypoint tile coordinates become pixels with << 3; for example, tile 12 becomes
				// 96.
				waypointPositions[(i << 1)] = (short)(data[pos++] << 3);
				waypointPositions[(i << 1) + 1] = (short)(data[pos++] << 3);
                i++;
			}
			int needed = mapWidthTiles * mapHeightTiles;
			// One bit per tile, rounded up with one spare byte; for example, a 40x30 map needs
			// 1200 bits, so 151 bytes. Copying stops early if the data runs out, and any bytes not
			// copied stay 0, which is not blocked.
			collisionBits = new byte[(needed >> 3) + 1];
			i = 0;
			while ( i < collisionBits.length && pos < data.length)
			{
				collisionBits[i] = data[pos++];
				i++;
			}
			// Tile flags are read from a separate entry named after the first string with ".col"
			// added.
			String colName  = GameResources.readStringAt(data, 1);
			colName.length();
			tileFlags = GameResources.loadEntryBytes(colName + ".col");
		    // Loading resets the scroll state, and with firstFrame set the next draw repaints the
		    // whole buffer.
		    screenImage = Image.createImage(128, 104);
		    screenGraphics = screenImage.getGraphics();
		    lastTileX   = -1;
		    lastTileY   = -1;
		    scrollX     = 0;
		    scrollY     = 0;
		    firstFrame  = true;
	    }
	    catch (Exception e) {}
	}

	// rendering
	public static final void drawMap(Graphics g)
	{
		drawMapView(g, cameraX, cameraY);
	}

	public static final void drawMapView(Graphics g, int px, int py)
	{
		// With a shake of 32, the timer goes 31, 30, 29, giving offsets 15, -15, 14 and so on, so
		// the view jitters up and down with a shrinking size until it reaches 0.
		if (shakeTimer > 0)
		{
			shakeTimer--;
			if ((shakeTimer & 0x01) == 1)
				shakeOffset = (byte)(shakeTimer - 1 >> 1);
			else
				shakeOffset = (byte)(-(shakeTimer - 1) >> 1);
		}
		// -1 means no scroll on that axis this frame; 1 is forward (right or down) and 0 is
		// backward.
		scrollDirX = (byte)-1;
		scrollDirY = (byte)-1;
		g.translate(0, -shakeOffset);
		tileCol  = px >> 3;
		tileRow  = py >> 3;
		// offsetX/Y are 0 to -7: the view starts partway into its first tile.
		offsetX  = -(px % 8);
		offsetY  = -(py % 8);
		if (firstFrame)
		{
			firstFrame = false;
			lastTileX  = tileCol;
			lastTileY  = tileRow;
			scrollY    = 0;
			scrollX    = 0;
			drawTileLayer(screenGraphics, 0, 0);
			g.drawImage(screenImage, offsetX, offsetY, 20);
		}
		else
		{
			// A change of tile column or row moves the ring origin by exactly one tile (8 pixels)
			// in the direction crossed and repaints only the strip that came into view.
			if (tileCol != lastTileX || tileRow != lastTileY)
			{
				if (lastTileX < tileCol)
				{
					scrollX += 8;
					if (scrollX >= 128)
						scrollX -= 128;
					scrollDirX = (byte) 1;
				}
				else if (lastTileX > tileCol)
				{
					scrollX -= 8;
					if (scrollX < 0)
						scrollX += 128;
					scrollDirX = 0;
				}
				if (lastTileY < tileRow)
				{
					scrollY += 8;
					if (scrollY >= 104)
						scrollY -= 104;
					scrollDirY = 1;
				}
				else if (lastTileY > tileRow)
				{
					scrollY -= 8;
					if (scrollY < 0)
						scrollY += 104;
					scrollDirY = 0;
				}
				lastTileX = tileCol;
				lastTileY = tileRow;
				// Moving down (dir 1) draws map row tileRow+12 at buffer y scrollY+96, which is
				// the row just below the 12 already visible, wrapped by drawTileRow. Moving up
				// (dir 0) draws tileRow at the new scrollY, where the freshly exposed row goes.
				if (scrollDirY > -1)
					drawTileRow(tileCol, tileRow + 12 * scrollDirY, scrollX, scrollY + 96 * scrollDirY);
				// Columns work the same way: moving right draws map column tileCol+15 at buffer x
				// scrollX+120, and moving left draws tileCol at scrollX.
				if (scrollDirX > -1)
					drawTileColumn(tileCol + 15 * scrollDirX, tileRow, scrollX + 120 * scrollDirX, scrollY);
			}
		}
		// The wrapped buffer is put on screen in four parts. For example, with scrollX 24 and
		// scrollY 16, viewWidth is 104 and viewHeight 88: buffer (24..128, 16..104) goes to the
		// top-left, (0..24, 16..104) to its right, (24..128, 0..16) below, and (0..24, 0..16) in
		// the corner.
		viewWidth  = 128 - scrollX;
		viewHeight = 104 - scrollY;
		Effects.drawEffects(g);
		g.drawRegion(screenImage, scrollX, scrollY, viewWidth, viewHeight, 0, offsetX, offsetY, 20);
		g.drawRegion(screenImage, 0, scrollY, scrollX, viewHeight, 0, offsetX + viewWidth, offsetY, 20);
		g.drawRegion(screenImage, scrollX, 0, viewWidth, scrollY, 0, offsetX, viewHeight + offsetY, 20);
		g.drawRegion(screenImage, 0, 0, scrollX, scrollY, 0, viewWidth + offsetX, viewHeight + offsetY, 20);

		drawObjects(g);
		// Undoes the shake translation from the start of the method so later drawing on g is not
		// shifted.
		g.translate(0, shakeOffset);
		return;

	}

	public static final void drawTile(int cellIdx, int dstX, int dstY)
	{
		// Cells past the end of the map are skipped and leave the buffer unchanged. Tile index 255
		// is an empty cell and is filled with the current color instead.
		if (cellIdx < tileIndices.length)
		{
			screenGraphics.setClip(dstX, dstY, 8, 8);
			tileIndex = tileIndices[cellIdx] & 0xFF;
			if (tileIndex != 255)
			{
				// For example, with 16 tiles per row, tile 37 comes from sheet pixel (40, 16).
				srcY = (tileIndex / tilesPerRow) << 3;
				srcX = (tileIndex % tilesPerRow) << 3;
				screenGraphics.drawRegion(tileSheet, srcX, srcY, 8, 8, 0, dstX, dstY, 20);
			}
			else
				screenGraphics.fillRect(dstX, dstY, 8, 8);
		}
	}

	/**
	 * Draws 13 cells going down one map column into the buffer; the destination y wraps at 104, so
	 * the column may continue from the top of the buffer.
	 */
	public static final void drawTileColumn(int col, int startRow, int dstX, int dstY)
	{
		if (dstX >= 128)
			dstX -= 128;
		mapCursor = col + startRow * mapWidthTiles;
		int rowsDrawn = 0;
		while(rowsDrawn < 13)
		{
			drawTile(mapCursor, dstX, dstY);
			dstY += 8;
			if (dstY >= 104)
				dstY -= 104;
			mapCursor += mapWidthTiles;
            rowsDrawn++;
        }
	}

	/**
	 * Draws 16 cells going across one map row; the destination x wraps at 128. Map columns are not
	 * wrapped, so at the right edge of the map the cursor runs on into the next row.
	 */
	public static final void drawTileRow(int startCol, int row, int dstX, int dstY)
	{
		if (dstY >= 104)
			dstY -= 104;
		mapCursor = startCol + row * mapWidthTiles;
		int colsDrawn = 0;
		while(colsDrawn < 16)
		{
			drawTile(mapCursor, dstX, dstY);
			dstX += 8;
			if (dstX >= 128)
				dstX -= 128;
			mapCursor++;
            colsDrawn++;
        }
	}

	/**
	 * Reads tileCol and tileRow, so drawMapView has to set them first. Into the ring buffer it
	 * draws 17x14 cells over the whole 128x104 image, and into any other target 16x13 cells
	 * limited to 120x96.
	 */
	public static final void drawTileLayer(Graphics g, int dstX, int dstY)
	{
		int homeX = dstX;
		g.setColor(-16777216);
		mapCursor = tileCol + tileRow * mapWidthTiles;
		int width;
		int height;
		if (g == screenGraphics)
		{
			tileCols = 17;
			tileRows = 14;
			width  = screenImage.getWidth();
			height = screenImage.getHeight();
		}
		else
		{
			tileCols = 16;
			tileRows = 13;
			width  = 120;
			height = 96;
		}
		int rowIdx = 0;
		while (rowIdx < tileRows)
		{
			int colStart = mapCursor;
			// Rows starting at or past the map end stop the layer.
			if (mapCursor >= tileIndices.length)
				break;
			int colIdx = 0;
			while(colIdx < tileCols)
			{
				// The first row's clip goes from y 0 down through the cell, and the last two rows
				// are clipped to the target height; a cell that starts at or below the height ends
				// that row.
				if (rowIdx == 0)
					g.setClip(dstX, 0, 8, dstY + 8);
				else if (rowIdx >= tileRows - 2)
				{
                	if( dstY >= height)
                		break;
                	g.setClip(dstX, dstY, 8, height - dstY);
                }
				else
					g.setClip(dstX, dstY, 8, 8);
				// cells past the right edge are skipped but still advance the cursor
				drawCell:
				{
					// Cells starting exactly at or past the width are skipped, but the cursor
					// still advances, so the next row begins at the correct map column.
					if (dstX > width - 8)
					{
						if (dstX >= width)
							break drawCell;
						else
							g.clipRect(dstX, dstY, width - colIdx, 8);
					}
					// At the map's right edge the last row's extra column would read past the end.
					if (mapCursor >= tileIndices.length)
						break drawCell;
					tileIndex = tileIndices[mapCursor] & 0xFF;

					if (tileIndex != 255)
					{
						srcY = (tileIndex / tilesPerRow) << 3;
						srcX = (tileIndex % tilesPerRow) << 3;
						g.drawRegion(tileSheet, srcX, srcY, 8, 8, 0, dstX, dstY, 20);
	                }
	                else
	                    g.fillRect(dstX, dstY, 8, 8);
				}
                colIdx++;
                mapCursor++;
                dstX += 8;
            }
            // Each new row restarts at the saved cursor plus one map width and at the starting x.
            dstX = homeX;
            mapCursor = colStart;
            rowIdx++;
            mapCursor += mapWidthTiles;
            dstY += 8;
        }
	}


	//	collision grid
	public static final boolean isCollidable(int col, int row)
	{
		scratch = row * mapWidthTiles + col;
		if ((collisionBits[scratch >> 3] & 1 << scratch % 8) != 0)
			return true;
		return false;

	}

	/**
	 * Marks a colCount by rowCount block starting at (col, row) as blocked, filling column by
	 * column; nothing is checked against the map bounds.
	 */
	public static final void setBlockedRect(int col, int row, int colCount, int rowCount)
	{
		int rowStart = row;
		int colCursor = 0;
		while (colCursor < colCount)
		{
			int rowCursor = 0;
			while (rowCursor < rowCount)
			{
				setBlocked(col, row);
				rowCursor++;
				row++;
			}
			row = rowStart;
			colCursor++;
			col++;
		}
	}

	/**
	 * Same walk as setBlockedRect, but it clears the bits, so the tiles become passable.
	 */
	public static final void clearBlockedRect(int col, int row, int colCount, int rowCount)
	{
		int rowStart = row;
		int colCursor = 0;
		while (colCursor < colCount)
		{
			int rowCursor = 0;
			while (rowCursor < rowCount)
			{
				clearBlocked(col, row);
				rowCursor++;
				row++;
			}
			row = rowStart;
			colCursor++;
			col++;
		}
	}

	public static final void setBlocked(int col, int row)
	{
		scratch = row * mapWidthTiles + col;
		int byteIdx = scratch >> 3;
		collisionBits[byteIdx] |= 1 << scratch % 8;
	}

	public static final void clearBlocked(int col, int row)
	{
		scratch = row * mapWidthTiles + col;
		int byteIdx = scratch >> 3;
		collisionBits[byteIdx] &= ~(1 << scratch % 8);
	}

	/**
	 * One pixel per tile on a background fill: blocked tiles, then map entries whose state is not
	 * -1 as small marks chosen by actor type, and the player's tile last so it is drawn on top.
	 * Types not listed in the switch get no mark.
	 */
	public static final Image buildMinimap()
	{
		Image minimap;
		Graphics mg;
		minimap = Image.createImage(mapWidthTiles + 1, mapHeightTiles + 2);
		mg = minimap.getGraphics();
		mg.setColor(-6250336);
		mg.fillRect(0, 0, minimap.getWidth(), minimap.getHeight());
		mg.setColor(-14671840);
		int row = 0;
		while (row < mapHeightTiles)
		{
			int col = 0;
			while (col< mapWidthTiles)
			{
				if (isCollidable(col, row))
					mg.fillRect(col, row, 2, 3);
				col++;
			}
			row++;
		}
		int i = 0;
		// i steps through the column table in pairs, so i >> 1 is the entry list for column
		// animationTable[i].
		while (i < animationTable.length)
		{
			int idx = 0;
			while (idx < animationFrames[i >> 1].length)
			{
				if (animationFrames[i >> 1][idx + 2] != -1)
				{
					byte px = animationTable[i];
					byte py = animationFrames[i >> 1][idx];
					switch (animationFrames[i >> 1][idx + 1])
					{
					case -118:
					case -100:
					case -99:
					case -98:
					case 32:
					case 33:
					case 34:
					case 35:
					case 36:
					case 37:
					case 38:
					case 39:
						mg.setColor(-8421377);
						mg.fillRect(px, py, 2, 2);
						break;
					case 16:
						mg.setColor(-16711936);
						mg.fillRect(px - 1, py, 2, 3);
						break;
					case 17:
						mg.setColor(-16711936);
						mg.fillRect(px, py - 1, 2, 3);
						break;
					case 13:
						mg.setColor(-16711936);
						mg.fillRect(px - 1, py - 2, 2, 4);
						mg.fillRect(px - 1, py, 4, 2);
						break;
					case 18:
					case 20:
					case 22:
					case 24:
					case 26:
						mg.setColor(-65536);
						mg.fillRect(px - 1, py, 2, 3);
						break;
					case 19:
					case 21:
					case 23:
					case 25:
					case 27:
						mg.setColor(-65536);
						mg.fillRect(px, py - 1, 2, 3);
						break;
					case 48:
						mg.setColor(-65281);
						mg.fillRect(px, py, 2, 2);
						break;
					default:
						break;
					}
				}
				idx += 3;
			}
			i += 2;
		}
		mg.setColor(-1);
		// The player marker uses the player's pixel position divided by 8, and y is moved down one
		// pixel.
		mg.fillRect(GameMain.player.x >> 3, (GameMain.player.y >> 3) + 1, 2, 2);
		return minimap;
	}

	//	camera centering drift

	public static final void centerOn(Actor ent)
	{
		centerCamera(ent.x, ent.y);
	}

	public static final void centerCamera(int midX, int midY)
	{
		// 60 and 48 are half the 120x96 view, so the target centers the point. The target is
		// clamped to the map's pixel size, so the view never shows anything outside the map.
		targetCameraX = midX - 60;
		targetCameraY = midY - 48;
		if (targetCameraX < 0)
			targetCameraX = 0;
		if (targetCameraY < 0)
			targetCameraY = 0;
		if (targetCameraX > pixelWidth - 120)
			targetCameraX = pixelWidth - 120;
		if (targetCameraY > pixelHeight - 96)
			targetCameraY = pixelHeight - 96;
		// The camera covers half the remaining distance, but never more than 2 pixels per call.
		// For example, a gap of 10 moves it 2, and a gap of 3 moves it 1.
		scratch = targetCameraX - cameraX >> 1;;
		if (scratch > 2)
			scratch = 2;
		else if (scratch < -2)
			scratch = -2;
		cameraX += scratch;
		scratch = targetCameraY - cameraY >> 1;
		if (scratch > 2)
			scratch = 2;
		else if (scratch < -2)
			scratch = -2;
		cameraY += scratch;
		return;
	}

	/**
	 * The value is kept in a byte, and drawMapView consumes it one step per frame.
	 */
	public static final void setShake(int amplitude)
	{
		shakeTimer = (byte)amplitude;
	}

	//	map object / entity layer
	public static final void initObjectArrays()
	{
		objCount = 0;
		objHead = 0;
		objX = new short[64];
		objY = new short[64];
		objLayer  = new short[64];
		objTileWidth  = new byte[64];
		objSrcX = new short[64];
		objSrcY = new short[64];
		objPixelWidth  = new byte[64];
		objPixelHeight = new byte[64];
		objFlags  = new byte[64];
		objNext   = new byte[64];
	}

	/**
	 * Looks up the sprite frame for animIdx in GameResources: frameIndex gives the base image and
	 * a record number, and each record is 6 bytes (source x, source y, width, height, anchor x,
	 * anchor y). Directions 1 and 7 use variant 0, 3 and 5 use variant 4, and 6 uses variant 2, so
	 * directions above 4 share images with their mirrored counterparts.
	 */
	public static final int spawnObject(short worldX, short worldY, short animIdx, byte modelIdx, int recordIdx, byte layerIdx, boolean checked)
	{
		byte variant2;
		spriteIndex  = GameResources.frameIndex[animIdx << 1];
		spriteCursor = (short) GameResources.frameIndex[(animIdx << 1) + 1] * 6;
		spriteVariant = (byte)modelIdx;
		variant2 = spriteVariant ;
		switch (variant2 )
		{
		case 1:
		case 7:
			variant2  = (byte)0;
			break;
		case 3:
		case 5:
			variant2  = (byte)4;
			break;
		default:
			break;
		}
		byte variant3 = (byte)variant2 ;
		if (variant3  > 4)
			variant3  = (byte)(8 - variant3 );
		variant2  = variant3;
		// Images 45 and 47 have a single variant and are never mirrored.
		if (spriteIndex == 45 || spriteIndex == 47)
		{
			variant2  = (byte)0;
			spriteVariant  = (byte)0;
		}
		spriteFrameX  = (short)(GameResources.frameData[spriteIndex + variant2 ][spriteCursor++] & 0xFF);
		spriteFrameY  = (short)(GameResources.frameData[spriteIndex + variant2 ][spriteCursor++] & 0xFF);
		spriteOffsetX = GameResources.frameData[spriteIndex + variant2 ][spriteCursor++];
		spriteOffsetY = GameResources.frameData[spriteIndex + variant2 ][spriteCursor++];
		spriteAnchorX = GameResources.frameData[spriteIndex + variant2 ][spriteCursor++];
		spriteAnchorY = GameResources.frameData[spriteIndex + variant2 ][spriteCursor];
		// Directions above 4, or a checked call, set flag 0x08 so drawObjects mirrors the image,
		// and the anchor is measured from the frame's right edge instead.
		if (spriteVariant <= 4 && !checked)
			return addObject((short)(worldX - spriteAnchorX), (short)(worldY - spriteAnchorY), worldY, (byte)(spriteIndex + variant2 ), spriteFrameX, spriteFrameY, spriteOffsetX, spriteOffsetY, recordIdx, layerIdx);
		else
			return addObject((short)(worldX - (spriteOffsetX - spriteAnchorX)), (short)(worldY - spriteAnchorY), worldY, (byte)(spriteIndex + variant2 ), spriteFrameX, spriteFrameY, spriteOffsetX, spriteOffsetY, recordIdx, (byte)(layerIdx | 0x08));
	}

	/**
	 * Returns the position in draw order, or -1 when all 64 slots are full or the rectangle lies
	 * entirely outside the 120x96 view. With order -1 the object goes in sorted by layer, after
	 * any entries with an equal layer; otherwise it goes at position order.
	 */
	public static final int addObject(short x, short y, short layer, byte tileType, short srcXv, short srcYv, byte pw, byte ph, int order, byte flags)
	{
		int idx = 0;
		byte next = 0;
		if (objCount == 64)
			return  -1;
		if (x >= 120 || x + pw < 0 || y >= 96 || y + ph < 0)
			return -1;
		objX[objCount] = x;
		objY[objCount] = y;
		objLayer[objCount] = layer;
		objTileWidth[objCount] = tileType;
		objSrcX[objCount] = srcXv;
		objSrcY[objCount] = srcYv;
		objPixelWidth[objCount] = pw;
		objPixelHeight[objCount] = ph;
		objFlags[objCount] = flags;
		next = objHead;
		byte prev = -1;
		if (order == -1)
		{
			// For example, with layers 10, 30, 50 linked in order, adding layer 30 walks past 10
			// and 30 and goes in before 50, returning 2.
			while (idx < objCount && layer >= objLayer[next])
			{
				prev = next;
				next = objNext[next];
				idx++;
			}
			objNext[objCount] = next;
			if (prev != -1)
				objNext[prev] = objCount;
			else
				objHead = objCount;
			objCount++;
			return idx;
		}
		// order is not checked against objCount, so callers need to pass a position no greater
		// than the list length.
		while (idx < order)
		{
			prev = next;
			next = objNext[next];
			idx++;
		}
		if (prev == -1)
		{
			objNext[objCount] = objHead;
			objHead = objCount;
		}
		else
		{
			objNext[objCount] = next;
			objNext[prev] = objCount;
		}
		objCount++;
		return idx;
	}

	/**
	 * Walks objCount links from objHead, so later entries are drawn over earlier ones. Flag 0x02
	 * takes the source from the tile sheet instead of a frame image, and flag 0x08 draws it
	 * mirrored (transform 2).
	 */
	public static final void drawObjects(Graphics g)
	{
		byte next = objHead;
		int rendered = 0;
		while(rendered < objCount)
		{
			Image sheet = ((objFlags[next] & 0x02) == 0) ? GameResources.frameImages[objTileWidth[next]] : TileMap.tileSheet;
			g.setClip(0, 0, 120, 96);
			if ((objFlags[next] & 0x08) == 0)
			{
				try
				{
					g.drawRegion(sheet, objSrcX[next], objSrcY[next], objPixelWidth[next], objPixelHeight[next], 0, objX[next], objY[next], 20);
				}
				catch (Exception e)
				{
					System.out.println("Draw Region Exception. Send Sam these exact details:");
					System.out.println(objSrcX[next] + " " + objSrcY[next] + " " + objPixelWidth[next] + " " + objPixelHeight[next] + " " + objX[next]);
					System.out.println(sheet.getWidth() + " " + sheet.getHeight());
				}
			}
			else
				g.drawRegion(sheet, objSrcX[next], objSrcY[next], objPixelWidth[next], objPixelHeight[next], 2, objX[next], objY[next], 20);
			next = objNext[next];
			rendered++;
		}
	}

	/**
	 * Only objects flagged 0x01 without 0x10 get tile overlays. The overlays added here carry flag
	 * 2 only, so they don't trigger further overlays even though objCount grows during the loop.
	 */
	public static final void triggerObjectTiles()
	{
		int i = 0;
		while (i < objCount)
		{
			if ((objFlags[i] & 0x01) != 0 && (objFlags[i] & 0x10) == 0)
                applyObjectTiles(i);
			i++;
		}
	}

	/**
	 * Converts the object's screen rectangle back to map tiles through the camera. Each covered
	 * tile whose flags have 0x20 and whose base line, (row + depth) * 8 in screen space, lies
	 * below the object's layer is added as an overlay so it is drawn over the object.
	 */
	public static final void applyObjectTiles(int idx)
	{
		blockTileX = objX[idx] + cameraX >> 3;
		blockTileY = objY[idx] + cameraY >> 3;
		blockCols   = ((objX[idx] + cameraX + objPixelWidth[idx]) >> 3) - blockTileX + 1;
		blockRows   = ((objY[idx] + cameraY + objPixelHeight[idx]) >> 3) - blockTileY + 1;
		int cursor = blockTileX + blockTileY * mapWidthTiles;
		int rowIdx = 0;
		while (rowIdx < blockRows)
		{
			int colIdx = 0;
			while (colIdx < blockCols)
			{
				// Only the right and bottom edges of the map are checked; the object's position on
				// screen plus the camera is assumed not to be negative.
				if (blockTileX < mapWidthTiles && blockTileY < mapHeightTiles)
				{
					tileIndex = tileIndices[cursor] & 0xFF;
					if ((tileFlags[tileIndex] & 0x20) != 0 && (blockTileY + (tileFlags[tileIndex] & 0x03) << 3) - cameraY > objLayer[idx])
                        placeTileObject(tileIndex, blockTileX, blockTileY);
				}
				colIdx++;
				cursor++;
				blockTileX++;
			}
			rowIdx++;
			// Moves the cursor back to the first column of the block on the next map row.
			cursor += mapWidthTiles - blockCols;
			blockTileX -= blockCols;
			blockTileY++;
		}
	}

	/**
	 * Adds one tile as an 8x8 object taken from the tile sheet (flag 2), sorted by its screen y
	 * plus its depth from the flags, so sprites further down are drawn over it.
	 */
	public static final void placeTileObject(int tile, int worldX, int worldY)
	{
		srcY = (tile / tilesPerRow) << 3;
		srcX = (tile % tilesPerRow) << 3;
		int absX = worldX << 3;
		int absY = worldY << 3;
		int screenX = absX - cameraX;
		int screenY = absY - cameraY;
		addObject((short)screenX, (short)screenY, (short)(screenY + ((tileFlags[tile] & 0x03) << 3)), (byte)0, (short)srcX, (short)srcY, (byte)8, (byte)8, -1, (byte)2);
	}

	public static final void releaseObjectArrays()
	{
		screenImage = null;
		objX = null;
		objY = null;
		objLayer = null;
		objTileWidth = null;
		objSrcX = null;
		objSrcY = null;
		objPixelWidth = null;
		objPixelHeight = null;
		objFlags = null;
		objNext = null;
	}

	//	actor table
	public static final void createActors()
	{
		int i;
		actors = new Actor[48];
		i = 0;
		while (i < 48)
		{
			actors[i] = new Actor();
			i++;
		}
	}

	/**
	 * Actors are all updated first and then rendered. The player is rendered only when bit 0x04 of
	 * the cooldown is clear, so it blinks while that bit toggles.
	 */
	public static final void updateActors()
	{
		int i = 0;
		while (i < 48)
		{
			if (actors[i].active)
				actors[i].update();
			i++;
		}
		if ((GameMain.cooldown & 0x04) == 0)
			actors[0].render();
		i = 1;
		while (i < 48)
		{
			if (actors[i].active)
				actors[i].render();
			i++;
		}

	}

	/**
	 * Assumes the entries of a column are sorted by row: it skips rows below minFrame, then spawns
	 * any free entries with rows below maxFrame. The scan also ends when the index runs past the
	 * array, since the resulting exception is caught.
	 */
	private static void triggerAnimRange(int anim, int minFrame, int maxFrame, int baseX)
	{
		int curTileY = 0;
		try
		{
			while (animationFrames[anim][curTileY] < minFrame)
			{
				curTileY += 3;
			}
			while (animationFrames[anim][curTileY] < maxFrame)
			{
				if (animationFrames[anim][curTileY + 2] == 0)
                {
                    spawnActor(animationFrames[anim][curTileY + 1], baseX, animationFrames[anim][curTileY], anim, curTileY, true);
                    animationFrames[anim][curTileY + 2] = 1;
                }
                curTileY += 3;
	        }
	    }
	    catch (Exception ex) {}
	}

    /**
     * Spawns only entries whose row equals one of the two edge rows, for columns that were already
     * on screen and only gained a newly exposed top or bottom row.
     */
    private static void triggerAnimAt(int anim, int minFrame, int maxFrame, int baseX)
    {
        int curTileY = 0;
        while (curTileY < animationFrames[anim].length)
        {
            if (animationFrames[anim][curTileY] > maxFrame)
                break;
            if (animationFrames[anim][curTileY] == minFrame || animationFrames[anim][curTileY] == maxFrame)
            {
                if (animationFrames[anim][curTileY + 2] == 0)
                {
                    spawnActor(animationFrames[anim][curTileY + 1], baseX, animationFrames[anim][curTileY], anim, curTileY, true);
                    animationFrames[anim][curTileY + 2] = 1;
                }
            }
            curTileY += 3;
		}
    }

	/**
	 * The spawn window spans the camera's tile columns from one before to 17 after, and rows from
	 * one before to 15 after, limited to the map. For example, a camera at pixel (80, 40) gives
	 * columns 9..27 and rows 4..19.
	 */
	public static final void updateTileAnimations(boolean bootstrap)
	{
		int minFrame = cameraX >> 3;
		int minTileY = cameraY >> 3;
		int maxFrame = minFrame + 16 + 1;
		int maxTileY = minTileY + 15;
		if (minFrame != 0)
                minFrame--;
        if (minTileY != 0)
            minTileY--;
        if (maxTileY >= mapHeightTiles)
            maxTileY = mapHeightTiles - 1;
        // Each frame only the edges are scanned: columns that are exactly at the window limits get
        // their full row range, and columns inside get only the edge rows. The column table is
        // assumed sorted by column, so the scan stops at the first column past the window.
        if (!bootstrap)
        {
            int baseX = 0;
            while(baseX < animationTable.length)
            {
                int anim = baseX >> 1;
                if ((short)animationTable[baseX] == minFrame || (short)animationTable[baseX] == maxFrame)
                    triggerAnimRange(anim, minTileY, maxTileY, animationTable[baseX]);
                if ((short)animationTable[baseX] > minFrame && (short)animationTable[baseX] < maxFrame)
					triggerAnimAt(anim, minTileY, maxTileY, animationTable[baseX]);
				if ((short)animationTable[baseX] > maxFrame)
					break;
				baseX += 2;
			}
		}
		else
		{
			int baseX = 0;
            while (baseX < animationTable.length)
            {
            	int anim = baseX >> 1;
            	if ((short)animationTable[baseX] >= minFrame && (short)animationTable[baseX] <= maxFrame)
                    triggerAnimRange(anim, minTileY, maxTileY, animationTable[baseX]);
                else if ((short)animationTable[baseX] > maxFrame)
                    break;
                baseX += 2;
            }
		}
	}

	//	actor spawning

	public static final Actor spawnActor(int entityType, int worldX, int worldY, int rawType, int rawSubtype, boolean isStatic)
	{
		// Types 95 and 96 are checked as signed values before masking and never spawn; masking
		// then turns negative type bytes into 128..255. Returns null when all 48 slots are active.
		Actor result = null;
		int i = 0;
		if (entityType == 95 || entityType == 96)
			return result;
		entityType &= 0xFF;
		while (i < 48)
		{
			if (!actors[i].active)
			{
				int stride = entityType << 3;
				actors[i].active = true;
				actors[i].flags = (short) objData[stride + 4];
				actors[i].direction = (byte)objData[stride + 3];
				actors[i].subtype = 0;
				actors[i].param = (byte) objData[stride + 7];
				if (isStatic)
				{
					// For map entries, objData[stride+6] packs a pixel offset: bits above 9 give
					// x, and the low byte halved gives y. For example, 0x0A10 moves the actor by 5
					// pixels right and 8 down from its tile's corner.
					actors[i].xFixed = ((worldX << 3) + (objData[stride + 6] >> 9)) << 8;
					actors[i].yFixed = ((worldY << 3) + ((objData[stride + 6] & 0xff) >> 1)) << 8;
					// prevState and prevSubtype record which column list and which triple the
					// actor came from, so removeActor can update that entry.
					actors[i].prevState = (byte)rawType;
					actors[i].prevSubtype = (byte)rawSubtype;
					actors[i].typeCode = (byte)entityType;
				}
				else
				{
					actors[i].xFixed = worldX << 8;
					actors[i].yFixed = worldY << 8;
					actors[i].prevState = (byte)  -1;
                    actors[i].prevSubtype = (byte)-1;
                    actors[i].typeCode = (byte)-1;
                }
                actors[i].x = actors[i].xFixed >> 8;
                actors[i].y = actors[i].yFixed >> 8;
                // -1 in an animation slot of the type table means the actor has no animation of
                // that kind.
                if (objData[stride + 0] != -1)
                    actors[i].bodyAnim.play((byte)objData[stride + 0], (byte)objData[stride + 5]);
                if (objData[stride + 1] != -1)
                    actors[i].headAnim.play((byte)objData[stride + 1], (byte)objData[stride + 5]);
                if (objData[stride + 2] != -1)
                    actors[i].legAnim.play ((byte)objData[stride + 2], (byte)objData[stride + 5]);
                if ((actors[i].flags & 0x80) != 0)
                {
                    actors[i].extraAnim = new Animator(Animator.defaultSet);
                    actors[i].extraAnim.play((byte) 7, (byte) 2);
                }
                result = actors[i];
                break;
            }
            i++;
        }
        return result;
    }

	/**
	 * Flag 0x100 keeps the actor in its slot. With 0x40 set and 0x04 clear, the source entry
	 * becomes -1 and never spawns again. Otherwise a map-sourced entry returns to 0 (can respawn
	 * when next scanned) or, with 0x40, to 60 frames of countdown, and gets the actor's type code
	 * written back.
	 */
	public static final void removeActor(Actor actor)
	{
		if ((actor.flags & 0x100) != 0)
			return;
		if ((actor.flags & 0x40) != 0 && (actor.flags & 0x04) == 0)
		{
			TileMap.animationFrames[(short)(actor.prevState & 0xFF)][(short)(actor.prevSubtype & 0xFF)  + 2] = -1;
			actor.reset();
			return;
		}
		else
		{
			if (actor.prevState != -1)
			{
				if ((actor.flags & 0x40) != 0)
					TileMap.animationFrames[(short)(actor.prevState & 0xFF)][(short)(actor.prevSubtype & 0xFF) + 2] = 60;
				else
					TileMap.animationFrames[(short)(actor.prevState & 0xFF)][(short)(actor.prevSubtype & 0xFF) + 2] = 0;
				TileMap.animationFrames[(short)(actor.prevState & 0xFF)][(short)(actor.prevSubtype & 0xFF) + 1] = actor.typeCode;
			}
			actor.reset();
			return;
		}
	}

	/**
	 * Counts every state above 1 down by one per frame while Effects.frozenTicks is 0. Reaching 1
	 * sets it to 0, so a state of 60 becomes spawnable after 59 unfrozen frames; 0, 1 and -1 are
	 * left alone.
	 */
	private static void decayAnimTimers()
	{
		if (Effects.frozenTicks == 0)
		{
	        int j;
	        int i = 0;
	        int k;
	        while (i < animationFrames.length)
	        {
                for (j = 0; j < animationFrames[i].length; j += 3)
                    if (animationFrames[i][j + 2] > 1)
                    {
                        k = j + 2;
                        animationFrames[i][k] = (byte)(animationFrames[i][k] - 1);
                        if (animationFrames[i][k] == 1)
                            animationFrames[i][j + 2] = 0;
                    }
                i++;
	        }
        }
	}

	/**
	 * Sets the target to the first waypoint with that type, compared as unsigned; if no waypoint
	 * has the type, the target is left unchanged.
	 */
	public static final void setTargetWaypoint(Actor target, int waypointType)
	{

		int type = waypointType & 0xff;
		int i;

		i = 0;
		while (i < waypointTypes.length)
		{
			if ((waypointTypes[i] & 0xff) == type)
			{
                target.targetX = waypointPositions[i << 1];
                target.targetY = waypointPositions[(i << 1) + 1];
                break;
            }
            i++;
        }

	}

	/**
	 * Collects types of waypoints strictly within 128 pixels on both axes, not at the actor's
	 * exact spot, and reachable by traceLine. Those within the facing range 16 fill list A, the
	 * rest list B, with five each at most. A random pick from A is preferred, then from B. Only
	 * the type is kept, so the actual target is the first waypoint of that type.
	 */
	public static final void chooseNearbyTile(Actor target)
	{
		short lookVar;
		nearbyCountB = 0;
		nearbyCountA = 0;
		searchMinX = target.x - 128;
		searchMaxX = target.x + 128;
		searchMinY = target.y - 128;
		searchMaxY = target.y + 128;
		lookVar  = (short)0;
		while (lookVar < waypointCount)
		{
			if (waypointPositions[lookVar << 1] > searchMinX && waypointPositions[lookVar << 1] < searchMaxX && waypointPositions[(lookVar << 1) + 1] > searchMinY && waypointPositions[(lookVar << 1) + 1] < searchMaxY)
			{
				if ( (target.x != waypointPositions[lookVar << 1] || target.y != waypointPositions[(lookVar << 1) + 1])  && target.traceLine(waypointPositions[lookVar << 1], waypointPositions[(lookVar << 1) + 1]))
				{
					if (target.isInFacingRange(waypointPositions[lookVar << 1], waypointPositions[(lookVar << 1) + 1], 16))
					{
                        if (nearbyCountA < nearbyFoundA.length)
                            nearbyFoundA[nearbyCountA++] = waypointTypes[lookVar];
                    }
                    else if (nearbyCountB < nearbyFoundB.length)
                        nearbyFoundB[nearbyCountB++] = waypointTypes[lookVar];
                }
            }
            lookVar++;
        }
        if (nearbyCountA != 0)
            setTargetWaypoint(target, nearbyFoundA[GameResources.randomRange(0, nearbyCountA)]);
        else if (nearbyCountB != 0)
            setTargetWaypoint(target, nearbyFoundB[GameResources.randomRange(0, nearbyCountB)]);
	}

	/**
	 * Spawns up to nine type-10 actors: one at the point with effect 0, three within ±8 pixels,
	 * and five within ±12 with higher effect ranges. It also queues sound 2, starts a 32-step
	 * shake and clears the pending position to -1.
	 */
	public static final void spawnBurst(int worldX, int worldY)
	{
		int pilotToSpawn = 3;
		Actor spawnedEntity;
		GameResources.queueSound(2);
		Actor.setShotTarget(worldX, worldY);
		setShake(32);
		// spawnActor returns null when all 48 slots are busy; that burst actor is then left out.
		spawnedEntity = spawnActor(10, worldX, worldY, -1, -1, false);
		if (spawnedEntity != null)
			spawnedEntity.headAnim.effectId = (byte)0;
		while (pilotToSpawn > 0)
		{
			spawnedEntity = spawnActor(10, worldX + GameResources.randomRange(-8, 8), worldY + GameResources.randomRange(-8, 8), -1, -1, false);
			if (spawnedEntity != null)
				spawnedEntity.headAnim.effectId = (byte)GameResources.randomRange(3, 6);
            pilotToSpawn--;
        }
        pilotToSpawn = 5;
        while (pilotToSpawn > 0)
        {
            spawnedEntity = spawnActor(10, worldX + GameResources.randomRange(-12, 12), worldY + GameResources.randomRange(-12, 12), -1, -1, false);
            if (spawnedEntity != null)
                spawnedEntity.headAnim.effectId = (byte)GameResources.randomRange(5, 8);
            pilotToSpawn--;
        }
        GameMain.pendingX = -1;
        GameMain.pendingY = -1;
    }

	// object definition table

    public static final void loadObjectData()
    {
        int i,n, j;
        byte[] d;
        // Each value is two bytes, low byte first; for example, bytes 0x34 0x12 give 0x1234.
        // Masking the low byte keeps its sign from spreading into the high byte.
        d = GameResources.loadEntryBytes("obj.bin");
        n = d.length >> 1;
        objData  = new short[n];
        j = 0;
        for (i=0; i < d.length; i += 2, j++)
            objData[j]  = (short)(( d[i+1] << 8) & 0xFF00 | (d[i] & 0xFF));

        return;


    }
}
