/*
 * Keeps the game's shared state in static fields: save progress, score popups, a sliding
 * notification, dialog paging and sound gating. Progress lives in levelScores, chapterUnlocks and
 * itemUnlocks. loadSave fills them once from a 4096-byte record, and save writes them back in the
 * same field order, so the two methods must change together. collectItem, addResult and
 * addTimeBonus queue popups through addPopup; drawPopups advances them with updatePopups on every
 * draw, and their values are added to popupScore as they leave. playSound filters each request by
 * screen, settings and repeat timing before handing it to GameAudioPlayer, and openDialog wraps a
 * dialog string that nextDialogPage then shows four lines at a time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
	private static GameCanvas instance;
	public static int frameCount;
	private static boolean soundSuspended;
	private static long lastFrameTime;
	static int screenId;
	private static int[] screenHistory;
	public static int currentLevel;
	private static boolean firstLaunch;
	private static short[] mapData;
	private static int[][] levelBounds;
	private static byte[][][] levelLayers;
	private static byte[] tileFlags;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int[] layerOffsets;
	private static int cursorX;
	private static int cursorY;
	private static int cursorFrame;
	private static int[] menuOffsets;
	private static int[][] menuRects;
	private static int menuIndex;
	private static int menuSize;
	private static final int[] colors;
	private static final String[] menuLabels;
	static int pendingScreen;
	static int[] keyCodes;
	private static final Font FONT_SMALL;
	private static short[] particleX;
	private static short[] particleY;
	private static short[] particleLife;
	private static long startTime;
	private static long pauseStartTime;
	private static long pausedDuration;
	static long levelTime;
	private static long bonusTime;
	private static int collectedPoints;
	private static int resultCount;
	private static int zeroResultCount;
	private static int positiveResultCount;
	private static int popupScore;
	private static int gameMode;
	private static short blinkTimer;
	private static boolean[] levelFlags;
	private static boolean scoreLocked;
	static int stageIndex;
	public static int stageCount;
	public static int[] stageValues;
	public static boolean timeBonusPending;
	private static String[] textLines;
	private static int textLineCount;
	public static SpriteImage[] sprites;
	private static int[] soundInfo;
	private static int originX;
	private static int originY;
	private static boolean saveLoaded;
	/**
	 * One byte per level: -2 means no score yet, and totalScore is the sum of the positive entries
	 * only.
	 */
	private static byte[] levelScores;
	private static int totalScore;
	private static int recordValue;
	/**
	 * Indexed [chapter 0..5][stage 0..4]; entry [0] is a bit mask read by isStageUnlocked and
	 * isChapterUnlocked.
	 */
	private static byte[][][] chapterUnlocks;
	private static int selectedChapter;
	private static byte[][] itemUnlocks;
	private static int selectedItem;
	private static int equippedItem;
	public static byte difficulty;
	private static int achievementFlags;
	public static long totalTime;
	private static int collectedFlags;
	private static int progressValue;
	private static boolean hintsEnabled;
	private static String notificationText;
	private static int notificationTick;
	private static int notificationX;
	private static int notificationTargetX;
	private static int lastSoundId;
	private static long lastSoundTime;
	private static boolean musicEnabled;
	private static boolean effectsEnabled;
	private static byte[][][] savedAlphas;
	private static int[] alphaValues;
	private static long[] scoreValues;
	/**
	 * The popup arrays are parallel and valid for indices 0..popupCount-1, with at most 16
	 * entries; removal goes through every array in popupArrays, so a new per-popup array must be
	 * listed there to stay aligned.
	 */
	private static String[] popupTexts;
	private static int[] popupCounts;
	private static byte[] popupStates;
	private static byte[] popupTypes;
	private static int[] popupX;
	private static int[] popupWidths;
	private static int[] popupY;
	private static int[] popupAlphas;
	private static int[] popupTimers;
	private static int[] popupValues;
	private static Object[] popupArrays;
	private static int popupCount;
	private static byte[][] popupFrameAlphas;
	private static int dialogId;
	private static boolean dialogFinished;
	private static int dialogLine;
	private static String[] dialogLines;
	private static int dialogLength;
	private static int dialogShown;
	private static boolean dialogInstant;
	private static boolean dialogTyping;
	private static int dialogTick;
	public static Graphics graphics = null;

	/**
	 * Maps ids 201..241 to fixed lengths and returns 0 for unlisted ids; getKeyFrameCount below
	 * covers the same id set.
	 */
	private static int getSequenceLength(int id) {
		switch (id) {
			case 201:
				return 12;
			case 202:
				return 12;
			case 203:
				return 10;
			case 204:
				return 14;
			case 205:
				return 17;
			case 207:
				return 11;
			case 209:
				return 4;
			case 210:
				return 4;
			case 225:
				return 10;
			case 228:
				return 42;
			case 230:
				return 3;
			case 232:
				return 3;
			case 233:
				return 18;
			case 234:
				return 10;
			case 235:
				return 14;
			case 236:
				return 2;
			case 237:
				return 10;
			case 238:
				return 3;
			case 239:
				return 10;
			case 240:
				return 17;
			case 241:
				return 5;
			default:
				return 0;
		}
	}

	private static int getKeyFrameCount(int id) {
		switch (id) {
			case 201:
				return 7;
			case 202:
				return 7;
			case 203:
				return 6;
			case 204:
				return 8;
			case 205:
				return 10;
			case 207:
				return 7;
			case 209:
				return 2;
			case 210:
				return 2;
			case 225:
				return 6;
			case 228:
				return 22;
			case 230:
				return 3;
			case 232:
				return 3;
			case 233:
				return 12;
			case 234:
				return 7;
			case 235:
				return 8;
			case 236:
				return 1;
			case 237:
				return 6;
			case 238:
				return 3;
			case 239:
				return 6;
			case 240:
				return 11;
			case 241:
				return 4;
			default:
				return 0;
		}
	}

	/** Size in bytes of a block: a 9-byte header, an entry count, then typed entries. */
	private static int getBlockSize(byte[] data, int offset) {
		int size = 9;
		int pos;
		// The size starts at 9 for the header, and the entry count is the unsigned byte right
		// after it.
		int countPos = pos = offset + 9;
		byte[] source = data;
		short count = (short) (data[countPos] & 0xff);
		pos++;
		size++;
		// Each entry adds one type byte plus getEntrySize of that type; for example, count 2 with
		// entry sizes 3 and 5 gives 9+1+(1+3)+(1+5)=20.
		for (int n = 0; n < count; n++) {
			int entryPos = pos;
			byte[] entrySource = data;
			short entryType = (short) (data[entryPos] & 0xff);
			pos++;
			size++;
			size += getEntrySize(entryType);
			pos += getEntrySize(entryType);
		}
		return size;
	}

	static int getOriginY() {
		return originY;
	}

	static int getOriginX() {
		return originX;
	}

	static int getAudioValue(int unused, int first, int second) {
		return GameAudioPlayer.getValue(3, first, second);
	}

	private static void resetSave() {
		firstLaunch = true;
		difficulty = 0;
		hintsEnabled = true;
		resetProgress();
	}

	private static void resetProgress() {
		// Writes -2 into every level, the value hasLevelScores treats as unplayed.
		for (int i = 0; i < levelScores.length; i++) {
			levelScores[i] = -2;
		}
		totalScore = 0;
		recordValue = 0;
		for (int chapter = 0; chapter < 6; chapter++) {
			for (int stage = 0; stage < 5; stage++) {
				// Only chapter 0 starts with bit 0 set in its stage masks; the other chapters
				// start at 0.
				chapterUnlocks[chapter][stage][0] = (byte) (chapter == 0 ? 1 : 0);
				chapterUnlocks[chapter][stage][1] = 0;
			}
			// Stage 1 of every chapter is then set to -1, which has every bit set, so
			// isStageUnlocked returns true for it whatever bit is asked.
			chapterUnlocks[chapter][1][0] = -1;
		}
		selectedChapter = 0;
		for (int item = 0; item < 5; item++) {
			// Every item starts with bit 0 of its mask set.
			itemUnlocks[item][0] = 1;
			itemUnlocks[item][1] = 0;
		}
		selectedItem = 0;
		equippedItem = -1;
		achievementFlags = 0;
		totalTime = 0L;
		collectedFlags = 0;
		progressValue = 0;
	}

	private static boolean hasLevelScores() {
		for (int i = 0; i < levelScores.length; i++) {
			if (levelScores[i] != -2) {
				return true;
			}
		}
		return false;
	}

	private static void loadSave() {
		// Loading happens at most once per run; later calls return at once.
		if (saveLoaded) {
			return;
		}
		saveLoaded = true;
		String recordName = "Trail2D";
		byte[] data;
		// Only a record of exactly 4096 bytes is read; a missing or wrongly sized record is
		// replaced by a blank one and the defaults are used.
		if ((data = loadRecord("Trail2D")) != null && data.length == 4096) {
			Util.setBuffer(data);
			int version;
			// A blank record reads as version 0, so it resets to defaults without being rewritten.
			if ((version = Util.readShort()) == 0) {
				Util.setBuffer(null);
				resetSave();
				return;
			}
			// an unknown save version is wiped
			if (11 != version) {
				Util.setBuffer(null);
				saveRecord("Trail2D", new byte[4096]);
				resetSave();
				return;
			}
			// totalScore is not stored; it is rebuilt from the positive level scores as they are
			// read.
			totalScore = 0;
			for (int i = 0; i < levelScores.length; i++) {
				levelScores[i] = (byte) Util.readByte();
				if (levelScores[i] > 0) {
					totalScore += levelScores[i];
				}
			}
			recordValue = Util.readInt();
			for (int chapter = 0; chapter < 6; chapter++) {
				for (int stage = 0; stage < 5; stage++) {
					for (int k = 0; k < chapterUnlocks[chapter][stage].length; k++) {
						chapterUnlocks[chapter][stage][k] = (byte) Util.readByte();
					}
				}
			}
			selectedChapter = Util.readByte();
			for (int item = 0; item < 5; item++) {
				for (int k = 0; k < itemUnlocks[item].length; k++) {
					itemUnlocks[item][k] = (byte) Util.readByte();
				}
			}
			selectedItem = Util.readByte();
			equippedItem = Util.readByte();
			difficulty = (byte) Util.readByte();
			achievementFlags = Util.readInt();
			// The high word comes first; masking both words with 0xffffffffL keeps a negative low
			// word from sign-extending over the high bits.
			totalTime = (Util.readInt() & 0xffffffffL) << 32 | Util.readInt() & 0xffffffffL;
			collectedFlags = Util.readInt();
			// the stored sound settings are skipped
			Util.readByte();
			Util.readByte();
			firstLaunch = Util.readByte() != 0;
			progressValue = Util.readInt();
			hintsEnabled = Util.readByte() != 0;
			return;
		}
		saveRecord("Trail2D", new byte[4096]);
		resetSave();
	}

	private static void writeSave() {
		save(false);
	}

	public static void save(boolean skip) {
		// With skip set to true nothing is written.
		if (skip) {
			return;
		}
		byte[] data;
		Util.setBuffer(data = new byte[4096]);
		// The version 11 written here is the only version loadSave accepts, and the order of the
		// writes below mirrors the reads there exactly.
		Util.writeShort((short) 11);
		for (int i = 0; i < levelScores.length; i++) {
			Util.writeByte(levelScores[i]);
		}
		Util.writeInt(recordValue);
		for (int chapter = 0; chapter < 6; chapter++) {
			for (int stage = 0; stage < 5; stage++) {
				for (int k = 0; k < chapterUnlocks[chapter][stage].length; k++) {
					Util.writeByte(chapterUnlocks[chapter][stage][k]);
				}
			}
		}
		Util.writeByte((byte) selectedChapter);
		for (int item = 0; item < 5; item++) {
			for (int k = 0; k < itemUnlocks[item].length; k++) {
				Util.writeByte(itemUnlocks[item][k]);
			}
		}
		Util.writeByte((byte) selectedItem);
		Util.writeByte((byte) equippedItem);
		Util.writeByte(difficulty);
		Util.writeInt(achievementFlags);
		Util.writeInt((int) (totalTime >>> 32));
		Util.writeInt((int) totalTime);
		Util.writeInt(collectedFlags);
		// These two setting bytes are written, but loadSave reads past them without restoring
		// them.
		Util.writeByte((byte) (effectsEnabled ? 1 : 0));
		Util.writeByte((byte) (musicEnabled ? 1 : 0));
		Util.writeByte((byte) (firstLaunch ? 1 : 0));
		Util.writeInt(progressValue);
		Util.writeByte((byte) (hintsEnabled ? 1 : 0));
		saveRecord("Trail2D", data);
	}

	private static void setLevelScore(int score) {
		// Level 25 accepts only a score of 0, and only while scoreLocked is false.
		if (currentLevel == 25) {
			if (scoreLocked) {
				return;
			}
			if (score != 0) {
				return;
			}
		}
		// Only an improvement is stored; for example, old 3 and new 5 changes totalScore by -3
		// then +5, while old -2 and new 0 is stored and leaves the total unchanged.
		if (score <= levelScores[currentLevel]) {
			return;
		}
		if (levelScores[currentLevel] > 0) {
			totalScore -= levelScores[currentLevel];
		}
		if (score > 0) {
			totalScore += score;
		}
		// The score is narrowed to a byte, so it must lie within -128..127 to be stored as given.
		levelScores[currentLevel] = (byte) score;
		save(false);
	}

	private static boolean isChapterUnlocked(int chapter) {
		if (chapterUnlocks[chapter][0][0] != 0) {
			return true;
		}
		return false;
	}

	private static boolean isStageUnlocked(int chapter, int stage, int bit) {
		if ((chapterUnlocks[chapter][stage][0] & 1 << bit) != 0) {
			return true;
		}
		return false;
	}

	private static boolean isItemUnlocked(int item, int bit) {
		if ((itemUnlocks[item][0] & 1 << bit) != 0) {
			return true;
		}
		return false;
	}

	private static boolean hasAchievement(int bit) {
		if ((achievementFlags & 1 << bit) > 0) {
			return true;
		}
		return false;
	}

	public static void showNotification(String text) {
		notificationText = text;
		notificationTick = 0;
		notificationX = 0;
		// The slide target is 200 plus half the text width; a 100-pixel text gives 250.
		notificationTargetX = 200 + getTextWidth(2, notificationText) / 2;
	}

	/** Slides the notification in for 4 ticks, holds it for 20 and slides it out for 4. */
	private static void updateNotification() {
		if (notificationText == null) {
			return;
		}
		int targetX = notificationTargetX;
		if (notificationTick <= 4) {
			// During ticks 0..4 the x position grows linearly; tick 2 with target 250 gives 125.
			notificationX = targetX * notificationTick / 4;
		} else if (notificationTick <= 24) {
			notificationX = targetX;
		} else if (notificationTick <= 28) {
			int outTick;
			// Ticks 25..28 give outTick values 1..4; tick 26 places it at 250*2/4=125, and at
			// outTick 4 the text is cleared.
			if ((outTick = notificationTick - 4 - 20) == 4) {
				notificationText = null;
				notificationTick = 0;
			}
			notificationX = targetX * (4 - outTick) / 4;
		} else {
			notificationText = null;
		}
		notificationTick++;
	}

	private static void drawNotification() {
		// The notification is drawn only on screens 27 and 39.
		if (screenId != 27 && screenId != 39) {
			return;
		}
		if (notificationText == null) {
			return;
		}
		selectFont(2, 0);
		drawText(2, notificationText, notificationX, 84, 24);
	}

	private static boolean isMusicTrack(int soundId) {
		if (soundId != 0 && soundId != 1 && soundId != 2 && soundId != 3 && soundId != 4 && soundId != 5 && soundId != 6 && soundId != 7) {
			return false;
		}
		return true;
	}

	public static void playSound(int soundId) {
		// On screen 30 only sounds 10, 11 and 12 get through.
		if (screenId == 30 && soundId != 10 && soundId != 12 && soundId != 11) {
			return;
		}
		if (soundSuspended) {
			return;
		}
		// Ids outside 0..34 are ignored.
		if (soundId >= 0 && soundId < 35) {
			// soundInfo packs the priority in bits 24..27 and a channel in bits 8..15.
			int priority = soundInfo[soundId] >> 24 & 0xf;
			int channel = soundInfo[soundId] >> 8 & 0xff;
			// Ids 0..7 count as music and depend on musicEnabled; every other id depends on
			// effectsEnabled.
			if (isMusicTrack(soundId) && !musicEnabled) {
				return;
			}
			if (!isMusicTrack(soundId) && !effectsEnabled) {
				return;
			}
			int looped = (soundInfo[soundId] & 0xf0) == 16 ? 1 : 0;
			if (!isMusicTrack(soundId)) {
				// the same effect is not restarted within 500 ms or while it still plays
				try {
					long now = System.currentTimeMillis();
					// A repeat of the last effect is dropped if it comes within 500 ms or while
					// channel 0 is still playing; an exception from this check is ignored and the
					// sound plays.
					if (lastSoundId == soundId && (now - lastSoundTime < 500L || GameAudioPlayer.isPlaying(0))) {
						return;
					}
				} catch (Exception e) {}
				if (8 == soundId && channel == -1) {
					stopMusicPlayer();
					int stoppedChannel = 0;
					GameAudioPlayer.stop(0);
					GameAudioPlayer.release();
				}
			}
			lastSoundId = soundId;
			lastSoundTime = System.currentTimeMillis();
			// Playback always goes to channel 0, with the priority taken from soundInfo.
			GameAudioPlayer.play(0, soundId, 1, 100, priority);
			return;
		}
	}

	private static void stopSound(int unused) {
		GameAudioPlayer.stop(0);
	}

	private static void stopMusicPlayer() {
		Player player;
		// The player is stopped only if it is in the STARTED state; an exception from stop is
		// swallowed.
		if ((player = GameAudioPlayer.getPlayer(0)) != null && player.getState() == Player.STARTED) {
			try {
				player.stop();
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	public static void stopAllSounds() {
		GameAudioPlayer.stopAll();
	}

	public static boolean isJinglePlaying(int unused) {
		int channel;
		// The channel comes from soundInfo for sound 33, and the jingle counts as playing only if
		// that channel holds sound 33 and is playing; any exception gives false.
		if ((channel = soundInfo[33] >> 8 & 0xff) == 0) {
			channel = 0;
		}
		try {
			if (GameAudioPlayer.getSoundId(channel) != 33) {
				return false;
			}
			return GameAudioPlayer.isPlaying(channel);
		} catch (Exception e) {
			return false;
		}
	}

	private static void storeAlpha(SpriteImage image, int slot) {
		// The slot's alpha is reset to 255 even when the image has no frames and nothing is
		// copied.
		alphaValues[slot] = 255;
		if (image.frames == null) {
			return;
		}
		savedAlphas[slot] = new byte[image.frameCount][image.frames[0].length];
		for (int frame = 0; frame < image.frameCount; frame++) {
			for (int p = 0; p < image.frames[0].length; p++) {
				savedAlphas[slot][frame][p] = (byte) (image.frames[frame][p] >>> 24);
			}
		}
	}

	/** Scales the stored alpha channel of sprite 58 by the given alpha (0..255). */
	private static void applyPopupAlpha(int unused, byte[][] alphas, int alpha) {
		if (alpha < 0) {
			alpha = 0;
		}
		if (alpha > 255) {
			alpha = 255;
		}
		SpriteImage image = sprites[58];
		// Scaling always starts from the saved alphas, never the current pixels, so repeated calls
		// do not compound; for example, a stored 200 at alpha 128 gives 200*128>>8=100.
		for (int frame = 0; frame < image.frameCount; frame++) {
			int[] pixels = image.frames[frame];
			for (int p = 0; p < pixels.length; p++) {
				pixels[p] = pixels[p] & 0xffffff | (alphas[frame][p] & 0xff) * alpha >> 8 << 24;
			}
		}
	}

	/** Uses the low byte of the last frame as the alpha channel of all other frames. */
	private static void copyLastFrameAlpha(SpriteImage image) {
		int maskFrame = image.frameCount - 1;
		// The mask frame itself is left unchanged, and it must have at least as many pixels as
		// each frame it masks.
		for (int frame = 0; frame < image.frameCount - 1; frame++) {
			for (int p = 0; p < image.frames[frame].length; p++) {
				image.frames[frame][p] = image.frames[frame][p] & 0xffffff | (image.frames[maskFrame][p] & 0xff) << 24;
			}
		}
	}

	private static boolean isUpPressed() {
		// Each direction accepts either of two key codes; isSelectPressed also accepts key 18
		// besides the fire keys.
		if (!isKeyPressed(8) && !isKeyPressed(1)) {
			return false;
		}
		return true;
	}

	private static boolean isLeftPressed() {
		if (!isKeyPressed(10) && !isKeyPressed(3)) {
			return false;
		}
		return true;
	}

	private static boolean isFirePressed() {
		if (!isKeyPressed(11) && !isKeyPressed(5)) {
			return false;
		}
		return true;
	}

	private static boolean isRightPressed() {
		if (!isKeyPressed(12) && !isKeyPressed(4)) {
			return false;
		}
		return true;
	}

	private static boolean isDownPressed() {
		if (!isKeyPressed(14) && !isKeyPressed(2)) {
			return false;
		}
		return true;
	}

	private static boolean isSelectPressed() {
		if (!isFirePressed() && !isKeyPressed(18)) {
			return false;
		}
		return true;
	}

	private static boolean isBackPressed() {
		return isKeyPressed(19);
	}

	/** Formats a score with a comma between each group of three digits. */
	private static String formatScore(int index) {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(scoreValues[index]);
		// The first comma goes after length%3 digits, or after 3 when that is 0; each insert
		// lengthens the buffer, so the position steps by 4. For example, 1234567 becomes 1,234567
		// and then 1,234,567.
		int start = buffer.length() % 3;
		if (start == 0) {
			start = 3;
		}
		for (int pos = start; pos < buffer.length(); pos += 4) {
			buffer.insert(pos, ',');
		}
		return buffer.toString();
	}

	/** Adds a popup line, or raises the count of the last one when it shows the same text. */
	private static void addPopup(String text, byte type, int value, int count) {
		// Outside mode 3 the type becomes 0, so updatePopups adds nothing to popupScore for it.
		if (gameMode != 3) {
			type = 0;
		}
		int last;
		if ((last = popupCount - 1) >= 0 && popupStates[last] != 2 && count > 0 && popupCounts[last] > 0 && popupTypes[last] == type && popupValues[last] == value
				&& popupTexts[last].equals(text)) {
			popupCounts[last]++;
			// A merged popup that is already holding restarts its 25-tick hold.
			if (popupStates[last] == 1) {
				popupTimers[last] = 25;
			}
			popupWidths[last] = getTextWidth(1, new StringBuffer().append(text).append(popupCounts[last]).toString());
			return;
		}
		// When all 16 slots are full, updatePopups runs until a fading popup has been removed.
		while (popupCount == 16) {
			updatePopups();
		}
		popupTexts[popupCount] = text;
		popupCounts[popupCount] = count;
		popupStates[popupCount] = 0;
		popupTypes[popupCount] = type;
		popupTimers[popupCount] = 14;
		popupValues[popupCount] = value;
		popupX[popupCount] = 397;
		popupWidths[popupCount] = getTextWidth(1, count <= 0 ? text : new StringBuffer().append(text).append(count).toString());
		popupY[popupCount] = 133;
		popupAlphas[popupCount] = 0;
		// If the previous popup is still entering, the new one waits for that popup's remaining
		// time as well; a remaining 10 gives a timer of 24.
		if (last >= 0 && popupStates[last] == 0) {
			popupTimers[popupCount] += popupTimers[last];
		}
		popupCount++;
	}

	/** Popups move in (state 0), stay (state 1) and fade out (state 2); leaving adds their value to the score. */
	private static void updatePopups() {
		if (popupCount == 0) {
			return;
		}
		for (int i = 0; i < popupCount; i++) {
			// Timers drop by 1 per update, by 2 with more than 3 popups and by 3 with more than 6,
			// so a crowded queue drains faster.
			popupTimers[i]--;
			if (popupCount > 3) {
				popupTimers[i]--;
			}
			if (popupCount > 6) {
				popupTimers[i]--;
			}
			int timer = popupTimers[i];
			switch (popupStates[i]) {
				case 0:
					if (timer <= 0) {
						popupStates[i] = 1;
						popupTimers[i] = 25;
						popupY[i] = 105;
						popupAlphas[i] = 255;
						// Only the newest popup keeps its 25-tick hold; an older one gets 0, and
						// the i-- makes the loop revisit it at once so it starts fading in the
						// same pass.
						if (i != popupCount - 1) {
							popupTimers[i] = 0;
						}
						if (popupTimers[i] <= 0) {
							i--;
						}
						break;
					}
					popupY[i] = Util.interpolate(timer, 14L, 105, 133);
					// A popup whose timer is still above 14 is waiting behind earlier ones and
					// stays invisible.
					if (timer <= 14) {
						popupAlphas[i] = 255;
						break;
					}
					popupAlphas[i] = 0;
					break;
				case 1:
					// A holding popup stays only while its timer runs and it is the newest; a
					// later popup pushes it into the fade.
					if (timer > 0 && i == popupCount - 1) {
						break;
					}
					popupStates[i] = 2;
					popupTimers[i] = 14;
					switch (popupTypes[i]) {
						case 1:
							// Type 1 adds value times count, or the bare value when count is not
							// positive; type 2 adds the value; other types add nothing.
							if (popupCounts[i] > 0) {
								popupScore += popupValues[i] * popupCounts[i];
								continue;
							}
							popupScore += popupValues[i];
							continue;
						case 2:
							popupScore += popupValues[i];
							continue;
						default:
							continue;
					}
				case 2:
					if (timer <= 0) {
						// Removal shifts all parallel arrays down, and the i-- revisits the entry
						// now moved into this index.
						for (int k = 0; k < popupArrays.length; k++) {
							Util.removeAt(i, popupCount, popupArrays[k]);
						}
						popupCount--;
						i--;
						break;
					}
					popupY[i] = Util.interpolate(timer, 14L, 78, 105);
					popupAlphas[i] = Util.interpolate(timer, 14L, 0, 255);
					break;
				default:
					break;
			}
		}
		// The accumulated popup score is capped at 9999.
		popupScore = Math.min(9999, popupScore);
	}

	private static void drawPopups() {
		// The unscaled alphas of sprite 58 are captured once, before applyPopupAlpha first
		// rewrites its pixels.
		if (popupFrameAlphas == null) {
			int spriteIndex = 58;
			SpriteImage image = sprites[58];
			byte[][] alphas = new byte[image.frameCount][image.frames[0].length];
			for (int frame = 0; frame < image.frameCount; frame++) {
				for (int p = 0; p < image.frames[0].length; p++) {
					alphas[frame][p] = (byte) (image.frames[frame][p] >>> 24);
				}
			}
			popupFrameAlphas = alphas;
		}
		updatePopups();
		selectFont(1, 0);
		int alpha = 255;
		for (int i = 0; i < popupCount; i++) {
			if (popupAlphas[i] > 0) {
				// Alpha is reapplied only when it changes, because applyPopupAlpha rewrites every
				// pixel of the sprite.
				if (popupAlphas[i] != alpha) {
					alpha = popupAlphas[i];
					setTextAlpha(1, alpha);
					applyPopupAlpha(58, popupFrameAlphas, alpha);
				}
				// The backing sprite starts at 462 minus the text width, so a wider text moves it
				// further left.
				drawSprite(58, 0, 0L, 462 - popupWidths[i], 0 + popupY[i], 0);
				setTextParam(0, String.valueOf(popupCounts[i]));
				drawText(1, popupTexts[i], popupX[i], popupY[i], 10);
			}
		}
		// Text and sprite are restored to full alpha so later draws are not faded.
		setTextAlpha(1, 255);
		applyPopupAlpha(58, popupFrameAlphas, 255);
	}

	public static void collectItem(int index, int points) {
		// Only the first collection of an index sets its flag and checks whether every bit below
		// collectibles.length/2 is set; when all are, achievement 10 is unlocked.
		if ((collectedFlags & 1 << index) == 0) {
			collectedFlags |= 1 << index;
			int allCollected = 1;
			for (int k = 0; k < World.collectibles.length / 2; k++) {
				if ((collectedFlags & 1 << k) == 0) {
					allCollected = 0;
				}
			}
			if (allCollected != 0) {
				unlockAchievement(10);
			}
			save(true);
		}
		// Points are added on every call, repeats included.
		collectedPoints += points;
		World.hudDirty = true;
		int textId;
		addPopup(getString(textId = index + 2078), (byte) 1, points, 1);
	}

	public static void addResult(int result) {
		unlockAchievement(9);
		playSound(30);
		World.addEffect(15);
		resultCount++;
		String text;
		// Results above 0 are counted as positive and everything else as zero; either way the
		// popup is worth 100.
		if (result > 0) {
			positiveResultCount++;
			int textId = 2086;
			text = getString(2086);
		} else {
			zeroResultCount++;
			int textId = 2087;
			text = getString(2087);
		}
		World.hudDirty = true;
		addPopup(text, (byte) 1, 100, 1);
	}

	public static void addTimeBonus(long time) {
		// bonusTime always grows, but the popup appears only in mode 3.
		bonusTime += time;
		if (gameMode == 3) {
			setTextParam(0, Util.formatTime(time));
			int textId = 2064;
			String text = fillTextParams(getString(2064));
			timeBonusPending = false;
			// The popup value is whole seconds times 10, so 12500 ms gives 120; a count of 0 means
			// the popup never merges and shows its text alone.
			addPopup(text, (byte) 1, (int) (time / 1000L * 10L), 0);
		}
	}

	public static void openDialog(int id) {
		// The dialog text is wrapped to a width of 278 before the first page is taken.
		wrapText(0, getString(getDialogTextId(id)), 278);
		dialogLine = 0;
		nextDialogPage();
		dialogTyping = true;
		dialogTick = 0;
		// In instant mode the page appears whole instead of being typed out.
		if (dialogInstant) {
			dialogTyping = false;
		}
		dialogId = id;
		dialogFinished = false;
	}

	/** Fills the four dialog lines with the next non-empty text lines and returns their total length. */
	private static int nextDialogPage() {
		for (int i = 0; i < 4; i++) {
			dialogLines[i] = "";
			// Empty lines are skipped, so lines A, empty, B give the page A, B, empty, empty; past
			// the end the slots stay empty and dialogLine keeps counting.
			while (dialogLine < textLineCount && textLines[dialogLine].length() == 0) {
				dialogLine++;
			}
			if (dialogLine < textLineCount) {
				dialogLines[i] = textLines[dialogLine];
			}
			dialogLine++;
		}
		int length = 0;
		for (int i = 0; i < 4; i++) {
			length += dialogLines[i].length();
		}
		dialogLength = length;
		// dialogShown is reset so that each new page starts typing from its beginning.
		dialogShown = 0;
		return length;
	}
}
