/**
 * Runs the actor scripts. A script entry holds CR LF lines of decimal numbers separated by
 * spaces, one command a line, its first number saying which:
 * <pre>
 *  0 a            start of animation a (passed over when reached)
 *  1 s            show sprite s: body and head set the actor's main sprite, leg and the extra
 *                 animator its extra sprite
 *  2 t            wait t updates
 *  3 op arg       run Actor.executeScript(op, arg, -1)
 *  4 a            go on with animation a
 *  5 mask a       go on with animation a if any of the mask's flags is set (flag 32 is the one
 *                 the ops set)
 *  6 n            subtype = n
 *  7 n            state = n
 *  8 mask         set flags
 *  9 mask         clear flags
 * 10 l r t b      hit box
 * 11 vx vy        desired velocity
 * 12 n            maxSpeed
 * 13 n            footOffset
 * 14 n            turn(n)
 * 15              TileMap.chooseNearbyTile: steer to a waypoint
 * 16 c r w h      TileMap.setBlockedRect, c and r counted from the actor's tile
 * 17 c r w h      TileMap.clearBlockedRect, likewise
 * 18 m            GameMain.completeObjective(m)
 * 19              stop
 * 20              remove the actor
 * 21 n            health = n
 * 22 n            engaged = n != 0: the actor draws its sprites
 * 23 n            queue sound n
 * </pre>
 */
public final class Animator {
	/**
	 * Types TYPE_LEG and defaultSet make command 1 write the actor's extraOffset; the other types
	 * write frameIndex.
	 */
	public static final int TYPE_BODY = 0;
	public static final int TYPE_HEAD = 1;
	public static final int TYPE_LEG = 2;
	/** The type of an actor's extra animator. */
	public static final int defaultSet = 3;
	/** Commands of each loaded script, and where each animation starts in it. */
	private static int[][][] scripts;
	private static int[][] starts;
	private static int scriptCount;

	private int type;
	private int set;
	private int line = -1;
	/** Updates left to wait before the next command. */
	public int frame;
	/** Updates to wait before the animation starts. */
	public byte effectId;
	/** Ends the current wait at the next advance. */
	public boolean needsUpdate;

	public Animator(int type) {
		this.type = type;
	}

	public static final void init() {
		scripts = new int[3][][];
		starts = new int[3][];
		scriptCount = 0;
	}

	public static final int loadScript(String name) {
		byte[] data = GameResources.loadEntryBytes(name);
		int count = 0;
		// Each line takes its text plus the two CR LF bytes, so the count is of lines, not bytes.
		for (int pos = 0; pos < data.length; pos += GameResources.readStringAt(data, pos).length() + 2) {
			++count;
		}
		int[][] commands = new int[count][];
		int[] animStarts = new int[128];
		for (int i = 0, pos = 0; i < count; ++i) {
			String text = GameResources.readStringAt(data, pos);
			pos += text.length() + 2;
			// Fields are counted by spaces, so a doubled, leading or trailing space gives an empty
			// field and parseInt throws NumberFormatException.
			int values = 1;
			for (int c = 0; c < text.length(); ++c) {
				if (text.charAt(c) == ' ') {
					++values;
				}
			}
			commands[i] = new int[values];
			for (int v = 0, start = 0; v < values; ++v) {
				int end = text.indexOf(' ', start);
				if (end == -1) {
					end = text.length();
				}
				commands[i][v] = Integer.parseInt(text.substring(start, end));
				start = end + 1;
			}
			// A later "0 a" with the same number replaces the earlier start.
			if (commands[i][0] == 0) {
				animStarts[commands[i][1]] = i;
			}
		}
		scripts[scriptCount] = commands;
		starts[scriptCount] = animStarts;
		// init makes room for three scripts, so a fourth load without a new init throws
		// ArrayIndexOutOfBoundsException.
		return scriptCount++;
	}

	public final void play(byte anim) {
		line = starts[set][anim];
		frame = 0;
		needsUpdate = false;
	}

	public final void play(byte anim, byte set) {
		// The set argument is looked up in Actor.scriptIds; this.set keeps the resulting script
		// index.
		this.set = Actor.scriptIds[set];
		play(anim);
	}

	/** Switches the animation without stopping the actor's other animators. */
	public final void setAnimation(byte anim) {
		play(anim);
	}

	public final void reset() {
		line = -1;
		frame = 0;
		effectId = 0;
		needsUpdate = false;
	}

	/** Runs the commands due this update. */
	public final void advance(Actor actor) {
		if (line == -1) {
			return;
		}
		// effectId is spent before any wait or command runs. For example, 3 means the animation
		// first acts on the fourth advance.
		if (effectId > 0) {
			--effectId;
			return;
		}
		// A "2 3" wait sets frame to 3. The next advances take it to 2 and then 1, and go on to
		// the next command on the third. needsUpdate cuts a wait short.
		if (frame > 0 && !needsUpdate && --frame > 0) {
			return;
		}
		needsUpdate = false;
		frame = 0;
		// Commands run until a wait with t > 0, a stop, or the end of the script. A loop that
		// jumps back without such a wait never returns.
		while (frame == 0 && line != -1 && line < scripts[set].length) {
			// line moves past the command before it runs, so commands 4 and 5 can overwrite it. A
			// jump lands on its "0 a" line, which the default case passes over.
			int[] c = scripts[set][line++];
			switch (c[0]) {
				case 1:
					if (type == TYPE_LEG || type == defaultSet) {
						actor.extraOffset = (short) c[1];
					} else {
						actor.frameIndex = c[1];
					}
					break;
				case 2:
					frame = c[1];
					break;
				case 3:
					actor.executeScript((byte) c[1], (byte) c[2], (byte) -1);
					break;
				case 4:
					line = starts[set][c[1]];
					break;
				case 5:
					if ((actor.flags & c[1]) != 0) {
						line = starts[set][c[2]];
					}
					break;
				case 6:
					actor.subtype = (byte) c[1];
					break;
				case 7:
					actor.state = (byte) c[1];
					break;
				case 8:
					actor.flags |= c[1];
					break;
				case 9:
					actor.flags &= ~c[1];
					break;
				case 10:
					actor.hitLeft = (short) c[1];
					actor.hitRight = (short) c[2];
					actor.hitTop = (short) c[3];
					actor.hitBottom = (short) c[4];
					break;
				case 11:
					actor.setDesiredVelocity(c[1], c[2]);
					break;
				case 12:
					actor.maxSpeed = c[1];
					break;
				case 13:
					actor.footOffset = (byte) c[1];
					break;
				case 14:
					actor.turn((byte) c[1]);
					break;
				case 15:
					TileMap.chooseNearbyTile(actor);
					break;
				case 16:
					// Pixels become 8-pixel tiles before the offsets are added. For example, x =
					// 100 gives tile 12, and c = -1 then gives column 11.
					TileMap.setBlockedRect((actor.x >> 3) + c[1], (actor.y >> 3) + c[2], c[3], c[4]);
					break;
				case 17:
					TileMap.clearBlockedRect((actor.x >> 3) + c[1], (actor.y >> 3) + c[2], c[3], c[4]);
					break;
				case 18:
					GameMain.completeObjective((byte) c[1]);
					break;
				case 19:
					// With line at -1, advance does nothing until play sets a start again.
					line = -1;
					break;
				case 20:
					line = -1;
					TileMap.removeActor(actor);
					break;
				case 21:
					actor.health = (short) c[1];
					break;
				case 22:
					actor.engaged = c[1] != 0;
					break;
				case 23:
					GameResources.queueSound(c[1]);
					break;
				default:
					break;
			}
		}
	}
}
