import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] pixelData;
	private static byte[] chunkPlte = "PLTE".getBytes();
	private static byte[] chunkTrns = "tRNS".getBytes();
	private static byte[] chunkIend = "IEND".getBytes();
	private static byte[] chunkIdat = "IDAT".getBytes();
	private static byte[] readBuffer = new byte[0x1000];
	private static byte[] tileBuffer = new byte[0x1329];
	private static int   scrollX;
	private static byte[] scratchBuffer = new byte[0x1329];
	private static int   tick;
	private static int   avgFrameTime = -1;
	private static int   bestLapTimes = -1;
	private static int   checkpointIndex;
	private static int   cameraY;
	private static int[] viewBounds = new int[4];
	private static int[] dataOffsets;
	private static String[] labels = new String[246];
	public static boolean isActive;
	private static int   colCount;
	private static int   dialogStep;
	private static int   cachedLevel;
	private static int   lapCounter;
	private static int   dialogReturn;
	private static int   nextIndex;
	private static int   animPhase;
	private static int   savedScrollX;
	private static int   playerIndex;
	private static int   bonusCount2;
	private static int   menuIndex;
	private static int   menuOffset;
	private static int   scoreTotal;
	private static int   frameCounter;
	private static short[][] tileGrid;
	private static short[] sortQueue;
	private static short[] layerCells;
	private static int   fontStyle;
	private static int[] modeTable;
	private static int   modeIndex;
	private static int   mapWidth;
	private static int   randomSeed;
	private static int[] entityLifetimes;
	private static short[] frameData;
	private static short[] angleTable;
	private static short[] speedTable;
	private static short[] startFrames;
	private static short[] idleFrames2;
	private static short[] paceTable;
	private static short[] fallFrames2;
	private static short[] turnFrames;
	private static short[] landFrames;
	private static short[] stepFrames2;
	private static short[] hurtFrames;
	private static short[] slideFrames;
	private static short[] idleFrames3;
	private static short[] turnFrames2;
	private static short[] cruiseFrames;
	private static short[] leftFrames;
	private static short[] rightFrames;
	private static short[] startFrames2;
	private static short[] goFrames;
	private static short[] boostFrames;
	private static short[] crashFrames;
	private static short[] spinFrames;
	private static short[] stopFrames;
	private static short[] jumpFrames;
	private static short[] finishFrames;
	private static short[] walkAnim;
	private static short[] boostAnim;
	private static short[] slowAnim;
	private static short[] crashAnim;
	private static short[] idleAnim;
	private static short[] hitAnim;
	private static short[] winAnim;
	private static short[] loseAnim;
	private static short[] fallAnim;
	private static short[] defaultAnim;
	private static short[] swerveAnim;
	private static short[] waveAnim;
	private static short[] bumpAnim;
	private static short[] slowTable;
	private static short[] idleFrames;
	private static short[] hitFrames;
	private static short[] fallFrames;
	private static short[] dieFrames;
	private static short[] runFrames;
	private static short[] swimFrames;
	private static short[] flyFrames;
	private static short[] attackFrames;
	private static short[] attackEndFrames;
	private static short[] deathFrames;
	private static short[] crouchFrames;
	private static short[] crouchEndFrames;
	private static short[] bigSliceTable;
	private static short[] climbFrames;
	private static short[] climbEndFrames;
	private static short[] stepFrames;
	private static short[] slotIdsA;
	private static short[] slotIdsB;
	private static int[] blendWeights;
	private static int   flags3;
	private static int   raceType;
	private static int   messageStartTime;
	private static int   cursorMode;
	private static String messageText;
	private static String secondaryText;
	private static int   messageIndex;
	private static int   messageMode;
	private static boolean isFocused;
	private static int   focusStartTime;
	private static int   pendingIndex;
	private static int   pendingStartTime;
	private static int[] finishTimes;
	private static short[] extraCells;
	private static Actor[] hotspotsA;
	private static Frame[] carStates;
	private static Sprite[] backLayers;
	private static BodyOverlay[] cars;
	private static int   curveCount;
	private static int   curveIndex;
	private static int[] controlPoints;
	private static int   focusIndex;
	private static int   turnDirection;
	private static int[] counterValues;
	private static int[] leftEdgeX;
	private static int[] leftEdgeY;
	private static int[] breakpoints;
	private static Actor[] bodyStates;
	private static Effect[] effects;
	private static Sprite[] bodyLayerA;
	private static Sprite[] shadowSprites;
	private static int[] corners;
	private static int[] carPlaces;
	private static int   carTotal;
	private static Actor[] actorArray;
	private static LcgState[] carCameras;
	private static Sprite[] carAIs;
	private static int[] lapTimes;
	private static int[] lapRecords;
	private static boolean[] checkpointFlags;
	private static int[] playerScores;
	private static int   actorCount;
	private static Actor[] actorSlots;
	private static LcgState[] actorSprites;
	private static RacerState[] actorStats;
	private static Sprite[] sprites;
	private static int   drawTicks;
	private static FilterSpec[] filterSpecs;
	private static Matchup[] entries;
	private static int   playerCount;
	private static int   endIndex;
	private static int   activeEnemyCount;
	private static boolean firstPass;

	/**
	 * Loads the per-mode tables, entry stats and state for modeTable[modeIndex]. When flag is true
	 * the grid is refilled first and the saved slots are rewritten at the end.
	 */
	private static void initLevel(boolean flag) {
		// -1 marks the map width as not yet known.
		mapWidth = -1;
		if (flag) {
			fillGridZ();
		}
		int mode = modeTable[modeIndex];
		blendWeights = new int[8];
		slotIdsA = new short[6];
		slotIdsB = new short[6];
		// -1 marks a slot with no id.
		for (int j = 0; j < 6; j++) {   slotIdsA[j] = -1;   slotIdsB[j] = -1;   }
		switch (mode) {
		case 0: // '\0'
		case 3: // '\003'
			idleFrames = loadShortArray(1,   0, 26, (short[])null);
			hitFrames  = loadShortArray(1,  26, 10, (short[])null);
			fallFrames = loadShortArray(1,  36,  4, (short[])null);
			dieFrames  = loadShortArray(1,  40,  2, (short[])null);
			runFrames  = loadShortArray(1,  42, 16, (short[])null);
			swimFrames = loadShortArray(1,  58, 28, (short[])null);
			flyFrames  = loadShortArray(1,  86,  8, (short[])null);
			attackFrames    = loadShortArray(1,  94, 10, (short[])null);
			attackEndFrames = loadShortArray(1, 104,  4, (short[])null);
			deathFrames     = loadShortArray(1, 108,  4, (short[])null);
			crouchFrames    = loadShortArray(1, 112, 26, (short[])null);
			crouchEndFrames = loadShortArray(1, 138, 22, (short[])null);
			bigSliceTable   = loadShortArray(1, 160, 86, (short[])null);
			climbFrames     = loadShortArray(1, 246,  4, (short[])null);
			climbEndFrames  = loadShortArray(1, 250,  4, (short[])null);
			stepFrames      = loadShortArray(1, 254, 12, (short[])null);
			break;

		case 1: // '\001'
			angleTable = loadShortArray(3,  10, 22, (short[])null);
			speedTable = loadShortArray(3,  32,  8, (short[])null);
			startFrames    = loadShortArray(3,  40, 40, (short[])null);
			idleFrames2    = loadShortArray(3,  80,  2, (short[])null);
			paceTable      = loadShortArray(3,  82,  4, (short[])null);
			fallFrames2    = loadShortArray(3,  86, 22, (short[])null);
			landFrames     = loadShortArray(3, 144,  6, (short[])null);
			turnFrames     = loadShortArray(3, 108, 36, (short[])null);
			stepFrames2    = loadShortArray(3, 168,  2, (short[])null);
			hurtFrames     = loadShortArray(3, 170, 24, (short[])null);
			slideFrames    = loadShortArray(3, 150, 18, (short[])null);
			break;

		case 2: // '\002'
			idleFrames3  = loadShortArray(4,   0, 34, (short[])null);
			turnFrames2  = loadShortArray(4,  34, 34, (short[])null);
			cruiseFrames = loadShortArray(4,  68, 38, (short[])null);
			leftFrames   = loadShortArray(4, 106, 34, (short[])null);
			rightFrames  = loadShortArray(4, 140, 34, (short[])null);
			startFrames2 = loadShortArray(4, 174,  6, (short[])null);
			goFrames     = loadShortArray(4, 180,  4, (short[])null);
			boostFrames  = loadShortArray(4, 184, 14, (short[])null);
			crashFrames  = loadShortArray(4, 198, 58, (short[])null);
			spinFrames   = loadShortArray(4, 256, 22, (short[])null);
			stopFrames   = loadShortArray(4, 278, 12, (short[])null);
			jumpFrames   = loadShortArray(4, 290, 10, (short[])null);
			finishFrames = loadShortArray(4, 300,  4, (short[])null);
			break;

		case 4: // '\004'
			walkAnim  = loadShortArray(2,   0, 18, (short[])null);
			boostAnim = loadShortArray(2, 140,  6, (short[])null);
			slowAnim  = loadShortArray(2,  18, 24, (short[])null);
			crashAnim = loadShortArray(2,  42, 38, (short[])null);
			idleAnim  = loadShortArray(2,  80, 22, (short[])null);
			hitAnim   = loadShortArray(2, 102, 10, (short[])null);
			winAnim   = loadShortArray(2, 112,  8, (short[])null);
			loseAnim  = loadShortArray(2, 120, 20, (short[])null);
			fallAnim  = loadShortArray(2, 146, 10, (short[])null);
			defaultAnim = loadShortArray(2,156,  4, (short[])null);
			swerveAnim  = loadShortArray(2,160,  6, (short[])null);
			waveAnim    = loadShortArray(2,166, 22, (short[])null);
			bumpAnim    = loadShortArray(2,188, 16, (short[])null);
			slowTable   = loadShortArray(2,204, 22, (short[])null);
			break;

		default:
			break;
		}
		// Only the first activeEnemyCount lifetimes are cleared; entityLifetimes must already hold
		// that many.
		for (int j = 0; j < activeEnemyCount; j++) {
			entityLifetimes[j] = 0;
		}

		filterSpecs = new FilterSpec[10];
		for (int spec = 0; spec < 10; spec++) {
			filterSpecs[spec] = new FilterSpec();
			// Spec s reads the triple at dataOffsets[151 + (s + 3) * 3], e.g. spec 0 uses entries
			// 160..162. A record is [label index, kind, variant, 19 values], so it needs at least
			// 22 ints.
			int specData[] = loadIntArray(
				dataOffsets[151 + (spec + 3) * 3],
				dataOffsets[151 + ((spec + 3) * 3 + 1)],
				dataOffsets[151 + ((spec + 3) * 3 + 2)],
				(int[])null
			);
			filterSpecs[spec].label   = labels[specData[0]];
			filterSpecs[spec].kind    = (byte)specData[1];
			filterSpecs[spec].variant = (byte)specData[2];
			filterSpecs[spec].values  = new int[19];
			for (int v = 0; v < 19; v++) {
				filterSpecs[spec].values[v] = specData[v + 3];
			}

		}

		firstPass = true;
		// In race type 2 only entry 1 takes part, and its stats are generated from a seeded
		// shuffle instead of taken from the specs.
		if (raceType != 2) {
			for (int slot = 0; slot < endIndex; slot++) {
				entries[playerCount + slot].active = true;
				boolean useSecondSet = (flags3 & 0x40) == 0;
				int specIndex;
				if ((flags3 & 4) == 0 && (flags3 & 2) == 0) {
					// Rotates the five specs by the mode number, e.g. mode 3, slot 4 gives 2, or 7
					// when bit 0x40 is clear.
					specIndex = (modeTable[modeIndex] + slot) % 5;
					if (useSecondSet) {
						specIndex += 5;
					}
				} else {
					// Here the slot picks its spec directly, so endIndex must stay at most 5 or
					// the index passes the 10 specs.
					specIndex = slot + (useSecondSet ? 5 : 0);
				}
				copyEntryFields(entries[playerCount + slot], filterSpecs[specIndex]);
			}

		} else {
			int pairTable[] = loadIntArray(0, 1234, 256, (int[])null);
			int statRanges[] = loadIntArray(0, 1070, 164, (int[])null);
			int order[] = new int[32];
			for (int n = 0; n < 32; n++) {
				order[n] = n;
			}

			// Works on a copy, so randomSeed itself is unchanged and the same seed gives the same
			// order.
			int seed = randomSeed;
			// shuffled is the same array as order, so order is permuted in place. The copy in pool
			// is what lets each draw read values that the writes into shuffled would otherwise
			// have overwritten.
			int shuffled[] = order;
			int length = order.length;
			int pool[] = new int[length];
			for (int n = 0; n < length; n++) {
				pool[n] = shuffled[n];
			}
			// Shuffle by drawing from the pool without replacement
			for (int n = 0; n < length; n++) {
				seed ^= seed << 16 ^ seed >> 16;
				seed += 782233;
				int absSeed;
				if (seed < 0) {
					absSeed = -seed;
				} else {
					absSeed = seed;
				}
				// pick falls in [0, length - n), so each draw takes one of the values still left.
				// Shifting the tail down removes that value, and all 32 indices appear exactly
				// once.
				int pick = absSeed % (length - n);
				shuffled[n] = pool[pick];
				for (int m = pick; m < length - 1; m++) {
					pool[m] = pool[m + 1];
				}

			}

			// The generated opponent always occupies entry 1.
			endIndex = 1;
			entries[1].active = true;
			entries[1].label = null;
			// fontStyle - 1 indexes order, so fontStyle must be 1..32. The label comes from labels
			// 32..63, and pairTable holds (kind, variant) pairs at 2k and 2k + 1.
			entries[1].label = labels[32 + order[fontStyle - 1]];
			entries[1].kind        = (byte)pairTable[order[fontStyle - 1] << 1];
			// The stored variant is the table value plus 2.
			entries[1].variant     = (byte)(pairTable[(order[fontStyle - 1] << 1) + 1] + 2);
			int level = fontStyle;
			int pos;
			// frameData holds (key, percent) pairs sorted by key
			for (pos = 0; frameData[pos] < level; pos += 2) {
				;
			}
			int percent;
			// If level is at or below the first key there is no lower neighbour, so the first
			// percent is used as is.
			if (pos <= 0) {
				percent = frameData[1];
			} else {
				short lowKey = frameData[pos - 2];
				short highKey = frameData[pos];
				// The neighbouring percents are blended by level's distance into the key gap. For
				// keys 1 and 5 with percents 20 and 60, level 3 passes (20, 60, 2, 4).
				percent = interpolate(
					frameData[pos - 1],
					frameData[pos + 1],
					level - lowKey,
					highKey - lowKey
				);
			}
			int weight = percent;
			for (int v = 0; v < 19; v++) {
				// Each of the 19 values is taken between a low bound at v + 3 and a high bound 19
				// entries later, with weight out of 100.
				entries[1].values[v] = interpolate(
					statRanges[v + 3],
					statRanges[v + 3 + 19],
					weight,
					100
				);
			}

		}
		// firstPass was set true above and nothing in this method clears it in between. So the
		// specs exist only while this method runs and are always released here.
		if (firstPass) {
			for (int spec = 0; spec < 10; spec++) {
				if (filterSpecs[spec].label != null) {
					filterSpecs[spec].label = null;
				}
				filterSpecs[spec].values = null;
				filterSpecs[spec] = null;
			}

			filterSpecs = null;
			firstPass   = false;
		}
		int currentMode;
		// Scores for the mode are loaded before the mode-specific setup below runs.
		loadScores(currentMode = modeTable[modeIndex]);
		resetProjection();
		messageStartTime = 0;
		cursorMode  = 0;
		messageIndex = -1;
		messageText = "";
		secondaryText  = "";
		messageMode = 0;
		isFocused    = false;
		focusStartTime  = 0;
		pendingIndex   = 0;
		pendingStartTime = 0;
		clearFocus();
		switch (modeTable[modeIndex]) {
		case 0: // '\0'
		case 3: // '\003'
			initRace();
			break;

		case 1: // '\001'
			initGame();
			break;

		case 2: // '\002'
			corners = new int[8];
			loadGroup(5);
			// -1 in counterValues means no count yet for that actor.
			counterValues = new int[activeEnemyCount];
			curveCount = 0;
			curveIndex = -1;
			cars = new BodyOverlay[endIndex];
			for (int n = 0; n < endIndex; n++) {
				cars[n] = new BodyOverlay();
			}
			initParticles();
			initHeaps();
			bodyLayerA = new Sprite[activeEnemyCount];
			shadowSprites = new Sprite[activeEnemyCount];
			bodyStates = new Actor[activeEnemyCount];
			effects = new Effect[activeEnemyCount];
			for (int n = 0; n < activeEnemyCount; n++) {
				bodyStates[n] = new Actor();
				effects[n] = new Effect();
				effects[n].params = new int[12];
				bodyLayerA[n] = new Sprite();
				bodyLayerA[n].visible = false;
				shadowSprites[n] = new Sprite();
				shadowSprites[n].visible = false;
			}

			for (int n = 0; n < activeEnemyCount; n++) {
				counterValues[n] = -1;
			}

			// The track is built before the tile map, and both come before the race is reset and
			// simulated.
			buildTrack();
			buildTileMap(16384);
			resetRace2();
			simulateRace();
			// The projection is reset again after simulateRace so the chase camera starts from a
			// cleared view.
			resetProjection();
			focusIndex = 0x28;
			turnDirection = -1;
			updateChaseCamera(true);
			break;

		case 4: // '\004'
			initGame3();
			break;

		default:
			break;
		}
		// Old saved slots are removed before the non-player slots, playerCount up to
		// activeEnemyCount - 1, are written again.
		if (flag) {
			deleteSavedSlots();
			for (int slot = playerCount; slot < activeEnemyCount; slot++) {
				saveSlot2(slot);
			}

		}
		// Global and active state are saved on every call, whatever the value of flag.
		saveGlobalState();
		saveActiveState();
		drawTicks = 0;
	}

	/**
	 * Releases what initLevel loaded for the current mode. It must run while modeTable[modeIndex]
	 * still names that mode, or the wrong tables are nulled and the loaded ones stay referenced.
	 */
	private static void clearTables() {
		int mode = modeTable[modeIndex];
		blendWeights = (int[])null;
		slotIdsA = (short[])null;
		slotIdsB = (short[])null;
		switch (mode) {
		case 0: // '\0'
		case 3: // '\003'
			idleFrames = (short[])null;
			hitFrames  = (short[])null;
			fallFrames = (short[])null;
			dieFrames   = (short[])null;
			runFrames   = (short[])null;
			swimFrames  = (short[])null;
			flyFrames   = (short[])null;
			attackFrames   = (short[])null;
			attackEndFrames  = (short[])null;
			deathFrames      = (short[])null;
			crouchFrames     = (short[])null;
			crouchEndFrames  = (short[])null;
			bigSliceTable    = (short[])null;
			climbFrames    = (short[])null;
			climbEndFrames = (short[])null;
			stepFrames     = (short[])null;
			break;

		case 1: // '\001'
			angleTable  = (short[])null;
			speedTable  = (short[])null;
			startFrames     = (short[])null;
			idleFrames2        = (short[])null;
			paceTable       = (short[])null;
			fallFrames2      = (short[])null;
			landFrames       = (short[])null;
			turnFrames       = (short[])null;
			stepFrames2       = (short[])null;
			hurtFrames       = (short[])null;
			slideFrames      = (short[])null;
			break;

		case 2: // '\002'
			idleFrames3   = (short[])null;
			turnFrames2   = (short[])null;
			cruiseFrames = (short[])null;
			leftFrames  = (short[])null;
			rightFrames = (short[])null;
			startFrames2 = (short[])null;
			goFrames   = (short[])null;
			boostFrames = (short[])null;
			crashFrames = (short[])null;
			spinFrames   = (short[])null;
			stopFrames  = (short[])null;
			jumpFrames  = (short[])null;
			finishFrames = (short[])null;
			break;

		case 4: // '\004'
			walkAnim    = (short[])null;
			boostAnim   = (short[])null;
			slowAnim    = (short[])null;
			crashAnim   = (short[])null;
			idleAnim    = (short[])null;
			hitAnim     = (short[])null;
			winAnim     = (short[])null;
			loseAnim    = (short[])null;
			fallAnim    = (short[])null;
			defaultAnim = (short[])null;
			swerveAnim  = (short[])null;
			waveAnim    = (short[])null;
			bumpAnim    = (short[])null;
			slowTable   = (short[])null;
			break;

		default:
			break;
		}
		switch (modeTable[modeIndex]) {
		case 0: // '\0'
		case 3: // '\003'
			unloadGroup(1);
			unloadGroup(6);
			releaseHeaps();
			// Per-car references are dropped before the arrays that hold them are released.
			for (int n = 0; n < carTotal; n++) {
				carCameras[n].buffer = (byte[])null;
				actorArray[n] = null;
				carAIs[n]  = null;
			}
			actorArray = (Actor[])null;
			carCameras = (LcgState[])null;
			carAIs  = (Sprite[])null;
			carPlaces  = (int[])null;
			// Mode 3 also owns the lap and checkpoint data, so only that mode frees it.
			if (modeTable[modeIndex] == 3) {
				unloadGroup(2);
				lapTimes        = (int[])null;
				lapRecords      = (int[])null;
				checkpointFlags = (boolean[])null;
			}
			break;

		case 1: // '\001'
			releaseGroup(3);
			unloadGroup(4);
			unloadGroup(6);
			for (int n = 0; n < activeEnemyCount; n++) {
				hotspotsA[n] = null;
				carStates[n]      = null;
				backLayers[n] = null;
			}

			hotspotsA    = (Actor[])null;
			carStates       = (Frame[])null;
			backLayers  = (Sprite[])null;
			finishTimes      = (int[])null;
			extraCells        = (short[])null;
			releaseHeaps();
			break;

		case 2: // '\002'
			corners   = (int[])null;
			unloadGroup(5);
			for (int n = 0; n < activeEnemyCount; n++) {
				bodyStates[n]         = null;
				effects[n].params = (int[])null;
				effects[n]    = null;
				bodyLayerA[n]   = null;
				shadowSprites[n] = null;
			}

			bodyLayerA   = (Sprite[])null;
			shadowSprites = (Sprite[])null;
			bodyStates      = (Actor[])null;
			effects         = (Effect[])null;
			// The chained assignment nulls all four int arrays at once.
			leftEdgeX       = (leftEdgeY = breakpoints = counterValues = (int[])null);
			releaseHeaps();
			for (int n = 0; n < endIndex; n++) {
				cars[n] = null;
			}

			cars        = (BodyOverlay[])null;
			controlPoints = (int[])null;
			sortQueue       = (short[])null;
			layerCells        = (short[])null;
			break;

		case 4: // '\004'
			unloadGroup(3);
			unloadGroup(5);
			// Only row 3 of the grid belongs to mode 4; the other rows are kept.
			tileGrid[3] = (short[])null;
			releaseHeaps();
			for (int n = 0; n < actorCount; n++) {
				actorSlots[n] = null;
				actorSprites[n].buffer = (byte[])null;
				actorStats[n] = null;
				sprites[n]    = null;
			}

			sprites     = (Sprite[])null;
			actorSprites = (LcgState[])null;
			playerScores  = (int[])null;
			actorSlots    = (Actor[])null;
			actorStats = (RacerState[])null;
			break;

		default:
			break;
		}
	}
}
