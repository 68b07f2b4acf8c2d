/*
 * Loads and keeps a MIDP game's shared assets and saved state, and draws its message box, status
 * icons and menus. loadIndex reads a table of named archive entries, each at an offset inside a
 * numbered "/bin<N>" resource, and loadEntryBytes returns one entry, continuing into the next bin
 * when it runs past binChunkSize. initGame runs the load steps in a fixed order, so the index
 * exists before any entry is read and the defaults exist before the saved record replaces them.
 * Text uses '|' as its line break, and menu cursor and scroll state lives in static fields shared
 * by setMenu, drawMenuText, updateMenu and doAction.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Miscellaneous shared resources and player flags.
 */
public final class GameResources {
	/** Loaded string table. */
	public static String[] texts;

	/**
	 * Size in bytes of each numbered bin resource; an entry that starts near the end of one bin
	 * continues at byte 0 of the next.
	 */
	private static int binChunkSize;
	/**
	 * Number of entries read by loadIndex; findEntry scans this many slots of the parallel tables
	 * below.
	 */
	private static int entryCount;
	/**
	 * Parallel per-entry tables filled by loadIndex and indexed by the number findEntry returns:
	 * byte length, number of the bin holding the first byte, and offset of that byte within the
	 * bin.
	 */
	private static int[] entryLengths;
	private static int[] entryBinIds;
	private static int[] entryOffsets;
	/**
	 * Entry names, matched exactly by findEntry.
	 */
	private static String[] entryNames;
	/**
	 * Bin resource currently being read; openEntry leaves it at an entry's first byte, and
	 * loadEntryBytes closes it or replaces it with the next bin.
	 */
	private static InputStream binStream;
	/**
	 * Offset within the current bin where reading began, used to work out how many bytes remain
	 * before that bin ends.
	 */
	private static int binOffset;
	/**
	 * Entry and bin picked by the last openEntry; loadEntryBytes advances currentBin as an entry
	 * spills into following bins.
	 */
	private static int currentEntry;
	private static int currentBin;

	/**
	 * Persisted as save byte 0; when set, the top menu uses table 1 instead of table 0, and
	 * starting a new game asks for confirmation first.
	 */
	public static boolean unlocked;
	/**
	 * Zero enables sound: queueSound only queues while musicFlag is 0, and toggling it to 1 in
	 * doAction stops all players. Its value 0 or 1 also picks text 96 or 97 as the option label.
	 */
	public static int musicFlag;
	public static int sfxFlag;
	/**
	 * Zero enables vibration in queueSound; resetSettings starts it at 1.
	 */
	public static int vibrateFlag;
	/**
	 * Highest level reached, kept in the save record; setMenu builds the level-select list from
	 * this value down to level 0.
	 */
	public static byte lastLevel;
	/** Per-level saved completion percentage. */
	public static byte[] levelScores;

	/** Reusable random generator. */
	public static Random random = new Random();
    
    /**
     * Runs each start-up load step once, in an order the steps depend on; GameMain.fadeTarget is
     * increased after each step, and loadFrames and loadFrameList add more increments of their
     * own.
     */
    public static final void initGame() {
        // appendVersion also loads the whole text table, which the wrapText calls at the end of
        // this method rewrite.
        GameResources.appendVersion();
        GameMain.fadeTarget++;
        // Every later asset load goes through loadEntryBytes, which needs this index.
        loadIndex("/res-head.bin");
        GameMain.fadeTarget++;
        System.out.println("---1c");
        GameResources.loadFont();
        GameMain.fadeTarget++;
        System.out.println("---1d");
        TileMap.loadObjectData();
        // resetSettings must come before loadSave: it allocates levelScores, whose length loadSave
        // and saveSettings loop over, and its defaults are what remain when no record has been
        // saved yet.
        resetSettings();
        GameMain.fadeTarget++;
        GameResources.loadSave();
        GameMain.fadeTarget++;
        // Writing straight back creates the record on the first run, so later saves find exactly
        // one record and overwrite it.
        GameResources.saveSettings();
        GameMain.fadeTarget++;
        loadNumbers();
        GameMain.fadeTarget++;
        GameResources.loadFrames();
        GameMain.fadeTarget++;
        GameResources.loadSounds();
        // The first 0x30 texts get '|' breaks for an 80-pixel width; the single entries below are
        // wrapped for their own widths.
        for (int i = 0; i < 0x30; i++) {
            texts[i] = wrapText(texts[i], font, 80);
        }
        texts[0x84] = wrapText(texts[0x84], font, 94);
        texts[0x7A] = wrapText(texts[0x7A], font, 0x5E);
        texts[0x7A] = wrapText(texts[0x7A], font, 0x5E);
        texts[0xE] = wrapText(texts[0xE], font, 60);
        System.out.println("---1l");
    }

    /**
     * Drops the references to frame images and tables, the archive index, the sound player array
     * and the digit image; the matching loaders in initGame have to run again before anything
     * draws or loads entries.
     */
    public static final void releaseAll() {
        GameResources.clearFrames();
        GameResources.clearIndex();
        GameResources.clearPlayers();
        GameResources.clearNumbers();
    }

    /**
     * Loads the "tx" table into texts, then rewrites entry 0x5A as its old text followed by "v",
     * the MIDlet-Version application property and three '|' line breaks.
     */
    public static final void appendVersion() {
        GameResources.loadTextTable("tx");
		StringBuffer sb = new StringBuffer();
		String[] strArr = GameResources.texts;
		strArr[0x5A] = sb.append(strArr[0x5A]).append("v").append(Effects.midlet.getAppProperty("MIDlet-Version")).append("|||").toString();
	}

	/**
	 * Replaces texts with a fresh 0x8B-slot array and fills it from the resource "/"+str, one
	 * readLine per entry. Returns false when the resource is missing or a read throws; the stream
	 * is closed on both the success and the failure path.
	 */
	private static boolean loadTextTable(String str) {
		GameResources.texts = new String[0x8B];
		InputStream resourceAsStream = null;
		try {
			// The leading slash makes the path absolute, so it resolves the same whichever class's
			// getResourceAsStream is used.
			resourceAsStream = str.getClass().getResourceAsStream("/" + str);
			if (resourceAsStream == null) {
				return false;
			}
			// The resource must hold at least this many CR-terminated lines, each followed by one
			// more byte that readLine skips.
			for (int i = 0; i < 0x8A; i++) {
				GameResources.texts[i] = GameResources.readLine(resourceAsStream);
			}
			resourceAsStream.close();
			System.gc();
			return true;
		} catch (Exception e) {
			if (resourceAsStream != null) {
				try {
					resourceAsStream.close();
				} catch (Exception e2) {
				}
			}
			return false;
		}
	}

	/**
	 * Reads one line byte by byte, casting each byte straight to a char, and stops at CR (13),
	 * which it leaves out. The skip then drops one more byte, the LF of a CR LF pair, so the
	 * stream ends up at the start of the next line. For the bytes "Hi" CR LF it returns "Hi".
	 */
	public static final String readLine(InputStream in) throws Exception {
		String str = "";
		int read;
		do {
			read = in.read();
			if (read != 13) {
				str = str + ((char) read);
			}
		} while (read != 13);
		in.skip(1L);
		return str;
	}

	/**
	 * Returns the text with '|' line breaks so each line measures under maxWidth in the given
	 * font. It scans forward from each line start and remembers the last space seen. A space, or
	 * the end of the text, where the line has reached maxWidth turns the remembered space into
	 * '|'. An existing '|' is kept as a break when the line before it fits. With 4-pixel
	 * characters and maxWidth 20, "aa bb cc" becomes "aa|bb|cc||": the second space is where "aa
	 * bb" reaches 20, so the first space becomes the break.
	 */
	public static final String wrapText(String str, BitmapFont font, int maxWidth) {
		StringBuffer sb = new StringBuffer(str);
		// The added '|' marks the end and stays as the last line's break; one more '|' is appended
		// on return, so one-line text such as "abc" comes back as "abc||".
		sb.append('|');
		int breakPos = 0;
		int pos = 0;
		
		// breakPos ends each pass on the chosen break, and the next line starts just after it.
		for (int lineStart = 0; lineStart < sb.length(); lineStart = breakPos) {
			while (true) {
				if (pos < sb.length() && sb.charAt(pos) != ' ') {
					// An existing '|' ends the line here only when the text before it fits; a line
					// already too wide carries on to the next space.
					if (sb.charAt(pos) == '|' && font.substringWidth(sb.toString(), lineStart, pos - lineStart) < maxWidth) {
						breakPos = pos;
						break;
					}
				} else {
					// line too wide (or text ended): break at the last space
					if (font.substringWidth(sb.toString(), lineStart, pos - lineStart) >= maxWidth || pos >= sb.length()) {
						sb.setCharAt(breakPos, '|');
						break;
					}
					// This space still fits, so it becomes the candidate break.
					breakPos = pos;
				}
				pos++;
			}
			// Step past the break character so the next line starts on its first real character.
			breakPos++;
			pos = breakPos;
        }
        sb.append('|');
        return sb.toString();
	}

	/** Reads a line starting at {@code offset} terminated by a carriage return. */
	public static final String readStringAt(byte[] bArr, int offset) {
		int position = offset;
		StringBuffer sb = new StringBuffer("");
		// bArr must hold a CR at or after offset; the result excludes the CR, and each byte
		// becomes one char.
		while (bArr[position] != 13) {
			sb.append((char) bArr[position]);
			position++;
		}
		return sb.toString();
	}

