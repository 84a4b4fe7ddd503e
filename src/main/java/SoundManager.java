/*
 * Reads a comma-separated settings resource into static fields, then uses those settings to drive
 * MIDP sound playback, key translation, a paint-gap timer and an orientation warning screen.
 * loadConfig must run first. It builds a temporary table keyed by each line's leading integer,
 * lets loadVariables read fields from it through getString, splitField, hasKey and getInt, and
 * clears the table once that succeeds. setSources comes next: it filters and normalises the sound
 * paths, picks MIME types and creates players. play, stopPlayer, stopAll and isPlaying all index
 * the shared players array, which holds either one slot per sound or a single reused slot.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {

	public static boolean serialLoop = false;
	public static boolean fixedFrameTime = false;
	public static int frameTimeMs;
	public static boolean vibrationOn = false;
	public static boolean updateInPaint = false;
	public static int maxPaintGap; // the longest gap between paints during a level (ms)
	public static boolean noPauseOnHide = false;
	public static boolean pauseOnMidletPause = false;
	public static boolean fixedScreenSize = false;
	public static int fixedWidth;
	public static int fixedHeight;
	public static boolean clipScreenSize = false;
	public static int clipScreenValue;
	private static boolean keyMapEnabled = false;
	public static boolean touchOff = false;
	public static boolean allowPlainSound = false; // allow sounds whose loop flag is not set
	public static boolean allowLoopSound = false; // allow sounds whose loop flag is set
	private static int formatIndex = 0; // 1-based format override for sounds whose loop flag is set
	private static boolean silentMode = false; // play tones instead of loaded sounds

	private static int toneMinNote = 0;
	private static int toneMaxNote;
	private static int toneMinDuration = 0; // ms
	private static int toneMaxVolume;

	// media control settings
	private static boolean volumeControlOn = false;
	private static int initialVolume;
	private static boolean prefetchOn = false; // call prefetch before play
	private static boolean realizeOn = false; // call realize before play
	private static boolean deallocateOn = false; // call deallocate after stop
	private static boolean singlePlayer = false; // one player for all sounds
	private static boolean recreatePlayer = false; // if single player, recreate it on each play
	private static boolean resetOnPlay = false; // stop sound before playing

	public static boolean infFlag83 = false;
	private static boolean orientationCheck = false; // show a message when the screen orientation is wrong
	private static boolean portraitWanted = false;
	private static boolean landscapeWanted = false;

	public static boolean squareFrames = false;
	public static boolean backBufferOn = false;
	public static boolean infFlag227 = false;
	public static boolean blackBelowHeight = false;

	public static boolean remapCaseKeys = false; // case sensitive keys
	/**
	 * Row k lists the raw key ids that mapKey turns into keyCodes[k]; the 19 rows line up with the
	 * 19 codes mapKey builds.
	 */
	private static int[][] keyMap = new int[19][];
	/**
	 * Ids that mapKey rejects with -999; stays null when key 228 is absent.
	 */
	private static int[] blockedKeys = null;

	public static boolean infFlag208 = false;
	public static boolean infFlag225 = false;
	public static boolean infFlag253 = false;
	public static boolean infFlag262 = false;
	public static boolean infFlag240 = false;
	/**
	 * Built on the first mapKey call, because game-action codes need a Canvas; later calls reuse
	 * it.
	 */
	private static int[] keyCodes = null;

	private static Player[] players;

	/**
	 * sourcePaths, mimeTypes and loopFlags are parallel arrays indexed by sound number.
	 */
	private static String[] sourcePaths;
	private static String[] mimeTypes;
	private static boolean[] loopFlags;

	/**
	 * Sound currently loaded in the single player slot; -1 means none, which forces play to
	 * reload.
	 */
	private static int currentIndex = -1; // for single player
	private static int playVolume = 100;

	// pairs of file extension and mime type
	private static final String[] mimeTable = { "mid", "audio/midi", "wav", "audio/x-wav", "amr", "audio/amr", "mp3", "audio/mpeg" };

	public static long lastPaintTime = 0; // the last paint
	private static long elapsed = 0;
	public static boolean paintGapOff = false; // no gap check: no level is played

	private static Hashtable configTable; // cache for inf info

	private static boolean reorientShown = false; // reorientation message is showing
	private static int lastKey = -1; // cache last inf key used
	private static String lastValue; // cache last inf info used

	/**
	 * Only field 0 is read, and that field is the line's own key, so any stored line that has a
	 * non-empty first field counts as set; every call here passes 0.
	 */
	private static boolean hasKey(int key, int index) {
		if (configTable == null) {
			return false;
		}

		String s = null;
		if ((s = getString(key, 0)) != null) {
			if (s.equals("")) {
				return false;
			} else {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns -999 when there is no table, no line or no such field, or when the field is empty; a
	 * non-numeric field throws NumberFormatException, which aborts loadConfig.
	 */
	private static int getInt(int key, int index) {
		if (configTable == null) {
			return -999;
		}

		String s = null;
		if ((s = getString(key, index)) != null) {
			if (s.equals("")) {
				return -999;
			} else {
				return Integer.valueOf(s).intValue();
			}
		}

		return -999;
	}

	private static String getString(int key, int index) {
		if (configTable == null) {
			return null;
		}

		// Caches the last line looked up, so consecutive reads such as (68,1) then (68,2) cost one
		// table lookup; a miss resets the cache so the next call queries again.
		if (lastKey != key) {
			lastValue = (String) configTable.get(new Integer(key));

			if (lastValue == null) {
				lastKey = -1;
				return null;
			} else {
				lastKey = key;
			}
		}

		return splitField(lastValue, index, ',');
	}

	/**
	 * Skips `field` delimiters and returns the trimmed text up to the next delimiter or the end,
	 * or null when there are too few delimiters; e.g. field 2 of "21, 240, 320" is "320", and
	 * field 0 is "21".
	 */
	private static String splitField(String data, int field, char delim) {
		int i = -1;

		for (int j = 0; j < field; j++) {
			if ((i = data.indexOf(delim, i + 1)) == -1) {
				return null;
			}
		}

		int k = -1;

		if ((k = data.indexOf(delim, i + 1)) == -1) {
			return data.substring(i + 1).trim();
		}

		return data.substring(i + 1, k).trim();
	}

	/**
	 * In each setting, field 0 of the key only marks presence, and the later fields of the same
	 * line carry values, which are -999 when absent.
	 */
	private static void loadVariables() {
		System.out.println("processInfVariables");

		serialLoop = hasKey(1, 0);
		fixedFrameTime = hasKey(2, 0);
		frameTimeMs = getInt(2, 1);

		vibrationOn = hasKey(3, 0);

		updateInPaint = hasKey(11, 0);

		maxPaintGap = getInt(11, 1);

		noPauseOnHide = hasKey(12, 0);

		pauseOnMidletPause = hasKey(13, 0);

		fixedScreenSize = hasKey(21, 0);

		fixedWidth = getInt(21, 1);
		fixedHeight = getInt(21, 2);

		clipScreenSize = hasKey(23, 0);

		clipScreenValue = getInt(23, 1);

		remapCaseKeys = hasKey(245, 0);

		keyMapEnabled = hasKey(41, 0);

		// Field k+1 of key 41 is a colon-separated list for row k, counted by probing splitField
		// until it returns null; e.g. "41,-6:53,-7" gives row 0 = {-6, 53} and row 1 = {-7}. An
		// unparsable or empty entry becomes -999.
		if (keyMapEnabled) {
			for (int k = 0; k < keyMap.length; k++) {
				String data;
				if ((data = getString(41, k + 1)) != null) {
					int j;

					for (j = 0;; j++) {
						if (splitField(data, j, ':') == null) {
							break;
						}
					}

					if (j > 0) {
						keyMap[k] = new int[j];

						for (int i = 0; i < keyMap[k].length; i++) {
							String s = splitField(data, i, ':');

							try {
								keyMap[k][i] = Integer.parseInt(s);
							} catch (NumberFormatException e) {
								keyMap[k][i] = -999;
							}
						}
					}
				}
			}
		}

		if (hasKey(228, 0)) {
			int key = 228;
			String s;
			int i = 0;

			// Counts the fields by probing until getString returns null; the post-increment leaves
			// i one past the failing index, hence the decrement.
			while ((s = getString(key, i++)) != null) {
			}

			i--;

			int j = i;

			blockedKeys = new int[i];

			for (int k = 0; k < j; k++) {
				blockedKeys[k] = getInt(key, k + 1);
			}
		}

		touchOff = hasKey(42, 0);

		hasKey(60, 0);

		allowPlainSound = hasKey(61, 0);

		getInt(61, 1);

		allowLoopSound = hasKey(63, 0);

		formatIndex = getInt(63, 1);

		silentMode = hasKey(68, 0);
		toneMinNote = getInt(68, 1);
		toneMaxNote = getInt(68, 2);
		toneMinDuration = getInt(68, 3);
		toneMaxVolume = getInt(68, 4);

		hasKey(73, 0);

		volumeControlOn = hasKey(74, 0);

		initialVolume = getInt(74, 1);

		hasKey(76, 0);

		prefetchOn = hasKey(77, 0);

		realizeOn = hasKey(78, 0);

		deallocateOn = hasKey(79, 0);

		singlePlayer = hasKey(80, 0);

		recreatePlayer = hasKey(81, 0);

		resetOnPlay = hasKey(82, 0);

		infFlag83 = hasKey(83, 0);

		hasKey(102, 0);

		squareFrames = hasKey(201, 0);

		backBufferOn = hasKey(202, 0);

		blackBelowHeight = hasKey(203, 0);

		infFlag227 = hasKey(227, 0);

		orientationCheck = hasKey(131, 0);

		// Field 1 of key 131 selects 1 for portrait or 2 for landscape; any other value, including
		// -999, wants neither, so drawOrientation never shows the message.
		portraitWanted = (getInt(131, 1) == 1);

		landscapeWanted = (getInt(131, 1) == 2);

		getInt(131, 1);

		infFlag208 = hasKey(208, 0);

		infFlag225 = hasKey(225, 0);

		infFlag253 = hasKey(253, 0);

		infFlag262 = hasKey(262, 0);

		hasKey(266, 0);

		infFlag240 = hasKey(240, 0);
	}

	/**
	 * Returns true only if the resource opened and every line parsed; on failure the settings keep
	 * their defaults or partial values.
	 */
	public static boolean loadConfig() {
		String filePath = "/boxal.inf";

		try {
			// filePath.getClass() is String.class, and the leading '/' makes the path absolute
			// from the resource root.
			InputStream src = filePath.getClass().getResourceAsStream(filePath);

			if (src == null) {
				System.out.println("no stream");
				return false;
			}
			try {
				int nextByte = 0;
				StringBuffer buffer = new StringBuffer();

				configTable = new Hashtable();

				// Each byte is cast straight to a char, so there is no multi-byte decoding.
				while ((nextByte = src.read()) != -1 || buffer.length() > 0) {
					char nextChar = nextByte == -1 ? '\n' : (char) nextByte; // a last line with no '\n' ends there

					if (nextChar == '\n') {
						int x = 0;
						String s;

						if ((x = (s = buffer.toString()).indexOf(',')) == -1) {
							// With no comma the key is all but the last character, so a line
							// "12\r" yields key 12; a blank line gives substring(0,-1), which
							// throws and makes the load return false.
							x = s.length() - 1;
						}

						// The whole line, key included, is stored; a duplicate key replaces the
						// earlier line.
						configTable.put(new Integer(Integer.parseInt(s.substring(0, x))), s);

						buffer.delete(0, buffer.length());
					} else {
						buffer.append(nextChar);
					}
				}

				src.close();

				loadVariables();

				// Once the table is cleared, hasKey returns false, getInt returns -999 and
				// getString returns null.
				configTable = null;

			} catch (Exception ex) {
				System.out.println(ex.toString());
				src.close();
				return false;
			}
		} catch (Exception ex) {
			System.out.println(ex.toString());
			return false;
		}

		return true;
	}

	/**
	 * Stores the caller's arrays by reference, so the entries of sources are rewritten in place.
	 */
	public static void setSources(String[] sources, boolean[] loopFlags) {
		playVolume = initialVolume;
		try {
			sourcePaths = sources;
			SoundManager.loopFlags = loopFlags;

			for (int j = 0; j < sourcePaths.length; j++) {
				// Empty paths become null; the others get a leading '/' so openResource resolves
				// them from the root.
				if (sourcePaths[j] != null && sourcePaths[j].length() <= 0) {
					sourcePaths[j] = null;
				}
				if (sourcePaths[j] != null && sourcePaths[j].charAt(0) != '/') {
					sourcePaths[j] = "/" + sourcePaths[j];
				}

				// Drops each sound whose category (looped or plain) is not allowed; loopFlags must
				// be at least as long as sources.
				if (loopFlags != null) {
					if (!loopFlags[j] && !allowPlainSound) {
						sourcePaths[j] = null;
					}
					if (loopFlags[j] && !allowLoopSound) {
						sourcePaths[j] = null;
					}
				}
			}

			// In silent mode no MIME types or players are built, and play falls back to tones.
			if (silentMode == true) {
				return;
			}

			mimeTypes = new String[sourcePaths.length];
			// An absent format setting (-999) makes k negative, so no override applies.
			int k = formatIndex - 1; // format override as an index into mimeTable pairs

			for (int j = 0; j < mimeTypes.length; j++) {
				if (sourcePaths[j] == null) {
					continue;
				}
				String s = sourcePaths[j].toLowerCase();

				// Each extension is searched anywhere in the lowercased path. For a looped
				// "/m.mid" with formatIndex 2, k is 1, so the path becomes "/m.wav" with type
				// audio/x-wav. Because k < 3, only the first three pairs can be chosen this way.
				for (int n = 0; n < mimeTable.length / 2; n++) {
					int x;

					if ((x = s.indexOf(mimeTable[n << 1])) >= 0) {
						if (loopFlags != null && loopFlags[j] == true && k >= 0 && k < 3 && allowLoopSound) {
							sourcePaths[j] = new StringBuffer().append(sourcePaths[j].substring(0, x)).append(mimeTable[k << 1]).toString();
							mimeTypes[j] = mimeTable[(k << 1) + 1];
						} else {
							mimeTypes[j] = mimeTable[(n << 1) + 1];
						}
					}
				}
			}

			// With a single player, the one slot is filled later by play through loadPlayer.
			if (singlePlayer) {
				players = new Player[1];
				return;
			}
			players = new Player[sourcePaths.length];

			// Otherwise one player per sound is created up front; a failed load is only logged.
			for (int j = 0; j < players.length; j++) {
				loadPlayer(j);
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("sound error").append(ex.toString()).toString());
		}
	}

	/**
	 * The slot is the sound index, or 0 in single-player mode; any player already in that slot is
	 * closed before it is replaced.
	 */
	private static void loadPlayer(int index) {
		int p = index;
		if (silentMode == true) {
			return;
		}

		if (singlePlayer) {
			p = 0;
		}

		if (sourcePaths[index] == null) {
			return;
		}

		try {
			InputStream src = openResource(sourcePaths[index]);
			if (players[p] != null) {
				players[p].close();
			}
			players[p] = Manager.createPlayer(src, mimeTypes[index]);
		} catch (Throwable ex) {
			System.out.println(new StringBuffer().append("unable to load ").append(sourcePaths[index]).append("mime ").append(mimeTypes[index]).toString());
		}
	}

	/**
	 * Clamps the note to [toneMinNote, toneMaxNote] with the minimum checked last, raises the
	 * duration to at least toneMinDuration and caps the volume; e.g. with a minimum note of 50, a
	 * request for 40 plays 50.
	 */
	private static void playTone(int note, int duration, int volume) {
		if (note > toneMaxNote) {
			note = toneMaxNote;
		}
		if (note < toneMinNote) {
			note = toneMinNote;
		}

		if (duration < toneMinDuration) {
			duration = toneMinDuration;
		}

		if (volume > toneMaxVolume) {
			volume = toneMaxVolume;
		}

		try {
			Manager.playTone(note, duration, volume);
		} catch (Exception ex) {
		}
	}

	/**
	 * Negative sound numbers are ignored; counter goes to setLoopCount, where -1 loops
	 * indefinitely.
	 */
	public static void play(int sound, int counter) {
		if (sound < 0) {
			return;
		}

		try {
			if (silentMode == true) {
				// Odd sound numbers get a lower, longer tone and even ones a higher, shorter one.
				if (sound % 2 == 1) {

					playTone(40, 200, 80);
				} else {
					playTone(50, 120, 70);
				}

				return;
			}

			if (players == null) {
				return;
			}

			if (loopFlags != null) {
				if ((!loopFlags[sound] && !allowPlainSound)) {
					return;
				}
				if ((loopFlags[sound] && !allowLoopSound)) {
					return;
				}
			}

			// In single-player mode stopPlayer also resets currentIndex, so the check below always
			// reloads the player.
			if (resetOnPlay) {
				stopPlayer(sound);
			}

			int p = sound;

			// Playing the same sound twice reuses the loaded player, unless recreatePlayer is set.
			if (singlePlayer == true) {
				if ((currentIndex != sound) || recreatePlayer) {
					// load the requested sound into the single player
					loadPlayer(sound);
				}

				p = 0;
				currentIndex = sound;
			}

			if (players[p] == null) {
				return;
			}

			if (realizeOn) {
				players[p].realize();
			}
			if (prefetchOn) {
				players[p].prefetch();
			}

			// The level is applied on every play because stopPlayer sets it to 0.
			if (volumeControlOn) {
				try {
					VolumeControl vc;

					if ((vc = (VolumeControl) players[p].getControl("javax.microedition.media.control.VolumeControl")) != null) {
						vc.setLevel(playVolume);
					}
				} catch (Exception ex) {
				}
			}

			players[p].setLoopCount(counter);
			players[p].start();

		} catch (Throwable t) {
			System.out.println(new StringBuffer().append("play error: ").append(t.toString()).toString());
		}
	}

	/**
	 * The volume is dropped to 0 before stop. With both single-player and recreate set, the player
	 * is closed and the slot nulled, so the next play loads it again.
	 */
	private static void stopPlayer(int sound) {
		if (silentMode == true) {
			return;
		}

		if (players == null) {
			return;
		}

		int p = sound;

		if (singlePlayer == true) {
			p = 0;
			currentIndex = -1;
		}

		if (players[p] == null) {
			return;
		}

		if (volumeControlOn) {
			try {
				VolumeControl vc;

				if ((vc = (VolumeControl) players[p].getControl("javax.microedition.media.control.VolumeControl")) != null) {
					vc.setLevel(0);
				}
			} catch (Exception ex) {
			}
		}

		try {
			players[p].stop();

			if (deallocateOn) {
				players[p].deallocate();
			}

			if (singlePlayer == true && recreatePlayer == true) {
				players[p].close();
				players[p] = null;
				currentIndex = -1;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * In single-player mode players has length 1, so only the shared slot is stopped.
	 */
	public static void stopAll() {
		if (players == null) {
			return;
		}

		for (int i = 0; i < players.length; i++) {
			stopPlayer(i);
		}
	}

	/**
	 * In single-player mode this is true only for the sound last loaded, and only while its player
	 * is STARTED.
	 */
	public static boolean isPlaying(int sound) {
		if (silentMode == true) {
			return false;
		}

		if (players == null) {
			return false;
		}

		int p = sound;

		if (singlePlayer == true) {
			if (currentIndex != sound) {
				return false;
			} else {

				p = 0;
			}
		}

		Player pl = players[p];

		if (pl == null) {
			return false;
		}

		if (pl.getState() == Player.STARTED) {
			return true;
		}
		return false;
	}

	/**
	 * Every call while updateInPaint is set restarts the timer; e.g. lastPaintTime 1000, now 1600
	 * and maxPaintGap 500 give elapsed 600, so it returns true. A zero lastPaintTime only records
	 * the time, and paintGapOff suppresses a single check before being cleared.
	 */
	public static boolean paintGapExceeded() {
		if (updateInPaint) {
			if ((lastPaintTime != 0) && (elapsed = (System.currentTimeMillis()) - lastPaintTime) > maxPaintGap && !paintGapOff) {
				lastPaintTime = System.currentTimeMillis();
				return true;
			} else {
				lastPaintTime = System.currentTimeMillis();
				paintGapOff = false;
			}
		}

		return false;
	}

	/**
	 * Blocked ids come first and return -999. Then the first map row that contains the id returns
	 * that row's code, and unmatched ids pass through unchanged.
	 */
	public static int mapKey(Canvas canvas, int id) {
		if (blockedKeys != null) {
			for (int j = 0; j < blockedKeys.length; j++) {
				if (id == blockedKeys[j]) {
					return -999;
				}
			}
		}

		if (keyMapEnabled) {
			if (keyCodes == null) {

				keyCodes = new int[] { 1000, 1001, canvas.getKeyCode(Canvas.FIRE),
						canvas.getKeyCode(Canvas.UP),
						canvas.getKeyCode(Canvas.DOWN), canvas.getKeyCode(Canvas.LEFT), canvas.getKeyCode(Canvas.RIGHT),
						Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_POUND };
			}

			for (int j = 0; j < keyCodes.length; j++) {
				if (keyMap[j] == null) {
					continue;
				}

				for (int i = 0; i < keyMap[j].length; i++) {
					// Map entries of 21 or 22, of either sign, also match the id of the opposite
					// sign; e.g. entry -21 matches id 21.
					if (keyMap[j][i] == id || ((Math.abs(keyMap[j][i]) == 21 || Math.abs(keyMap[j][i]) == 22) && keyMap[j][i] == -id)) {
						return keyCodes[j];
					}
				}
			}
		} else {
			// Without a map, these two ids get the same codes as the first two keyCodes entries.
			if (id == -6) {
				return 1000;
			} else if (id == -7) {
				return 1001;
			}
		}

		return id;
	}

	/**
	 * A square screen counts as landscape. The return value tells the caller whether the
	 * full-screen message was drawn this time.
	 */
	public static boolean drawOrientation(Canvas canvas, Graphics graphics) {
		if (orientationCheck) {
			boolean portrait = canvas.getWidth() < canvas.getHeight();

			if ((!portrait && portraitWanted) || (portrait && landscapeWanted)) {
				reorientShown = true;
			} else if ((portrait && portraitWanted) || (!portrait && landscapeWanted)) {
				reorientShown = false;
			}

			String messages[] = { "PLEASE REORIENTATE HANDSET SCREEN", "RÉORIENTEZ L'ÉCRAN S'IL VOUS PLAÎT", "BITTE RICHTE DISPLAY NEU AUS", "RIPOSIZIONA SCHERMO", "REORIENTA LA PANTALLA DEL MÓVIL", "POR FAVOR REORIENTAR O ECRĂ" };

			if (reorientShown) {
				Font font = graphics.getFont();

				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
				graphics.setColor(0xFFFFFF);

				// Centres the six 20-pixel lines vertically; e.g. a height of 320 gives y = (320 -
				// 120) / 2 = 100.
				int y = (((canvas.getHeight()) - (messages.length * 20)) >> 1);

				for (int i = 0; i < messages.length; i++) {
					graphics.drawString(messages[i], 7, y, Graphics.TOP | Graphics.LEFT);
					y += 20;
				}

				graphics.setFont(font);
			}

			return reorientShown;
		}

		return false;
	}

	/**
	 * Resolves through String.class, so paths starting with '/' are read from the resource root;
	 * the stream may be null.
	 */
	public static InputStream openResource(String src) {
		InputStream in = src.getClass().getResourceAsStream(src);
		return in;
	}

	/**
	 * Rewrites keyMap in place, so the change affects every later mapKey call; override true
	 * applies the swaps and false reverses them.
	 */
	public static void remapKeys(boolean override) {
		if (remapCaseKeys && keyMap != null) {
			for (int j = 0; j < keyMap.length; j++) {
				if (keyMap[j] == null) {
					continue;
				}

				for (int i = 0; i < keyMap[j].length; i++) {
					if (override == true) {
						// upper
						if (keyMap[j][i] == 81) {
							keyMap[j][i] = 65;
						}
						// lower
						if (keyMap[j][i] == 113) {
							keyMap[j][i] = 97;
						}
					} else {
						if (keyMap[j][i] == 65) {
							keyMap[j][i] = 81;
						}

						if (keyMap[j][i] == 97) {
							keyMap[j][i] = 113;
						}
					}
				}
			}
		}
	}
}