	/** Loads the binary entry index from the given resource. */
	public static final void loadIndex(String str) {
		InputStream resourceAsStream;
		try {
			resourceAsStream = Effects.midlet.getClass().getResourceAsStream(str);
			if (resourceAsStream != null) {
				// The index is decimal text read with readLine and readInt: the bin chunk size,
				// the entry count, then, for each entry, its name, byte length, bin number and
				// offset. A missing resource leaves the tables as they were, and any exception is
				// caught without being reported.
				binChunkSize = readInt(resourceAsStream);
				entryCount = readInt(resourceAsStream);
				// All four tables are sized from the count just read, so a count of 0 gives empty
				// tables and findEntry finds nothing.
				entryNames = new String[entryCount];
				entryLengths = new int[entryCount];
				entryBinIds = new int[entryCount];
				entryOffsets = new int[entryCount];
				for (int i = 0; i < entryCount; i++) {
					entryNames[i] = readLine(resourceAsStream);
					entryLengths[i] = readInt(resourceAsStream);
					entryBinIds[i] = readInt(resourceAsStream);
					entryOffsets[i] = readInt(resourceAsStream);
				}
				resourceAsStream.close();
			}
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Releases the entry tables; loadIndex has to run again before any entry can be opened.
	 */
	public static final void clearIndex() {
		entryNames = null;
		entryLengths = null;
		entryBinIds = null;
		entryOffsets = null;
	}

	/**
	 * Reads one carriage-return-terminated decimal value plus one trailing byte,
	 * used by the resource-index parser.
	 */
	private static int readInt(InputStream is) throws Exception {
		int read;
		int num = 0;
		while (true) {
			read = is.read();
			if (read == 13) {
				break;
			}
			// Each byte is taken as an ASCII digit: for "42" the value goes 0*10 + '4' - 48 = 4,
			// then 4*10 + '2' - 48 = 42.
			num = ((num * 10) + read) - 48;
		}
		is.read();
		return num;
	}

	/**
	 * Linear, case-sensitive search for an exact name. Returns -1 when nothing matches, and
	 * openEntry then indexes its tables with -1, which throws.
	 */
	private static int findEntry(String entryName) {
		for (int i = 0; i < entryCount; i++) {
			if (entryNames[i] != null && entryName.equals(entryNames[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the full bytes of the named entry, or null when openEntry throws, for example for a
	 * name findEntry cannot find.
	 */
	public static final byte[] loadEntryBytes(String entryName) {
		byte[] chunk = null;
		try {
			chunk = new byte[openEntry(entryName)];
			int remaining = chunk.length;
			// The first read is capped at the bytes left in the current bin. With binChunkSize
			// 1000, an entry of 250 bytes at offset 900 reads 100 bytes here, then opens the next
			// bin and reads the other 150 from its start.
			int toRead = remaining <= binChunkSize - binOffset ? remaining : binChunkSize - binOffset;
			int srcPos = 0;
			while (true) {
				// A read may return fewer bytes than asked for; the loop keeps reading until this
				// bin's share, toRead, is used up.
				int bytesRead = binStream.read(chunk, srcPos, toRead);
				srcPos += bytesRead;
				toRead -= bytesRead;
				remaining -= bytesRead;
				if (toRead <= 0) {
					// Each bin stream is closed as soon as its share is read, whether or not the
					// entry continues.
					closeStream();
					if (remaining > 0) {
						// the entry continues in the next bin file
						currentBin++;
						// Later bins are read from their start, so only the first bin of an entry
						// needs skipping to an offset.
						binStream = Effects.midlet.getClass().getResourceAsStream("/bin" + currentBin);
						binOffset = 0;
						toRead = remaining < binChunkSize ? remaining : binChunkSize;
						continue;
					}
					return chunk;
				}
			}
		} catch (Exception e) {
		}
		// Reached only through a caught exception: chunk is null if openEntry failed, or a partly
		// filled array if a later read failed.
		return chunk;
	}

	/**
	 * Looks up the entry, opens the bin holding its first byte and skips to its offset one read()
	 * call at a time, leaving binStream at the entry's first byte for loadEntryBytes. It returns
	 * the entry's length even when the bin resource is missing, in which case binStream stays
	 * null. The caller owns the open stream and releases it with closeStream.
	 */
	public static final int openEntry(String entryName) throws Exception {
		currentEntry = findEntry(entryName);
		binStream = Effects.midlet.getClass().getResourceAsStream("/bin" + entryBinIds[currentEntry]);
		currentBin = entryBinIds[currentEntry];
		if (binStream != null) {
			int offset = 0;
			while (true) {
				if (offset >= entryOffsets[currentEntry]) {
					break;
				}
				binStream.read();
				offset++;
			}
			binOffset = entryOffsets[currentEntry];
		}
		return entryLengths[currentEntry];
	}

	/**
	 * Closes and forgets the current bin stream if one is open; with nothing open it only requests
	 * a garbage collection.
	 */
	public static final void closeStream() throws Exception {
		if (binStream != null) {
			binStream.close();
			binStream = null;
		}
		System.gc();
	}

	/**
	 * Sets the values used before any saved record is read: locked, sound on, vibration off, level
	 * 0, and a fresh 13-entry levelScores array of zeros.
	 */
	public static final void resetSettings() {
		unlocked = false;
		lastLevel = 0;
		musicFlag = 0;
		sfxFlag = 0;
		vibrateFlag = 1;
		GameMain.level = 0;
		levelScores = new byte[0xD];
	}

	/**
	 * The record layout, one byte each unless marked: unlocked, music, sfx, vibrate, statusFlags
	 * (2, high byte first), lastLevel, startX, startY, throwables, ammo (2, high byte first),
	 * lives, hasSpecialItem, cardsA, cardsC, alertFlag, then the levelScores. 17 + 13 = 30 of the
	 * 33 buffer bytes are used, and this order must stay identical in saveSettings. It returns
	 * false if the store cannot be opened or read.
	 */
	public static final boolean loadSave() {
		// 33 bytes leaves room beyond the 30 the layout uses; getRecord throws if the stored
		// record is longer than this buffer.
		byte[] data = new byte[0x21];
		RecordStore store;
		int numRecords;
		try {
			// Passing true creates the store when it does not exist, so a first run sees zero
			// records.
			store = RecordStore.openRecordStore("-DM-DieHard-", true);
			numRecords = store.getNumRecords();
		} catch (Exception e) {
			return false;
		}
		// With no record yet, the defaults from resetSettings stay in place and the method still
		// returns true.
		if (numRecords != 0) {
			try {
				// Only record id 1 is read; saveSettings keeps the store at one record.
				store.getRecord(1, data, 0);
			} catch (Exception e2) {
				return false;
			}
			int offset = 0;
			unlocked = data[offset] == 1;
			offset++;
			musicFlag = data[offset];
			offset++;
			sfxFlag = data[offset];
			offset++;
			vibrateFlag = data[offset];
			offset++;
			// The two bytes are joined high byte first; masking with 255 stops a byte such as 0x80
			// from sign-extending to -128. Bytes 0x01 and 0x2C give 300.
			GameMain.statusFlags = (short) ((data[offset] & 255) << 8);
			offset++;
			GameMain.statusFlags = (short) (GameMain.statusFlags | (data[offset] & 255));
			offset++;
            lastLevel = data[offset];
            // The saved lastLevel also becomes the current level, so play resumes there.
            GameMain.level = lastLevel;
            offset++;
            GameMain.startX = data[offset];
            offset++;
            GameMain.startY = data[offset];
            offset++;
            GameMain.throwables = data[offset];
            offset++;
            GameMain.ammo = (short) ((data[offset] & 255) << 8);
            offset++;
			GameMain.ammo = (short) ((data[offset] & 255) | GameMain.ammo);
			offset++;
            GameMain.lives = data[offset];
			offset++;
			// Any nonzero byte reads as true, which covers the 1 or 0 that saveSettings writes.
			GameMain.hasSpecialItem = data[offset] != 0;
            offset++;
			GameMain.cardsA = data[offset];
			offset++;
			GameMain.cardsC = data[offset];
			offset++;
			GameMain.alertFlag = data[offset] != 0;
			offset++;
			// Reads as many score bytes as levelScores holds, so resetSettings must have allocated
			// it; with 13 scores the last byte read is data[29].
			for (int i = 0; i < levelScores.length; i++) {
				levelScores[i] = data[offset];
				offset++;
			}
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
			return true;
		} catch (Exception e3) {
			return false;
		}
	}

	/**
	 * Packs the settings, counters and levelScores into a 33-byte buffer in the exact order
	 * loadSave reads them, then overwrites record 1, or adds a record when the store does not hold
	 * exactly one. Returns false when the store cannot be opened or written, and closes the store
	 * on every path.
	 */
	public static final boolean saveSettings() {
		byte[] data = new byte[0x21];
		int offset = 0;
        data[offset] = GameResources.unlocked ? (byte) 1 : (byte) 0;
		offset++;
		data[offset] = (byte) GameResources.musicFlag;
		offset++;
		data[offset] = (byte) GameResources.sfxFlag;
		offset++;
		data[offset] = (byte) GameResources.vibrateFlag;
        offset++;
        // statusFlags is split high byte first, the order loadSave joins it in.
        data[offset] = (byte) ((GameMain.statusFlags >> 8) & 255);
		offset++;
        data[offset] = (byte) (GameMain.statusFlags & 255);
		offset++;
        data[offset] = GameResources.lastLevel;
        offset++;
        data[offset] = GameMain.startX;
        offset++;
        data[offset] = GameMain.startY;
        offset++;
        data[offset] = GameMain.throwables;
        offset++;
        // Stores the high byte first. For example, ammo 300 (0x012C) is written as 1, 44.
        data[offset] = (byte) ((GameMain.ammo >> 8) & 255);
		offset++;
		data[offset] = (byte) (GameMain.ammo & 255);
        offset++;
        data[offset] = GameMain.lives;
        offset++;
        data[offset] = GameMain.hasSpecialItem ? (byte) 1 : (byte) 0;
        offset++;
        data[offset] = GameMain.cardsA;
        offset++;
        data[offset] = GameMain.cardsC;
        offset++;
        data[offset] = GameMain.alertFlag ? (byte) 1 : (byte) 0;
        offset++;
		// Bytes after the last score stay zero.
		for (int i = 0; i < levelScores.length; i++) {
			data[offset] = levelScores[i];
			offset++;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("-DM-DieHard-", true);
			// On the first save the store is empty, so addRecord creates the record; as the first
			// record of a new store it gets id 1, which loadSave reads.
			if (store.getNumRecords() == 1) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
		} catch (Exception e2) {
			return false;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e4) {
				}
			}
		}
		return true;
	}

	/**
	 * Picks a random integer in {@code [min, max)}. Returns {@code min} when
	 * {@code max == min}.
	 */
	public static final int randomRange(int min, int max) {
		if (max - min == 0) {
			return min;
		}
		// nextInt() % (max - min) lies strictly between -(max - min) and max - min, and Math.abs
		// folds it into 0 .. max - min - 1. For min 3 and max 7 the remainder is -3..3, its
		// absolute value 0..3, and the result 3..6.
		return Math.abs(random.nextInt() % (max - min)) + min;
	}

	/**
	 * Resource slots: a slot's index is what frameIndex's group byte, frameImages, frameData and
	 * drawFrame's group + yOffset refer to, so the order must match the packed frame data. Empty
	 * names mark unused slots. Names starting with '*' are refused by loadImage. Names starting
	 * with '_' or ':' get no .fr data in loadFrameData and no image from loadImage.
	 */
	private static final String[] frameNames = {
		"shadow", "pickups", "", "subgame1", "subgame2", "", "hostages", "",
		"bruceu",  "_bruceur", "brucer", "_brucedr", "bruced", "*brucedl", "*brucel", "*bruceul",
		"", "", "", "", "", "", "", "",
		"door", "", "", "", "", "", "", "",
		"", ":fxu", "_fxur", ":fxr", "_fxdr", ":fxd", "*fxdl", "*fxl",
		"*fxul", "*spare", "*spare", "pictures", "props", "", "liftdoor", "",
		"garage", "offices"
	};


	public static final int frameCount = frameNames.length;

	/**
	 * One loaded image per frameNames slot, or null when the slot is not loaded.
	 */
	public static Image[] frameImages;
	/**
	 * Pixel width of each loaded image, recorded when loadImage creates it.
	 */
	public static int[] frameWidths;
	/**
	 * State byte stored with each loaded image; findImage only reuses a slot whose stored state
	 * equals the requested one, and loadImage stores 0 after each load.
	 */
	public static byte[] frameStates;
	/**
	 * A marked slot is returned by loadImage as it is and skipped by unloadFrame; loadImage clears
	 * the mark for each image it loads.
	 */
	public static boolean[] frameKeep;

	/**
	 * Allocates the per-slot image tables, reads the frame tables, then loads the images listed in
	 * the archive entry "core.lst"; the tables must exist before loadFrameList, because loadImage
	 * writes into them.
	 */
	public static final void loadFrames() {
        GameMain.fadeTarget++;
        frameImages = new Image[frameCount];
		frameWidths = new int[frameCount];
		frameKeep = new boolean[frameCount];
		frameStates = new byte[frameCount];
        GameMain.fadeTarget++;
        loadFrameData();
        GameMain.fadeTarget++;
        loadFrameList("core.lst");
    }

    /**
     * Returns the slot of an already loaded image with this name and state, and otherwise falls
     * back to loadImage, which gives -1 when the image cannot be provided.
     */
    public static final int findImage(String name, byte state) {
		int i = 0;
		while (i < frameCount) {
			// compareTo returns 0 only for equal strings, so this is an exact name test.
			if (frameNames[i].compareTo(name) != 0 || frameImages[i] == null || frameStates[i] != state) {
				i++;
			} else {
				return i;
			}
		}
		return loadImage(name, state);
	}

	/**
	 * Loads "<name>.png" from the archive into the slot called name and returns that slot, or -1.
	 * Names starting with '*', names not in frameNames, and names starting with '_' or ':' give
	 * -1. A kept image is returned at once. A slot whose image is missing or has another state is
	 * emptied and reloaded. An already loaded, unkept slot with the same state falls through to
	 * -1, a case findImage handles before calling here.
	 */
	public static final int loadImage(String name, byte state) {
		if (name.charAt(0) == '*') {
			return -1;
		}
		int i = 0;
		while (i < frameNames.length && frameNames[i].compareTo(name) != 0) {
			i++;
		}
		if (i == frameNames.length) {
			return -1;
		}
		if (frameImages[i] != null && frameKeep[i]) {
			return i;
		}
		if (frameImages[i] == null || frameStates[i] != state) {
			frameImages[i] = null;
			if (name.charAt(0) == '_') {
				return -1;
			}
			if (name.charAt(0) == ':') {
				return -1;
			}
			try {
				// pngBytes is shared, so it is cleared first; if it is still null afterwards, the
				// entry could not be read.
				pngBytes = null;
				loadPng(name, 0);
				frameKeep[i] = false;
				if (pngBytes == null) {
					return -1;
				}
				frameImages[i] = Image.createImage(pngBytes, 0, pngBytes.length);
				frameWidths[i] = frameImages[i].getWidth();
				// The stored state is 0 whatever state was requested.
				frameStates[i] = 0;
				return i;
			} catch (Exception e) {
				frameImages[i] = null;
				return -1;
			}
		}
		return -1;
	}

	/** Loads each frame in the list at the given path. */
	public static final void loadFrameList(String listPath) {
		int pos = 0;
		byte[] bytes = loadEntryBytes(listPath);
		while (pos < bytes.length) {
			String entryA = readStringAt(bytes, pos);
			// Each line ends in CR plus one more byte, hence the + 2. For "door" CR LF "0" CR LF,
			// entryA is "door" at 0, entryB is "0" at 6, and the next pair starts at 9.
			int pos2 = pos + entryA.length() + 2;
			String entryB = readStringAt(bytes, pos2);
			pos = pos2 + entryB.length() + 2;
			// The second line of each pair is the state, parsed as a decimal byte and passed to
			// loadImage.
			loadImage(entryA, Byte.parseByte(entryB));
			GameMain.fadeTarget++;
		}
	}

	/**
	 * Drops the slot's image unless it is marked to keep, then requests a garbage collection.
	 */
	public static final void unloadFrame(int index) {
		if (!frameKeep[index]) {
			frameImages[index] = null;
		}
		System.gc();
	}

	/**
	 * Finds the slot holding this exact Image object, compared by reference, and unloads it; an
	 * image that is in no slot is ignored.
	 */
	public static final void unloadImage(Image img) {
		for (int i = 0; i < frameCount; i++) {
			if (frameImages[i] == img) {
				unloadFrame(i);
				return;
			}
		}
	}

	/**
	 * Releases images, widths and both frame tables.
	 */
	public static final void clearFrames() {
		frameImages = null;
		frameWidths = null;
		frameData = (byte[][]) null;
		frameIndex = null;
	}

	/**
	 * Loads the per-resource frame descriptor data (frames.bin), then each
	 * named resource's frame blob.
	 */
	public static final void loadFrameData() {
		// frameIndex must be loaded here before drawFrame, getFrameWidth or getFrameHeight run.
		frameIndex = loadEntryBytes("frames.bin");
		frameData = new byte[frameNames.length][];
		for (int i = 0; i < frameNames.length; i++) {
			// Slots with empty names or a '_' or ':' prefix keep a null frame table; '*' slots
			// still load theirs.
			if (frameNames[i].length() != 0 && frameNames[i].charAt(0) != '_' && frameNames[i].charAt(0) != ':') {
				frameData[i] = loadEntryBytes(frameNames[i] + ".fr");
			}
		}
	}

	/**
	 * Scratch values for drawFrame, reloaded from a 6-byte frame record on each call: the frame's
	 * rectangle inside its sheet and its anchor offset.
	 */
	private static short spriteX;
	private static short spriteY;
	private static byte spriteW;
	private static byte spriteH;
	private static byte anchorX;
	private static byte anchorY;

	/**
	 * Sprite index: two bytes per sprite id, giving the resource index and the
	 * frame record within it. Loaded from frames.bin in {@link #loadFrameData()}.
	 */
	public static byte[] frameIndex;

	/** Per-resource frame tables loaded from each .fr blob. */
	public static byte[][] frameData;

    /**
     * Set by drawFrame, getFrameWidth and getFrameHeight from frameIndex: a sprite's resource slot
     * and the byte offset of its record in that slot's frame table.
     */
    private static byte frameGroup;
    private static int frameOffset;
    /**
     * Screen position of the frame's top-left corner.
     */
    private static int drawX, drawY;

    /**
     * Draws one sprite frame with its anchor at (targetX, targetY). frameIndex gives the slot and
     * the record number. The 6-byte record in frameData holds x and y in the sheet (read
     * unsigned), width, height and the anchor offsets. yOffset picks one of five consecutive
     * slots, frameGroup to frameGroup + 4, all read at the same record offset. The clip is
     * narrowed to the frame's box, and the whole sheet is drawn shifted so that the frame's corner
     * lands there.
     */
    public static final void drawFrame(Graphics g, int spriteId, int yOffset, int targetX, int targetY) {
        // Both index bytes are signed, so slot and record numbers must stay within 0..127. Sprite
        // 3 reads frameIndex[6] and frameIndex[7]; record number 2 starts at byte 12.
        frameGroup = frameIndex[spriteId << 1];
        frameOffset = frameIndex[(spriteId << 1) + 1] * 6;
        // Offsets 5 to 8 fold back to 3 down to 0, so an offset of 6 uses slot frameGroup + 2.
        if (yOffset > 4) {
            yOffset = 8 - yOffset;
        }
        spriteX = (short) (frameData[frameGroup + yOffset][frameOffset++] & 0xff);
        spriteY = (short) (frameData[frameGroup + yOffset][frameOffset++] & 0xff);
        spriteW = frameData[frameGroup + yOffset][frameOffset++];
        spriteH = frameData[frameGroup + yOffset][frameOffset++];
        anchorX = frameData[frameGroup + yOffset][frameOffset++];
        anchorY = frameData[frameGroup + yOffset][frameOffset];
        // Stage 5 limits drawing to the playfield; other stages start from the full clip.
        if (GameMain.stage == 5) {
            Effects.clipPlayfield(g);
        } else {
            Effects.resetClip(g);
        }
        // The frame's corner is the target point minus the anchor: anchor (8, 16) and target (40,
        // 50) put it at (32, 34).
        drawX = targetX - anchorX;
        drawY = targetY - anchorY;
        // A negative target shrinks the box by the overshoot and moves the target to 0.
        if (targetX < 0){
            spriteW += targetX;
            targetX = 0;
        }
        if (targetY < 0){
            spriteH += targetY;
            targetY = 0;
        }
        // A frame whose box lies wholly left of or above the screen is skipped.
        if (drawX + spriteW < 0 || drawY + spriteH < 0){
            return;
        }
        // clipRect intersects with the clip set above, so only this frame's box of the sheet
        // appears.
        g.clipRect(drawX, drawY, spriteW, spriteH);
        // For an on-screen target, sheet pixel (spriteX, spriteY) lands at (drawX, drawY); 20 is
        // Graphics.TOP | Graphics.LEFT.
        g.drawImage(frameImages[frameGroup + yOffset], targetX - (spriteX + anchorX), targetY - (spriteY + anchorY), 20);
    }

    /**
     * Returns the width byte of a sprite's record, always taken from slot frameGroup itself rather
     * than the yOffset variants drawFrame can use; it also overwrites the frameGroup and
     * frameOffset scratch fields.
     */
    public static final int getFrameWidth(int spriteId) {
        frameGroup = frameIndex[spriteId << 1];
        frameOffset = frameIndex[(spriteId << 1) + 1] * 6;
        return frameData[frameGroup][frameOffset + 2];
    }

    /**
     * Same lookup as getFrameWidth, returning the height byte at record offset 3.
     */
    public static final int getFrameHeight(int spriteId) {
        frameGroup = frameIndex[spriteId << 1];
        frameOffset = frameIndex[(spriteId << 1) + 1] * 6;
        return frameData[frameGroup][frameOffset + 3];
    }

	//******************************************************************************************************************************************************************************************************************
	// PNG
	//******************************************************************************************************************************************************************************************************************
	private static byte[] pngBytes;
	
	/**
	 * Reads "<pngName>.png" from the archive into the shared pngBytes, which is null when the
	 * entry cannot be loaded.
	 */
	private static void loadPng(String pngName, int flags) {
		pngBytes = null;
		pngBytes = loadEntryBytes(pngName + ".png");
	}

	//******************************************************************************************************************************************************************************************************************
	// numbers.png drawing
	//******************************************************************************************************************************************************************************************************************
	private static Image numberImage;
	/**
	 * Size of one digit cell in numberImage, which is split into 11 equal-width cells side by
	 * side.
	 */
	private static int digitWidth, digitHeight;
	
    /**
     * Loads the digit strip and derives the cell size: a 110-pixel-wide image gives 10-pixel
     * digits, and digit d is the cell that starts at d * digitWidth.
     */
    public static final void loadNumbers(){
		byte[] paletteBytes;
		paletteBytes = loadEntryBytes("numbers.png");
		numberImage = Image.createImage(paletteBytes, 0, paletteBytes.length);
        digitWidth = numberImage.getWidth() / 11;
        digitHeight = numberImage.getHeight();
	}

	public static final void clearNumbers(){
		numberImage = null;
	}

    /**
     * Draws digits right to left so that the leading digit starts at about x. First x moves right
     * one digit width per extra digit: one for two digits, two for three, three for four or more.
     * Then each pass draws number % 10 and steps left. For 42 at x 10 with 6-pixel digits, '2'
     * goes at 16 and '4' at 10.
     */
    public static final void drawNumber(Graphics g, int x, int y, int number) {
        int digit;
        // A negative number is drawn as 100 minus it, so -5 appears as 105.
        if (number < 0) {
            number = 100 - number;
        }
        // Three-digit and larger values start 4 pixels further left.
        if (number > 99) {
            x -= 4;
        }
        if (number >= 10) {
            if (number < 100) {
                x += digitWidth;
            } else if (number < 1000) {
                x = x + digitWidth + digitWidth;
            } else {
                x += digitWidth * 3;
            }
        }
        // do-while so that 0 still draws one digit.
        do {
            digit = number % 10;
            // Each digit starts from the playfield clip before narrowing it to one cell.
            Effects.clipPlayfield(g);
            // A digit whose cell would pass x 120 is not drawn, and drawing stops there.
            if (x + digitWidth > 120) {
                break;
            }
            g.clipRect(x, y, digitWidth, digitHeight);
            // Shifting the strip left by digit * digitWidth lines that digit's cell up with the
            // clip at x.
            g.drawImage(numberImage, x - digit * digitWidth, y, 20);
            x -= digitWidth;
            number /= 10;
        } while (number != 0);
	}

	//******************************************************************************************************************************************************************************************************************
	// Music & Sound
	//******************************************************************************************************************************************************************************************************************
	public static Player[] players;
    /**
     * Index into players of the sound last started by playNext, or -1 before any has started.
     */
    public static int currentTrack;
    /**
     * The next sound playNext will start, and the one after it; -1 marks an empty slot. queueSound
     * fills pendingTrack first, then queuedTrack.
     */
    public static int pendingTrack;
	public static int queuedTrack;
    /**
     * Vibration length in milliseconds for each sound index, passed to Display.vibrate; 0 means no
     * vibration.
     */
    public static short[] vibrateDurations = { 0, 100, 1000, 50, 50, 0, 75 };
    /**
     * Two bytes per sound index: the player kind (1 for WAV, 0 for MIDI, anything else for no
     * player) and a VolumeControl level on 0..100. Sound 1 reads bytes 2 and 3: a MIDI player at
     * level 50.
     */
    public static byte[] soundSettings = { 0, 20, 0, 50, 0, 50, 0, 50, -1, 60, -1, 50, 0, 60};
	/**
	 * Resource names per sound index; slots 4 and 5 are empty, and their kind byte of -1 gives
	 * them no player.
	 */
	public static final String soundFiles[] =  {"title.mid", "pistol.mid", "explosion.mid", "item.mid", "", "", "open.mid"};
    
    /**
     * Creates and realizes a Player for each sound slot as soundSettings says, filling the players
     * array, then sets each one's volume; a load failure leaves that slot null and is not
     * reported. It resets currentTrack to -1 and leaves the queue fields as they are.
     */
    public static final void loadSounds() {
        currentTrack = -1;
        players = new Player[soundFiles.length];
        for (int i = 0; i < soundFiles.length; i++) {
            byte kind;
            if ((kind = soundSettings[i << 1]) == 1) {
                try {
                    InputStream resourceAsStream = soundFiles.getClass().getResourceAsStream("/" + soundFiles[i]);
                    players[i] = Manager.createPlayer(resourceAsStream, "audio/x-wav");
                    players[i].realize();
                } catch (Exception ex) {
                }
            } else if (kind == 0) {
                try {
                    InputStream resourceAsStream = soundFiles.getClass().getResourceAsStream("/" + soundFiles[i]);
                    players[i] = Manager.createPlayer(resourceAsStream, "audio/midi");
                    players[i].realize();
                } catch (Exception ex) {
                }
            }
            // For a slot with no player, the exception this raises inside setVolume is caught
            // there, so nothing happens.
            setVolume(players[i], soundSettings[(i << 1) + 1]);
        }
    }
    
    /**
     * Sets the volume through the player's VolumeControl when it offers one; a null player or a
     * failing call is caught and ignored.
     */
    public static final void setVolume(Player player, int level) {
        try {
            VolumeControl control;
            if ((control = (VolumeControl) ((Controllable) player).getControl("VolumeControl")) == null) return;
            control.setLevel(level);
        } catch (Exception ex) {
            return;
        }
    }
    
    /**
     * Starts the pending sound only once no sound is current or the current player has stopped.
     * 300 is Player.PREFETCHED, the state a player returns to after it finishes. The queue then
     * shifts down by one; a sound that could not start (its player never loaded) does not become
     * current.
     */
    public static final void playNext() {
        if (pendingTrack != -1 && (currentTrack == -1 || (currentTrack != -1 && (players[currentTrack].getState() == 300)))) {
            try {
                players[pendingTrack].start();
                currentTrack = pendingTrack;
            } catch (Exception ex) {
            }
            pendingTrack = queuedTrack;
            queuedTrack = -1;
        }
    }
    
    /**
     * Vibrates for the sound when vibration is enabled, then, when sound is enabled, puts it into
     * the first free slot of pendingTrack and queuedTrack; when both are taken, the sound is
     * dropped. Sounds 4 and 5 return before either step.
     */
    public static final void queueSound(final int sound) {
        if (sound == 4 || sound == 5) {
            return;
        }
        if (vibrateFlag == 0 && vibrateDurations[sound] != 0) {
            Display.getDisplay(Effects.midlet).vibrate(vibrateDurations[sound]);
        }
        if (musicFlag == 0) {
            if (pendingTrack == -1) {
                pendingTrack = sound;
            } else if (queuedTrack == -1) {
                if (sound == 4) {
                    pendingTrack = sound;
                } else if (sound != 5 || queuedTrack != sound) {
                    queuedTrack = sound;
                }
            }
        }
    }
    
    /**
     * Stops every player, ignoring slots that are null or fail to stop, and empties both queue
     * slots. currentTrack keeps its index; a stopped player returns to PREFETCHED, which playNext
     * treats as finished.
     */
    public static final void stopSounds() {
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                try {
                    players[i].stop();
                } catch (Exception ex) {
                }
            }
        }
        pendingTrack = -1;
        queuedTrack = -1;
    }
    
    /**
     * Drops the reference to the player array; loadSounds must build it again before playNext or
     * stopSounds can reach a player.
     */
    public static final void clearPlayers() {
        players = null;
    }

	//******************************************************************************************************************************************************************************************************************
	// Font
	//******************************************************************************************************************************************************************************************************************
	public static Image fontImage;
	public static BitmapFont font;
	/**
	 * Font height plus 2, the step scrollMessage moves message text by.
	 */
	private static int lineHeight;
	
    /**
     * Builds the bitmap font from the archive entry "sfont.png" and the "small.fnt" descriptor;
     * wrapText and every text draw here need font, so initGame runs this before it wraps texts.
     */
    public static final void loadFont() {
		byte[] paletteBytes;
		paletteBytes = loadEntryBytes("sfont.png");
        fontImage = Image.createImage(paletteBytes, 0, paletteBytes.length);
		font = new BitmapFont("small.fnt", fontImage);
        lineHeight = font.getHeight() + 2;
    }
	
	//******************************************************************************************************************************************************************************************************************
	// Message box
	//******************************************************************************************************************************************************************************************************************
	public static String messageText = null;
	/**
	 * messageText is the '|'-wrapped text of the open box, or null when none is open, and
	 * showMessage does nothing while it is set; the other four are the box size and the top-left
	 * corner drawMessageBox recomputes each frame.
	 */
	public static int messageWidth, messageHeight, messageX, messageY;
	/**
	 * Vertical text offset in pixels: 0 at the top, negative once scrolled down.
	 */
	public static int messageScroll = 0;
    /**
     * messageIndent is the text margin on each side; messageOffset is an extra left shift for text
     * and header rules, which showMessage sets to 0.
     */
    public static int messageIndent, messageOffset;
    /**
     * When true, the box closes itself after timerLimit frames, and no soft-key labels or arrows
     * are drawn.
     */
    public static boolean timedMessage;
    /**
     * Text index of the header line and sprite id of the header icon; -1 means none.
     */
    public static int headerIndex, iconIndex;
    /**
     * Frames shown so far and the frame limit for a timed box.
     */
    public static int timerTicks, timerLimit;
    /**
     * Event ids passed to GameMain.onEvent for the left and right soft keys, -1 when unused; they
     * also pick the labels through GameMain.stepTable.
     */
    public static int leftChoice, rightChoice;
    /**
     * Scroll arrow flags for the menu text page, recomputed by drawMenuText and read by
     * updateMenu.
     */
    public static boolean showDownArrow, showUpArrow;
    /**
     * messageAtTop means the text has been scrolled down, so scrolling up and the up arrow apply;
     * messageAtBottom means the text still reaches past the box bottom, so scrolling down and the
     * down arrow apply.
     */
    public static boolean messageAtTop, messageAtBottom;

    /**
     * Closes the box and resets its scroll; key state is reset only when the box was not timed.
     */
    public static final void closeMessage() {
        messageText = null;
        GameMain.messageOpen = false;
        messageScroll = 0;
        if (!GameResources.timedMessage) {
            Effects.resetKeys();
        }
    }

    /**
     * Marks the box as timed or not and restarts its frame count; flags is the frame limit that
     * drawMessageBox checks.
     */
    public static final void setMessageState(final boolean timed, int flags) {
        timedMessage = timed;
        timerTicks = 0;
        timerLimit = flags;
    }

    /**
     * Counts '|' markers; wrapText output for one line, such as "abc||", counts 2.
     */
    public static final int countLines(String str) {
        int lineCount = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '|') {
                lineCount++;
            }
        }
        return lineCount;
    }

    /**
     * Opens a message from row idx of GameMain.actionTable unless one is already open. Byte 0
     * picks a header (text 64 plus the value, or none for -1), byte 1 the body text, and bytes 2
     * and 3 the soft-key events. A nonzero byte 4 makes the box timed for that many frames, with
     * no choices. The body is wrapped to width minus both indents, and with centered set the
     * height follows the line count instead of the given height.
     */
    public static final void showMessage(final int idx, final int width, final int height, final int indent, final boolean centered) {
        if (messageText == null) {
            Effects.resetKeys();
            timedMessage = false;
            GameMain.messageOpen = true;
            if (GameMain.actionTable[idx][0] != -1) {
                iconIndex = -1;
                headerIndex = GameMain.actionTable[idx][0] + 64;
                messageOffset = 0;
            } else {
                iconIndex = -1;
                headerIndex = -1;
                messageOffset = 0;
            }
            messageWidth = width;
            messageIndent = indent;
            // Masking with 0xFF reads the text index as 0..255. For width 100 and indent 6 the
            // wrap width is 88.
            messageText = wrapText(texts[(short) (GameMain.actionTable[idx][1] & 0xFF)], font, width - (indent + indent) - messageOffset);
            if (centered) {
                // One more than the bar count, times the line spacing: one line of text counts 2
                // bars, which gives 3 * (font height + 4).
                messageHeight = (countLines(messageText) + 1) * (font.getHeight() + 4);
            } else {
                messageHeight = height;
            }
            messageAtTop = false;
            messageAtBottom = false;
            // A timed message gets no soft-key choices.
            if (GameMain.actionTable[idx][4] != 0) {
                setMessageState(true, GameMain.actionTable[idx][4]);
                rightChoice = -1;
                leftChoice = -1;
                return;
            }
            leftChoice = GameMain.actionTable[idx][2];
            rightChoice = GameMain.actionTable[idx][3];
        }
    }

    /**
     * Opens a message whose box uses the given height instead of one computed from its text.
     */
    public static final void showMessageAt(final int idx, final int width, final int height, final int indent) {
        showMessage(idx, width, height, indent, false);
    }

    /**
     * Direction 0 scrolls back toward the top by one line while the text is scrolled; any other
     * value scrolls on by one line while text still runs past the box bottom.
     */
    public static final void scrollMessage(final byte direction) {
        if (direction == 0) {
            if (messageAtTop) {
                messageScroll += lineHeight;
                return;
            }
        } else if (messageAtBottom) {
            messageScroll -= lineHeight;
        }
    }

    /**
     * Choice 0 fires the left event and 1 the right event, when set; other values do nothing.
     */
    public static final void selectMessageChoice(final byte choice) {
        int event = -1;
        if (choice == 0 && leftChoice != -1) {
            event = leftChoice;
        }
        if (choice == 1 && rightChoice != -1) {
            event = rightChoice;
        }
        if (event != -1) {
            GameMain.onEvent(event);
        }
    }

    /**
     * Draws the open message box for this frame, 4 pixels above the caller's origin. For a timed
     * box it also counts the frame and closes the box once the count passes timerLimit. It
     * recomputes messageAtBottom and messageAtTop from where the text ends and from messageScroll,
     * so scrollMessage acts on the state from the last draw.
     */
    public static final void drawMessageBox(Graphics g, final int x, final int y, final byte mode) {
        g.translate(0, -4);
        int headerHeight = 0;
        int boxHeight = messageHeight;
        GameResources.messageX = x;
        GameResources.messageY = y;
        if (timedMessage) {
            // The count starts at 0 and is tested before it rises, so a limit of 3 draws four
            // frames and closes the box on the fifth call.
            if (timerTicks > timerLimit) {
                timerTicks = 0;
                closeMessage();
                return;
            }
            timerTicks++;
        }
        // A header adds a line of font height plus 4 above the text.
        if (headerIndex != -1) {
            headerHeight = font.getHeight() + 4;
            boxHeight = messageHeight + headerHeight;
            messageY -= headerHeight;
        }
        // The position is recomputed around a fixed centre, so the box always sits centred on x 64
        // and 20 pixels above y 64: width 100 and height 30 place it at (14, 29).
        messageX = 64 - (messageWidth >> 1);
        messageY = 64 - (messageHeight >> 1) - 20;
        g.setColor(2236962);
        g.fillRect(messageX, messageY, messageWidth, boxHeight);
        g.setColor(13421772);
        g.drawRect(messageX, messageY, messageWidth, boxHeight);
        // Text starts 7 pixels below the header, shifted by messageScroll; the value drawText
        // returns is compared with the box bottom below to set messageAtBottom.
        final int textBottom = font.drawText(g, messageText, messageX + messageIndent + messageOffset, messageY + 7 + headerHeight + messageScroll, messageX + messageIndent + messageOffset, messageY + 7 + headerHeight, messageY + boxHeight - (7 + (font.getHeight() - 2)));
        showDownArrow = false;
        showUpArrow = false;
        if (textBottom >= messageY + boxHeight - (7 - (font.getHeight() - 2))) {
            messageAtBottom = true;
        } else {
            messageAtBottom = false;
        }
        // With a header: a vertical rule at messageOffset, a rule under the header, the header
        // text, and the icon drawn by drawFrame, after which the clip that drawFrame narrowed is
        // reset.
        if (headerIndex != -1) {
            g.setColor(13421772);
            g.drawLine(messageX + messageOffset, messageY, messageX + messageOffset, messageY + boxHeight);
            g.drawLine(messageX + messageOffset, messageY + headerHeight, messageX + messageOffset + (messageWidth - messageOffset), messageY + headerHeight);
            font.drawString(g, GameResources.texts[headerIndex], messageX + messageOffset + messageIndent, messageY + 2, 0);
            if (iconIndex != -1) {
                drawFrame(g, iconIndex, 0, messageX + 3, messageY + 3);
                Effects.resetClip(g);
            }
        }
        // At scroll 0 the up arrow is off; any negative scroll turns it on.
        if (messageScroll == 0) {
            messageAtTop = false;
        }
        if (messageScroll < 0) {
            messageAtTop = true;
        }
        if (messageAtTop) {
            drawArrow(g, 0, 5, messageX + (messageWidth >> 1) + (messageOffset >> 1), messageY + headerHeight, 13421772);
        }
        if (messageAtBottom) {
            drawArrow(g, 1, 5, messageX + (messageWidth >> 1) + (messageOffset >> 1), messageY + headerHeight, 13421772);
        }
        // Undoes the upward shift before the soft-key labels are drawn at fixed screen positions.
        g.translate(0, 4);
        if (leftChoice != -1) {
            drawLeftLabel(g, GameMain.stepTable[leftChoice]);
        }
        // drawLeftLabel and drawRightLabel also skip drawing themselves while a timed box is
        // shown.
        if (rightChoice != -1 && !timedMessage) {
            drawRightLabel(g, GameMain.stepTable[rightChoice]);
        }
    }

    /**
     * Draws the right soft-key label in a 55 by 10 box at (65, 86), centred: 65 + (55 - width >>
     * 1) groups as 65 + ((55 - width) >> 1), so a 25-pixel label starts at x 80. Skipped while a
     * timed message is shown.
     */
    public static final void drawRightLabel(final Graphics graphics, final int labelIndex) {
        if (!timedMessage) {
            Effects.clipPlayfield(graphics);
            graphics.setColor(2236962);
            graphics.fillRect(65, 86, 55, 10);
            graphics.setColor(13421772);
            graphics.drawRect(65, 86, 55, 10);
            font.drawString(graphics, GameResources.texts[labelIndex], 65 + (55 - font.stringWidth(GameResources.texts[labelIndex]) >> 1), 88, 0);
        }
    }

    /**
     * Left counterpart at (0, 86): 55 - width >> 1 is (55 - width) >> 1 because - binds tighter
     * than >>, so a 25-pixel label starts at x 15.
     */
    public static final void drawLeftLabel(final Graphics graphics, final int labelIndex) {
        if (!timedMessage) {
            Effects.clipPlayfield(graphics);
            graphics.setColor(2236962);
            graphics.fillRect(0, 86, 55, 10);
            graphics.setColor(13421772);
            graphics.drawRect(0, 86, 55, 10);
            font.drawString(graphics, GameResources.texts[labelIndex], 55 - font.stringWidth(GameResources.texts[labelIndex]) >> 1, 88, 0);
        }
    }

    /** Draws a small triangle: 0 up, 1 down, 2 left, 3 right. */
    public static final void drawArrow(final Graphics graphics, final int direction, final int size, int x, int y, final int color) {
        // All arrows are drawn one pixel lower than the given y.
        ++y;
        if (timedMessage) {
            return;
        }
        int lineX = x;
        int lineY = y;
        graphics.setColor(color);
        switch (direction) {

            // Rows of length 0, 2, 4 up to size, each one pixel lower and starting one pixel
            // further left, widen into an upward point at x; size 5 gives three rows.
            case 0: {
                int rowY = y + 2;
                for (int len = 0; len <= size; len += 2) {
                    graphics.drawLine(lineX, rowY, lineX + len, rowY);
                    --lineX;
                    ++rowY;
                }
                break;
            }
            case 1: {
                // Rows shrink from size to 0 while stepping right and down, making a downward
                // point; the first row sits at y + messageHeight - size, so its height depends on
                // the message box.
                int rowX = x - (size >> 1);
                int rowY = y + messageHeight - size;
                for (int len = size; len >= 0; len -= 2) {
                    graphics.drawLine(rowX, rowY, rowX + len, rowY);
                    ++rowX;
                    ++rowY;
                }
                break;
            }

            case 2: {
                // Vertical lines grow by 2 while moving right and one pixel up, pointing left.
                int colY = y + (size >> 1);
                for (int len = 0; len <= size; len += 2) {
                    graphics.drawLine(lineX, colY, lineX, colY + len);
                    ++lineX;
                    --colY;
                }
                break;
            }
            case 3: {
                // Vertical lines shrink by 2 while moving right and one pixel down, pointing
                // right.
                for (int len = size; len >= 0; len -= 2) {
                    graphics.drawLine(lineX, lineY, lineX, lineY + len);
                    ++lineX;
                    ++lineY;
                }
                break;
            }
            default:
                break;
        }
    }

	//******************************************************************************************************************************************************************************************************************
	// Status icons
	//******************************************************************************************************************************************************************************************************************
    private static int menuBoxX;
    /**
     * Top-left of the drawMenu panel; drawMenu sets both to 4 on each call.
     */
    private static int menuBoxY;
    /**
     * Shared blink counter for icons in state 2: drawIcons counts it up to 8 and resets it, and
     * updateSlide sets it to 0.
     */
    private static int animTick;
    /**
     * Per-slot x position for the seven icon slots; at 120 or more a slot is off the right edge
     * and not drawn.
     */
    public static int[] slideX;
    /**
     * Pixels per frame for horizontal slides.
     */
    public static int[] slideSpeed;
    public static int[] slideY;
    /**
     * Slot state: 0 sliding in, 3 shown and waiting, 1 sliding out, 4 hidden, 2 shown in place
     * with a blink.
     */
    public static int[] slideState;
    /**
     * Frames counted in states 2 and 3; at 90 the icon starts sliding out.
     */
    public static int[] slideTimer;
    /**
     * Icon id and value drawn for each slot, refreshed by drawIcons every frame.
     */
    public static int[] slideIds;
    public static int[] slideValues;

    /**
     * Shows slot n again unless it is already sliding in (0) or waiting (3). With b set, slots
     * other than 0 appear at once at x 104 in state 2 and blink; otherwise the slot slides in from
     * x 122. Its row is 80 - 10 * n, so slot 2 sits at y 60.
     */
    public static final void updateSlide(final int n, final boolean b) {
        if (slideState[n] != 0 && slideState[n] != 3) {
            slideY[n] = 80 - n * 10;
            slideX[n] = 122;
            animTick = 0;
            if (b) {
                if (n == 0) {
                    slideState[n] = 0;
                } else {
                    slideX[n] = 104;
                    slideState[n] = 2;
                }
            } else {
                slideState[n] = 0;
            }
            // Slot 0 always restarts at (4, 98), overriding the x and y above.
            if (n == 0) {
                slideX[n] = 4;
                slideY[n] = 98;
            }
        }
    }

    /**
     * Advances and draws slots 0 to 5 once per frame. Slots 1 to 5 slide left to x 104 with speed
     * rising by 1 per frame up to 4, wait 90 frames, then slide right to x 120 and hide. Slot 0
     * moves vertically instead, 4 pixels a frame, between y 98 and 96 minus (height of sprite 9
     * plus 2). Sliding out pauses while GameMain.pauseMenu is set.
     */
    public static final void drawIcons(final Graphics graphics) {
        slideIds[0] = 9;
        slideValues[0] = GameMain.player.health;
        slideIds[1] = 10;
        slideValues[1] = GameMain.throwables;
        slideIds[2] = 11;
        slideValues[2] = GameMain.ammo;
        slideIds[3] = 12;
        slideValues[3] = GameMain.keys;
        slideIds[4] = 13;
        slideValues[4] = GameMain.lives;
        slideIds[5] = 14;
        slideValues[5] = GameMain.ammo;
        slideIds[6] = 15;
        slideValues[6] = GameMain.ammo;
        for (int i = 0; i < 6; ++i) {
            if (slideState[i] == 0) {
                if (i == 0) {
                    // If sprite 9 is 10 pixels high, slot 0 comes to rest at y 84.
                    if (slideY[i] > 96 - (getFrameHeight(9) + 2)) {
                        slideY[i] -= 4;
                    } else {
                        slideY[i] = 96 - (getFrameHeight(9) + 2);
                        slideState[i] = 3;
                    }
                } else {
                    if (slideSpeed[i] < 4) {
                        ++slideSpeed[i];
                    }
                    if (slideX[i] > 104) {
                        slideX[i] -= slideSpeed[i];
                    } else {
                        slideSpeed[i] = 4;
                        slideState[i] = 3;
                    }
                }
            }
            if (slideState[i] == 1 && !GameMain.pauseMenu) {
                if (slideSpeed[i] > 4) {
                    --slideSpeed[i];
                }
                if (i == 0) {
                    if (slideY[i] < 98) {
                        slideY[i] += 4;
                    } else {
                        slideY[i] = 98;
                        slideSpeed[i] = 4;
                        slideState[i] = 4;
                    }
                } else if (slideX[i] < 120) {
                    slideX[i] += slideSpeed[i];
                } else {
                    slideSpeed[i] = 2;
                    slideState[i] = 4;
                }
            }
            if (slideState[i] == 2) {
                if (slideTimer[i] < 90) {
                    ++slideTimer[i];
                } else {
                    slideTimer[i] = 0;
                    slideState[i] = 1;
                }
            }
            // Slot 0 waits in state 3 until GameMain.displayHealth matches the player's health,
            // calling GameMain.adjustHealth(0) on each of those frames.
            if (slideState[i] == 3) {
                if (i == 0) {
                    GameMain.adjustHealth(0);
                }
                if (i != 0 || GameMain.displayHealth == GameMain.player.health) {
                    if (slideTimer[i] < 90) {
                        ++slideTimer[i];
                    } else {
                        slideTimer[i] = 0;
                        slideState[i] = 1;
                    }
                }
            }
            // Hidden slots and slots at or past x 120 are not drawn.
            if (slideState[i] != 4 && slideX[i] < 120) {
                if (slideState[i] == 2) {
                    // For its first 20 frames a state-2 icon shows its value plus one, then blinks
                    // the current value.
                    if (slideTimer[i] < 20) {
                        int value = slideValues[i] + 1;
                        GameMain.drawIcon(graphics, slideX[i], slideY[i], value, slideIds[i]);
                    } else {
                        int value = slideValues[i];
                        // blink: visible for four ticks out of eight
                        if (animTick < 8) {
                            if (animTick < 4) {
                                GameMain.drawIcon(graphics, slideX[i], slideY[i], value, slideIds[i]);
                                ++animTick;
                            } else {
                                ++animTick;
                            }
                        } else {
                            animTick = 0;
                        }
                    }
                } else if (i != 0) {
                    GameMain.drawIcon(graphics, slideX[i], slideY[i], slideValues[i], slideIds[i]);
                } else {
                    // Slot 0 draws sprite 9 instead of a numeric icon.
                    GameResources.drawFrame(graphics, 9, 0, slideX[i], slideY[i]);
                }
            }
        }
    }

    /**
     * Allocates seven slots, all hidden at x 120 with rows 80, 70, ... 20 and speed 2, and sets
     * the panel corner to (16, 28); it must run before drawIcons or updateSlide.
     */
    public static final void initSlides() {
        slideX = new int[7];
        slideY = new int[7];
        slideState = new int[7];
        slideTimer = new int[7];
        slideIds = new int[7];
        slideValues = new int[7];
        slideSpeed = new int[7];
        menuBoxX = 16;
        menuBoxY = 28;
        for (int i = 0; i < GameResources.slideX.length; ++i) {
            GameResources.slideX[i] = 120;
            GameResources.slideY[i] = 80 - 10 * i;
            GameResources.slideState[i] = 4;
            GameResources.slideIds[i] = 0;
            GameResources.slideValues[i] = 0;
            GameResources.slideTimer[i] = 0;
            GameResources.slideSpeed[i] = 2;
        }
    }

    public static final void drawIconBar(final Graphics graphics) {
        drawIcons(graphics);
    }

    /**
     * Draws the 96 by 72 status panel at (4, 4) with a second border 2 pixels inside, translating
     * the origin to (8, 12) for its contents. Without GameMain.showObjectives it shows counters
     * through GameMain.drawIcon plus two headings. With it, it shows text 122 and the three
     * conditions from GameMain.describeCondition, joined by '|' and wrapped to 88. The translation
     * is undone before the right label, text 58, is drawn in screen coordinates.
     */
    public static final void drawMenu(Graphics g) {
        menuBoxX = 4;
        menuBoxY = 4;
        g.setColor(2236962);
        g.fillRect(menuBoxX, menuBoxY, 96, 72);
        g.setColor(13421772);
        g.drawRect(menuBoxX, menuBoxY, 96, 72);
        g.drawRect(menuBoxX + 2, menuBoxY + 2, 92, 68);
        g.translate(menuBoxX + 4, menuBoxY + 8);
        if (!GameMain.showObjectives) {
            GameMain.drawIcon(g, 4, 27, GameMain.cardsA, 21);
            GameMain.drawIcon(g, 64, 27, GameMain.cardsC, 23);
            GameMain.drawIcon(g, 4, 8, GameMain.objectivesLeft, 14);
            GameMain.drawIcon(g, 64, 8, GameMain.hostagesLeft, 15);
            if (GameMain.hasSpecialItem) {
                GameMain.drawIcon(g, 4, 32, -1, 19);
            }
            g.setClip(0, 0, 128, 128);
            font.drawString(g, GameResources.texts[101], 4, 8 - (font.getHeight() + 3), 0);
            font.drawString(g, GameResources.texts[100], 4, 24 - (font.getHeight() + 0), 0);
            font.drawText(g, GameResources.texts[0x84], 0, 40, 0, 0, 112);
        } else {
            // The objectives view sits 4 pixels higher; that shift is undone before the shared
            // translation is removed.
            g.translate(0, -4);
            Effects.resetClip(g);
            font.drawText(g, GameResources.texts[122], 0, 0, 0, 0, 122);
            String word1 = GameMain.describeCondition(GameMain.tagA);
            word1 = word1 + "|" + GameMain.describeCondition(GameMain.tagB);
            word1 = wrapText(word1 + "|" + GameMain.describeCondition(GameMain.tagC), font, 88);
            font.drawText(g, word1, 0, 12, 0, 0, 96);
            g.translate(0, 4);
        }
        g.translate(-(menuBoxX + 4), -(menuBoxY + 8));
        drawRightLabel(g, 58);
    }

	//******************************************************************************************************************************************************************************************************************
	// Menus
	//******************************************************************************************************************************************************************************************************************
    public static String choiceLabel;
    /**
     * 50 for a row of labelled choices stepped through with left and right, 51 for a scrollable
     * text page.
     */
    public static byte menuType;
    /**
     * Copied from byte 0 of the current row.
     */
    public static byte menuAction;
    public static int menuIndex;
    /**
     * Number of (label, target) pairs in the current row.
     */
    public static int menuLength;
    public static int textX;
    public static int textY;
    /**
     * Panel rectangle and text origin for the type-51 page, set by initMenu.
     */
    public static int panelLeft;
    public static int panelTop;
    public static int panelWidth;
    public static int panelHeight;
    /**
     * Vertical offset of the type-51 page text: 0 at the top, negative once scrolled down.
     */
    public static int scrollOffset;
    /**
     * Font height plus 4; the option bar sits two of these above the bottom.
     */
    public static int lineSpacing;
    /**
     * cursorPos is the byte index of the selected pair's target in the row (3 for the first pair),
     * and cursorIndex is the pair number; both are -1 on a text page, which blocks selection.
     */
    public static int cursorPos;
    public static int cursorIndex;
    /**
     * Number of submenus entered from the top menu; the back label shows and the back key works
     * only while it is above 0, with menu 8 as the exception.
     */
    public static int actionCount;
    /**
     * One row per menu index: byte 0 goes to menuAction, byte 1 is menuType, then (label text
     * index, target) pairs follow. A target of 0..29 opens that menu, and 30..49 runs doAction.
     * Row 2 pairs label 91 with action 39 (music toggle) and label 92 with action 40 (vibration
     * toggle). Type-51 rows hold a single text index at byte 2. setMenu replaces row 10 at run
     * time.
     */
    public static final byte[][] menuTables = {{51, 50, 49, 32, 56, 2, 93, 4, 89, 3, 50, 33},
            {51, 50, 52, 10, 49, 32, 56, 2, 93, 4, 89, 3, 50, 33}, {56, 50, 91, 39, 92, 40}, {89, 51, 90}, {93, 51, 94},
            {91, 51, 91}, {92, 51, 92}, {95, 50, 52, 38, 56, 2, 50, 33}, {100, 50, 100, 42},
            {95, 50, 52, 38, 56, 2, 50, 33, 110, 43}, {52, 50, 101, 41}};

    /**
     * Opens the top menu and sets fixed layout values; font must already be loaded, because
     * lineSpacing uses its height.
     */
    public static final void initMenu() {
        setMenu(0);
        GameResources.actionCount = 0;
        GameResources.lineSpacing = font.getHeight() + 4;
        GameResources.panelLeft = 4;
        GameResources.panelTop = 12;
        GameResources.panelWidth = 80;
        GameResources.panelHeight = 96;
        GameResources.textX = 4;
        GameResources.textY = 4;
    }

    /**
     * Makes menu current and resets its cursor and scroll. Menu 10 is rebuilt as a level list,
     * menu 7 becomes 9 when GameMain.codeEntered is set, and menu 0 becomes 1 once unlocked.
     * Type-51 rows wrap their text into choiceLabel and set the cursor to -1.
     */
    public static final void setMenu(int menu) {
        if (menu == 10) {
            // level select: one entry per reached level, newest first
            GameResources.menuIndex = menu;
            menuAction = GameResources.menuTables[GameResources.menuIndex][0];
            GameResources.menuType = GameResources.menuTables[GameResources.menuIndex][1];
            GameResources.menuLength = GameResources.lastLevel + 1;
            byte b = GameResources.lastLevel;
            // Pairs are (119, level) from lastLevel down to 0: with lastLevel 2 the row becomes
            // the two header bytes, then 119, 2, 119, 1, 119, 0, and menuLength is 3.
            final byte[] menuTable = new byte[GameResources.menuLength + GameResources.menuLength + 2];
            menuTable[0] = GameResources.menuAction;
            menuTable[1] = GameResources.menuType;
            for (int i = 2; i < menuTable.length; i += 2) {
                menuTable[i] = 119;
                menuTable[i + 1] = b;
                --b;
            }
            // The array reference is final, but its row 10 element can still be swapped for the
            // new row.
            GameResources.menuTables[GameResources.menuIndex] = menuTable;
            System.gc();
            GameResources.scrollOffset = 0;
            GameResources.showUpArrow = false;
            GameResources.showDownArrow = false;
            GameResources.cursorPos = 3;
            GameResources.cursorIndex = 0;
            return;
        }
        if (menu == 7) {
            GameResources.actionCount = 0;
            if (GameMain.codeEntered) {
                menu = 9;
            }
        }
        GameResources.menuIndex = menu;
        if (GameResources.menuIndex == 0) {
            if (GameResources.unlocked) {
                GameResources.menuIndex = 1;
            } else {
                GameResources.menuIndex = 0;
            }
        }
        GameResources.menuAction = GameResources.menuTables[GameResources.menuIndex][0];
        GameResources.menuType = GameResources.menuTables[GameResources.menuIndex][1];
        // Pairs after the two header bytes: a 14-byte row gives (14 - 2) >> 1 = 6.
        GameResources.menuLength = GameResources.menuTables[GameResources.menuIndex].length - 2 >> 1;
        GameResources.scrollOffset = 0;
        GameResources.showUpArrow = false;
        GameResources.showDownArrow = false;
        // Type 51 is a text page, whose text index is byte 2.
        if (GameResources.menuType == 51) {
            GameResources.choiceLabel = wrapText(GameResources.texts[GameResources.menuTables[GameResources.menuIndex][2]], GameResources.font, GameResources.panelWidth);
            GameResources.cursorPos = -1;
            GameResources.cursorIndex = -1;
        } else {
            GameResources.cursorPos = 3;
            GameResources.cursorIndex = 0;
        }
    }

    /**
     * Draws the current menu's bottom area, clipped to 128 by 128, or to 120 by 96 while paused. A
     * type-50 menu gets a bar two line spacings above the bottom, with the selected label centred
     * on x 64, left and right arrows when more entries lie that way, and the current setting for
     * the music or vibration entry. A type-51 menu draws its scrolled text with arrows. Soft-key
     * labels come last.
     */
    public static final void drawMenuText(final Graphics graphics) {
        int bottom;
        if (!GameMain.paused) {
            graphics.setClip(0, 0, 128, 128);
            bottom = 128;
        } else {
            graphics.setClip(0, 0, 120, 96);
            bottom = 96;
        }
        if (GameResources.menuType == 50) {
            // The label byte of the selected pair sits just before its target at cursorPos.
            final byte labelIndex = GameResources.menuTables[GameResources.menuIndex][2 + (GameResources.cursorIndex << 1)];
            graphics.setColor(0);
            graphics.fillRect(-2, bottom - (GameResources.lineSpacing << 1), 130, GameResources.lineSpacing << 1);
            graphics.setColor(8947848);
            graphics.drawRect(-2, bottom - (GameResources.lineSpacing << 1), 130, GameResources.font.getHeight() + 4);
            if (GameResources.menuIndex == 8) {
                GameResources.font.drawString(graphics, GameResources.texts[111], 64 - (GameResources.font.stringWidth(GameResources.texts[111]) >> 1), bottom - (GameResources.lineSpacing << 1) + 2, 0);
            } else if (GameResources.menuIndex == 10) {
                // For menu 10 the entry byte is a level number, used both as the levelScores index
                // and as the name key. Level 0 and level 1 have their own names; higher levels are
                // shown as text 119 followed by level - 1.
                final byte percent = GameResources.levelScores[GameResources.menuTables[GameResources.menuIndex][GameResources.cursorPos]];
                String levelName;
                if (GameResources.menuTables[GameResources.menuIndex][GameResources.cursorPos] == 0) {
                    levelName = GameResources.texts[121];
                } else if (GameResources.menuTables[GameResources.menuIndex][GameResources.cursorPos] == 1) {
                    levelName = GameResources.texts[120];
                } else {
                    levelName = GameResources.texts[119] + " " + (GameResources.menuTables[GameResources.menuIndex][GameResources.cursorPos] - 1);
                }
                String levelLabel;
                if (percent == 100) {
                    levelLabel = levelName + " (100%) {";
                } else {
                    levelLabel = levelName + " (" + percent + "%) " + "}";
                }
                GameResources.font.drawString(graphics, levelLabel, 64 - (GameResources.font.stringWidth(levelLabel) >> 1), bottom - (GameResources.lineSpacing << 1) + 2, 0);
            } else {
                GameResources.font.drawString(graphics, GameResources.texts[labelIndex], 64 - (GameResources.font.stringWidth(GameResources.texts[labelIndex]) >> 1), bottom - (GameResources.lineSpacing << 1) + 2, 0);
            }
            int leftColor = 16711680;
            // Each arrow changes colour while its key is held.
            if (Effects.isKeyHeld(17)) {
                leftColor = 16777215;
            }
            if (GameResources.cursorIndex > 0) {
                drawArrow(graphics, 2, 5, 2, bottom - (GameResources.lineSpacing << 1) + 2, leftColor);
            }
            int rightColor = 16711680;
            if (Effects.isKeyHeld(18)) {
                rightColor = 16777215;
            }
            if (GameResources.cursorIndex < GameResources.menuLength - 1) {
                if (GameMain.stage != 5) {
                    drawArrow(graphics, 3, 5, 121, bottom - (GameResources.lineSpacing << 1) + 2, rightColor);
                } else {
                    drawArrow(graphics, 3, 5, 113, bottom - (GameResources.lineSpacing << 1) + 2, rightColor);
                }
            }
            String optionValue = null;
            // Tests the selected target: 39 shows texts[96 + musicFlag] and 40 shows texts[96 +
            // vibrateFlag], so a flag of 0 shows text 96 and 1 shows text 97.
            if (GameResources.menuTables[GameResources.menuIndex][GameResources.cursorPos] == 39) {
                optionValue = GameResources.texts[96 + GameResources.musicFlag];
            }
            if (GameResources.menuTables[GameResources.menuIndex][GameResources.cursorPos] == 40) {
                optionValue = GameResources.texts[96 + GameResources.vibrateFlag];
            }
            if (optionValue != null) {
                GameResources.font.drawString(graphics, optionValue, 64 - (GameResources.font.stringWidth(optionValue) >> 1), bottom - (GameResources.font.getHeight() + 2), 0);
            }
        } else if (GameResources.menuType == 51 && GameResources.choiceLabel != null) {
            final int textBottom = GameResources.font.drawText(graphics, GameResources.choiceLabel, GameResources.textX, GameResources.textY + GameResources.scrollOffset, GameResources.panelWidth, GameResources.panelTop, GameResources.panelTop + GameResources.panelHeight);
            GameResources.showDownArrow = false;
            GameResources.showUpArrow = false;
            // The second test is stricter, so the down arrow shows only when the text ends at or
            // beyond panelTop + panelHeight + 38, which is 146 with initMenu's values.
            if (textBottom >= GameResources.panelTop + GameResources.panelHeight - (GameResources.font.getHeight() + 2)) {
                GameResources.showDownArrow = true;
            }
            if (textBottom < GameResources.panelTop + GameResources.panelHeight + 38) {
                GameResources.showDownArrow = false;
            }
            if (GameResources.scrollOffset < 0) {
                GameResources.showUpArrow = true;
            }
            if (GameResources.showUpArrow) {
                int upColor = 16711680;
                if (Effects.isKeyHeld(Effects.keyUp)) {
                    upColor = 16777215;
                }
                drawArrow(graphics, 0, 5, GameResources.panelLeft + (GameResources.panelWidth >> 1), GameResources.panelTop - 8, upColor);
            }
            if (GameResources.showDownArrow) {
                int downColor = 16711680;
                if (Effects.isKeyHeld(Effects.keyDown)) {
                    downColor = 16777215;
                }
                drawArrow(graphics, 1, 5, GameResources.panelLeft + (GameResources.panelWidth >> 1), GameResources.panelTop + GameResources.panelHeight + 8, downColor);
            }
            graphics.setColor(8947848);
            graphics.drawLine(-2, bottom - GameResources.lineSpacing, 130, bottom - GameResources.lineSpacing);
        }
        final String backLabel = GameResources.texts[98];
        // The confirmation menu shows texts 59 and 60 at the left and right soft-key positions and
        // skips the other labels.
        if (GameResources.menuIndex == 8) {
            final String yesLabel = GameResources.texts[59];
            GameResources.font.drawString(graphics, yesLabel, 2, bottom - (GameResources.font.getHeight() + 2), 0);
            final String noLabel = GameResources.texts[60];
            GameResources.font.drawString(graphics, noLabel, 128 - (GameResources.font.stringWidth(noLabel) + 2), bottom - (GameResources.font.getHeight() + 2), 0);
            return;
        }
        // Stage 5 right-aligns the back label to x 120 instead of 128.
        if (GameResources.actionCount > 0) {
            if (GameMain.stage == 5) {
                GameResources.font.drawString(graphics, backLabel, 120 - (GameResources.font.stringWidth(backLabel) + 2), bottom - (GameResources.font.getHeight() + 2), 0);
            } else {
                GameResources.font.drawString(graphics, backLabel, 128 - (GameResources.font.stringWidth(backLabel) + 2), bottom - (GameResources.font.getHeight() + 2), 0);
            }
        }
        if (GameResources.menuType == 50) {
            final String selectLabel = GameResources.texts[99];
            GameResources.font.drawString(graphics, selectLabel, 2, bottom - (GameResources.font.getHeight() + 2), 0);
        }
    }

    /**
     * Reads the byte at index n of the current row as a target: 0..29 opens that menu and counts
     * one more level for the back key, 30..49 runs doAction, and other values are ignored. In row
     * 0 the byte at index 5 is 2, which opens menu 2.
     */
    public static final void selectItem(final int n) {
        byte entry;
        if ((entry = GameResources.menuTables[GameResources.menuIndex][n]) >= 0 && entry < 30) {
            setMenu(entry);
            ++GameResources.actionCount;
        }
        if (entry >= 30 && entry < 50) {
            doAction(entry);
        }
    }

    /**
     * Runs a menu action code from 30 to 49; codes without a case do nothing.
     */
    public static final void doAction(final int action) {
        switch (action) {
            case 32: {
                // An unlocked game asks first through confirmation menu 8; otherwise progress is
                // wiped and saved, and scene 5 starts at level 0.
                if (GameResources.unlocked) {
                    setMenu(8);
                    return;
                }
                GameResources.unlocked = false;
                for (int i = 0; i < GameResources.levelScores.length; ++i) {
                    levelScores[i] = 0;
                }
                GameMain.level = 0;
                GameResources.lastLevel = 0;
                GameMain.sceneActive = false;
                GameMain.setScene(5, 5, false);
                GameResources.saveSettings();
                return;
            }
            case 33: {
                // From the top menus (0 or 1) this switches to scene 7; from any other menu it
                // sets GameMain.phase to 5.
                if (GameResources.menuIndex != 0 && GameResources.menuIndex != 1) {
                    GameMain.phase = 5;
                    GameMain.sceneActive = false;
                    return;
                }
                GameMain.sceneActive = false;
                GameMain.setScene(7, 7, false);
                return;
            }
            case 34:
            case 35:
            case 36:
            case 37:
                return;
            case 38: {
                GameMain.resume();
                return;
            }
            case 39: {
                // Toggling to 1 turns sound off and stops the players at once; both toggles save
                // immediately.
                GameResources.musicFlag = 1 - GameResources.musicFlag;
                if (GameResources.musicFlag == 1) {
                    GameResources.stopSounds();
                }
                GameResources.saveSettings();
                return;
            }
            case 40: {
                GameResources.vibrateFlag = 1 - GameResources.vibrateFlag;
                GameResources.saveSettings();
                return;
            }
            case 41: {
                GameMain.sceneActive = false;
                GameMain.setScene(5, 5, false);
                return;
            }
            case 42: {
                GameMain.sceneActive = false;
                return;
            }
            case 43: {
                GameMain.resume();
                GameMain.sceneActive = false;
                GameMain.phase = 0;
                // At level 9 the phase becomes 5 instead of staying 0.
                if (GameMain.level == 9) {
                    GameMain.phase = 5;
                    GameMain.sceneActive = false;
                    return;
                }
                break;
            }
            case 44: {
                // Level 127 is set before scene 5 starts.
                GameMain.level = 127;
                GameMain.sceneActive = false;
                GameMain.setScene(5, 5, false);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles one frame of menu input: up and down scroll a text page by font height plus 2 when
     * that arrow is visible, left and right step the cursor, fire acts on the selection, and key
     * 13 goes back.
     */
    public static final void updateMenu() {
        if (Effects.isKeyHeld(Effects.keyUp)) {
            if (GameResources.showUpArrow) {
                GameResources.scrollOffset += GameResources.font.getHeight() + 2;
            }
        } else if (Effects.isKeyHeld(Effects.keyDown) && GameResources.showDownArrow) {
            GameResources.scrollOffset -= GameResources.font.getHeight() + 2;
        }
        if (Effects.wasKeyPressed(Effects.keyLeft)) {
            // cursorPos 3 is the first pair's target, so left stops there.
            if (GameResources.cursorPos > 3) {
                if (GameMain.paused) {
                    queueSound(5);
                }
				GameResources.cursorPos -= 2;
                GameResources.cursorIndex--;
            }
        } else if (Effects.wasKeyPressed(Effects.keyRight)) {
            if (GameMain.paused) {
                queueSound(5);
            }
			// The last target sits at length - 1: in a 6-byte row the cursor moves from 3 to 5 and
			// no further.
			if (GameResources.cursorPos < GameResources.menuTables[GameResources.menuIndex].length - 2) {
                GameResources.cursorPos += 2;
                GameResources.cursorIndex++;
            }
        }
        if (Effects.wasKeyPressed(Effects.keyFire) || Effects.wasKeyPressed(12)) {
            // In confirmation menu 8, fire wipes progress the same way action 32 does when the
            // game is not unlocked.
            if (GameResources.menuIndex == 8) {
                GameResources.unlocked = false;
                for (int i = 0; i < GameResources.levelScores.length; ++i) {
                    GameResources.levelScores[i] = 0;
                }
                GameMain.level = 0;
                GameResources.lastLevel = 0;
                GameMain.sceneActive = false;
                GameMain.setScene(5, 5, false);
                GameResources.saveSettings();
            } else if (GameResources.menuIndex == 10) {
                // In the level list the selected target byte is the level number itself.
                GameMain.level = GameResources.menuTables[GameResources.menuIndex][GameResources.cursorPos];
                GameMain.sceneActive = false;
                GameMain.setScene(5, 5, false);
            } else if (GameResources.cursorPos > -1) {
                if (GameMain.paused) {
                    queueSound(5);
                }
				GameResources.selectItem(GameResources.cursorPos);
            }
        }
        // Back works only from menus 2, 3, 4, 8 and 10, returning to menu 7 while paused and to
        // the top menu otherwise; menu 8 allows it even when actionCount is 0.
        if (Effects.wasKeyPressed(13) && (GameResources.actionCount > 0 || GameResources.menuIndex == 8)) {
            switch (GameResources.menuIndex) {
                case 2:
                case 3:
                case 4:
                case 8:
                case 10:
                    if (GameMain.paused) {
                        GameResources.actionCount = 0;
                        setMenu(7);
                        break;
                    }
                    GameResources.actionCount = 0;
                    setMenu(0);
                    break;
                default:
                    break;
            }
        }
        // Clearing keys 12 and 13 here makes each press act once.
        Effects.keyStates[12] = 0;
        Effects.keyStates[13] = 0;
    }
}
