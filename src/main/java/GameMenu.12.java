/*
 * Keeps the player's save data and builds each race, and also shows menu boxes and dialog. A
 * fixed-layout byte record is read from storage and written back to it, starting with the tables
 * reset to defaults. loadRace fills the shared static caches in Renderer and MainCanvas with
 * textures, meshes, track models and sky images, loading each only if its slot is empty, then sets
 * up the player and opponent cars. It should run after loadSaveData, because it reads
 * carUpgradeLevels and it needs playerCar, opponentCar, course, gameMode and viewLayout set first.
 * nextDialog walks the dialog lines that loadRace parses for story modes.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

public class GameMenu implements GameScreen {
	int fadeAlpha = 255;
	int fadeStep = 0;
	public static int screenWidth;
	public static int screenHeight;
	public int menuIndex;
	public Random random;
	public int soundLevel = 2;
	public boolean firstRun = true;
	String[] messages = null;
	final int[] menuValues;
	String[] menuItems;
	private String[][] menuTexts;
	/**
	 * One template per car index, built and loaded once on first use; race cars copy their state
	 * from these instead of reloading models.
	 */
	private Car[] carTemplates;
	/**
	 * Only read in mode 5: from byte 10 on it holds one length-prefixed replay block for each car
	 * present, player block first.
	 */
	private byte[] replayData;
	int viewWidth;
	int viewTop;
	private int[][] trackRecords;
	private byte[] carUpgradeLevels;
	private int[][] courseRecords;
	private int[] carFlags;
	private byte[] courseUnlocked;
	private int[] bestTimes;
	private int[] progress;
	private int money;
	private int menuCursor;
	private int[] keyBindings;
	private int menuPage;
	private int lapCount;
	private int vibration;
	private int difficulty;
	private int soundEnabled;
	private int viewMode;
	private short[][] courseInfo;
	private final short[][] trackTable;
	private final short[][] courseTable;
	private final short[][] unlockTable;
	private final short[][] timeTable;
	private int opponentCar;
	private int playerCar;
	private int gameMode;
	private int course;
	private int viewLayout;
	private RaceScene raceScene;
	private TrackMap track;
	/**
	 * Indexed by the clamped map type, 0 or 1, so all map types above 0 share one TrackMap.
	 */
	private TrackMap[] trackCache;
	/**
	 * Active racers: index 0 is the player, and index 1 is the opponent or null when opponentCar
	 * is -1.
	 */
	private Car[] cars;
	/**
	 * Persistent Car objects that are reused across races by copying from carTemplates, so cars[]
	 * never needs fresh allocations.
	 */
	private Car[] carSlots;
	private int countdown;
	private String[] dialogLines;
	private int[][] dialogInfo;
	private String[] dialogParts;
	private int dialogId;
	private int dialogLine;
	private int dialogPos;
	private boolean dialogLeftSide;
	private boolean raceFinished;
	private boolean racePaused;
	private boolean showIntro;
	boolean raceOver;
	private int bestLap;
	private int cameraX;
	private int cameraY;
	private int cameraZ;
	private int cameraAngle;
	private final int[][] defaultKeys;
	Image skyImage;
	/**
	 * Two images per sky type: even index for normal direction, odd for a reversed track; six
	 * entries cover sky types 0 to 2.
	 */
	static Image[] skyImages = null;

	// Fills a box with a vertical colour gradient and draws a bevelled frame around it.
	void drawGradientBox(Graphics graphics, int x, int y, int width, int height, int color) {
		int red = color >> 16 & 0xff;
		int green = color >> 8 & 0xff;
		int blue = color & 0xff;
		int rowY = y;
		int redAcc = 0;
		int greenAcc = 0;
		int blueAcc = 0;
		// Each step is the channel in 16.16 fixed point halved and spread over height-1 rows, so
		// height must be at least 2 or this divides by zero.
		int redStep = (red << 15) / (height - 1);
		int greenStep = (green << 15) / (height - 1);
		int blueStep = (blue << 15) / (height - 1);
		int rows = height - 1;
		// Draws height-1 rows, each one pixel high, darkening toward half the base colour. For
		// example red 200 and height 11 give a step of 655360, so rows show 200, 190, ... down to
		// 110.
		while (rows-- != 0) {
			graphics.setColor(red + (redAcc >> 16), green + (greenAcc >> 16), blue + (blueAcc >> 16));
			redAcc -= redStep;
			greenAcc -= greenStep;
			blueAcc -= blueStep;
			graphics.fillRect(x, rowY, width - 1, 1);
			rowY++;
		}
		// Two dark outlines with a lighter one between them give the bevelled edge.
		graphics.setColor(128, 128, 128);
		graphics.drawRect(x, y, width, height);
		graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
		graphics.setColor(198, 198, 198);
		graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
	}

	private void resetSaveData() {
		int recordSize = 12;
		// Array sizes come from the constant tables, so changing a table's length changes the save
		// layout that loadSaveData and saveData depend on.
		trackRecords = new int[trackTable.length][12];
		// Seven record rows for each courseTable entry, matching the seven entries of carFlags and
		// carUpgradeLevels.
		courseRecords = new int[courseTable.length * 7][12];
		carFlags = new int[7];
		courseUnlocked = new byte[unlockTable.length];
		bestTimes = new int[timeTable.length];
		progress = new int[6];
		carUpgradeLevels = new byte[7];
		for (int i = 0; i < trackRecords.length; i++) {
			for (int j = 0; j < trackRecords[i].length; j++) {
				trackRecords[i][j] = 0;
			}
		}
		for (int i = 0; i < courseRecords.length; i++) {
			for (int j = 0; j < courseRecords[i].length; j++) {
				courseRecords[i][j] = 0;
			}
		}
		for (int i = 0; i < carFlags.length; i++) {
			carFlags[i] = 0;
		}
		for (int i = 0; i < courseUnlocked.length; i++) {
			courseUnlocked[i] = 0;
		}
		for (int i = 0; i < progress.length; i++) {
			progress[i] = 0;
		}
		// Progress starts with its first entry at 2 rather than 0.
		progress[0] = 2;
		// Key bindings start as a copy of the first default key set.
		keyBindings = new int[defaultKeys[0].length];
		for (int i = 0; i < keyBindings.length; i++) {
			keyBindings[i] = defaultKeys[0][i];
		}
		menuCursor = 0;
		menuPage = 0;
		lapCount = 2;
		vibration = 1;
		difficulty = 0;
		soundEnabled = 1;
		viewMode = 0;
		money = 0;
	}

	private void loadSaveData() {
		// Defaults go in first, so a missing, short or mismatched record still leaves every field
		// valid.
		resetSaveData();
		try {
			// Any exception, including a read failure or an index past the data, is swallowed,
			// leaving defaults plus any fields already parsed.
			byte[] data = Storage.readRecord("SysData", 0, 4096);
			// records start with the "SysD" signature
			if (data[0] == 83 && data[1] == 121 && data[2] == 115 && data[3] == 68) {
				// Fields must be read in exactly the order saveData writes them; each int takes 4
				// bytes, and unlock flags, settings and upgrades take 1 byte each.
				int pos = 4;
				for (int i = 0; i < trackRecords.length; i++) {
					for (int j = 0; j < trackRecords[i].length; j++) {
						trackRecords[i][j] = readInt(data, pos);
						pos += 4;
					}
				}
				for (int i = 0; i < courseRecords.length; i++) {
					for (int j = 0; j < courseRecords[i].length; j++) {
						courseRecords[i][j] = readInt(data, pos);
						pos += 4;
					}
				}
				for (int i = 0; i < courseUnlocked.length; i++) {
					courseUnlocked[i] = data[pos];
					pos++;
				}
				for (int i = 0; i < bestTimes.length; i++) {
					bestTimes[i] = readInt(data, pos);
					pos += 4;
				}
				for (int i = 0; i < carFlags.length; i++) {
					carFlags[i] = readInt(data, pos);
					pos += 4;
				}
				for (int i = 0; i < progress.length; i++) {
					progress[i] = readInt(data, pos);
					pos += 4;
				}
				for (int i = 0; i < keyBindings.length; i++) {
					keyBindings[i] = readInt(data, pos);
					pos += 4;
				}
				soundLevel = data[pos++];
				soundLevel = Settings.soundLevel;
				lapCount = data[pos++];
				vibration = data[pos++];
				soundEnabled = data[pos++];
				viewMode = data[pos++];
				difficulty = data[pos++];
				money = readInt(data, pos);
				pos += 4;
				for (int i = 0; i < carUpgradeLevels.length; i++) {
					carUpgradeLevels[i] = data[pos];
					pos++;
				}
				return;
			}
			// A record without the signature is replaced with the defaults just set.
			saveData();
		} catch (Exception e) {}
	}

	public void saveData() {
		// The whole record must fit in 4096 bytes, and the same size is used when reading it back.
		byte[] data = new byte[4096];
		int pos = 0;
		data[pos++] = 83;
		data[pos++] = 121;
		data[pos++] = 115;
		data[pos++] = 68;
		for (int i = 0; i < trackRecords.length; i++) {
			for (int j = 0; j < trackRecords[i].length; j++) {
				// writeInt returns the position after the four bytes it wrote, which becomes the
				// new write position.
				pos = writeInt(data, pos, trackRecords[i][j]);
			}
		}
		for (int i = 0; i < courseRecords.length; i++) {
			for (int j = 0; j < courseRecords[i].length; j++) {
				pos = writeInt(data, pos, courseRecords[i][j]);
			}
		}
		for (int i = 0; i < courseUnlocked.length; i++) {
			data[pos] = courseUnlocked[i];
			pos++;
		}
		for (int i = 0; i < bestTimes.length; i++) {
			pos = writeInt(data, pos, bestTimes[i]);
		}
		for (int i = 0; i < carFlags.length; i++) {
			pos = writeInt(data, pos, carFlags[i]);
		}
		for (int i = 0; i < progress.length; i++) {
			pos = writeInt(data, pos, progress[i]);
		}
		for (int i = 0; i < keyBindings.length; i++) {
			pos = writeInt(data, pos, keyBindings[i]);
		}
		// The current sound level is taken from Settings before it is stored.
		soundLevel = Settings.soundLevel;
		// Settings are stored as single bytes, so each must fit in a signed byte to load back
		// unchanged.
		data[pos++] = (byte) soundLevel;
		data[pos++] = (byte) lapCount;
		data[pos++] = (byte) vibration;
		data[pos++] = (byte) soundEnabled;
		data[pos++] = (byte) viewMode;
		data[pos++] = (byte) difficulty;
		int end = writeInt(data, pos, money);
		// The position after money is where the per-car upgrade bytes go, the last block of the
		// record.
		for (int i = 0; i < carUpgradeLevels.length; i++) {
			data[end] = carUpgradeLevels[i];
			end++;
		}
		Storage.writeRecord("SysData", 0, data);
	}

	private void loadRace() {
		int stage = 0;
		// Textures: slots 0 to 6 hold car textures indexed by car number, slot 7 the effects
		// texture, slots 8 and 9 map type 0, and slots 10 and 11 every other map type.
		try {
			MainCanvas.setLoadingProgress(10, 100);
			int player = this.playerCar;
			int playerTexture = 0 + player;
			if (Renderer.textures[playerTexture] == null) {
				Renderer.textures[playerTexture] = Renderer.createTexture(loadImage(new StringBuffer("/car/").append(player).append("/texture.png").toString()));
			}
			if (carTemplates[player] == null) {
				carTemplates[player] = new Car(this, player);
				carTemplates[player].modelIndex = player;
				carTemplates[player].textureIndex = player;
				carTemplates[player].load(true);
			}
			if (this.opponentCar != -1) {
				int opponent = this.opponentCar;
				int opponentTexture = 0 + opponent;
				if (Renderer.textures[opponentTexture] == null) {
					Renderer.textures[opponentTexture] = Renderer.createTexture(loadImage(new StringBuffer("/car/").append(opponent).append("/texture.png").toString()));
				}
				if (carTemplates[opponent] == null) {
					carTemplates[opponent] = new Car(this, opponent);
					carTemplates[opponent].modelIndex = opponent;
					carTemplates[opponent].textureIndex = opponent;
					carTemplates[opponent].load(true);
				}
			}
			if (Renderer.textures[7] == null) {
				Renderer.textures[7] = Renderer.createTexture(loadImage("/eff.png"));
			}
			short mapType = courseInfo[course][0];
			int slot = 8;
			if (mapType == 0) {
				if (Renderer.textures[slot] == null) {
					Renderer.textures[slot] = Renderer.createTexture(loadImage(new StringBuffer("/map/").append(mapType).append("/map0.png").toString()));
				}
				slot++;
				if (Renderer.textures[slot] == null) {
					Renderer.textures[slot] = Renderer.createTexture(loadImage(new StringBuffer("/map/").append(mapType).append("/road.png").toString()));
				}
			} else {
				slot += 2;
				if (Renderer.textures[slot] == null) {
					// Every non-zero map type loads its textures from the map 1 folder.
					Renderer.textures[slot] = Renderer.createTexture(loadImage("/map/1/map0.png"));
				}
				slot++;
				if (Renderer.textures[slot] == null) {
					Renderer.textures[slot] = Renderer.createTexture(loadImage("/map/1/road.png"));
				}
			}
		} catch (Exception e) {}
		// Failures in this block are swallowed, so the race setup below still runs even if some
		// meshes or the track did not load.
		try {
			if (track == null) {
				track = new TrackMap(this, null);
			}
			short mapType = courseInfo[course][0];
			if (mapType > 1) {
				mapType = 1;
			}
			if (Renderer.meshes[0] == null) {
				// The texture index 8 + mapType*2 + 1 picks the road texture: 9 for map type 0 and
				// 11 otherwise.
				createQuadMesh(0, 8 + mapType * 2 + 1, 130);
			}
			if (Renderer.meshes[1] == null) {
				createParticleMesh(1, 64);
			}
			Renderer.meshes[1].color = -14145496;
			if (Renderer.meshes[2] == null) {
				createQuadMesh(2, 7, 4);
			}
			if (Renderer.meshes[3] == null) {
				createQuadMesh(3, 7, 3);
			}
			Renderer.meshes[3].setBlending(0, 1);
			if (Renderer.meshes[4] == null) {
				createQuadMesh(4, 7, 4);
			}
			if (Renderer.meshes[5] == null) {
				createQuadMesh(5, 7, 3);
			}
			Renderer.meshes[5].setBlending(0, 1);
			int bladeCount = 12;
			if (Renderer.meshes[6] == null) {
				createQuadMesh(6, 7, 12);
			}
			Renderer.meshes[6].setBlending(0, 1);
			// twelve quads fanned around the z axis at random angles
			int[] vertices = new int[144];
			short[] texCoords = new short[96];
			// Each blade gets a random extra angle of 4 to 23 degrees inside its 30 degree sector.
			// After the quad is built, the rest of the sector is rotated, so twelve sectors make a
			// full 360 degrees.
			float baseAngle = 0.0F;
			int sector = 30;
			new Vec3();
			int[] corners = {-4, 60, 160, 4, 60, 160, 8, 160, 60, -8, 160, 60};
			int scale = 4;
			Transform transform = new Transform();
			transform.setIdentity();
			int u = 0;
			int uStep = 4;
			for (int blade = 0; blade < 12; blade++) {
				float angleOffset = (random.nextInt() & 0xff) % (sector - 10) + 4;
				transform.postRotate(angleOffset, 0.0F, 0.0F, 1.0F);
				for (int corner = 0; corner < 4; corner++) {
					// Corner values are scaled by 4/4096 into floats for the Transform, then
					// multiplied by 4096 back into fixed point.
					Vec3 point = new Vec3(corners[corner * 3 + 0] * scale / 4096.0F, corners[corner * 3 + 1] * scale / 4096.0F,
							corners[corner * 3 + 2] * scale / 4096.0F);
					float[] coords = {point.x, point.y, point.z, 1.0F};
					transform.transform(coords);
					point.x = coords[0];
					point.y = coords[1];
					point.z = coords[2];
					// Near corners move +1 in depth and far corners -1; on even blades the far
					// corners move -400, which splays alternate blades.
					int depthOffset = 1;
					if (corner >= 2) {
						depthOffset = -1;
						if ((blade & 1) == 0) {
							depthOffset = -400;
						}
					}
					vertices[blade * 12 + corner * 3 + 0] = (int) (point.x * 4096.0F);
					vertices[blade * 12 + corner * 3 + 1] = (int) (point.y * 4096.0F);
					vertices[blade * 12 + corner * 3 + 2] = (int) (point.z * 4096.0F) + depthOffset;
				}
				// Each blade uses a strip of the texture 4 texels wide, doubled by texScale: blade
				// 0 covers u 0 to 8 and blade 1 covers u 8 to 16, with v from 128 to 254.
				int texScale = 2;
				int u0 = u * texScale;
				int v0 = 64 * texScale;
				int du = uStep * texScale;
				int dv = 63 * texScale;
				u += uStep;
				// u only wraps after 16 blades, so with twelve blades the strips never repeat.
				if (u >= 64) {
					u = 0;
				}
				texCoords[(blade << 3) + 0] = (short) u0;
				texCoords[(blade << 3) + 1] = (short) v0;
				texCoords[(blade << 3) + 2] = (short) (u0 + du);
				texCoords[(blade << 3) + 3] = (short) v0;
				texCoords[(blade << 3) + 4] = (short) (u0 + du);
				texCoords[(blade << 3) + 5] = (short) (v0 + dv);
				texCoords[(blade << 3) + 6] = (short) u0;
				texCoords[(blade << 3) + 7] = (short) (v0 + dv);
				transform.postRotate(sector - angleOffset, 0.0F, 0.0F, 1.0F);
			}
			Renderer.meshes[6].setQuads(vertices, null, texCoords, 12, 1.0F);
			if (Renderer.meshes[7] == null) {
				createParticleMesh(7, 32);
			}
			Renderer.meshes[7].color = -16764928;
			if (Renderer.meshes[8] == null) {
				createParticleMesh(8, 48);
			}
			Renderer.meshes[8].color = -11513728;
			Renderer.meshes[8].setBlending(0, 1);
			if (Renderer.meshes[8] != null) {
				// 48 vertical streaks at random positions
				int dropCount = 48;
				int[] streaks = new int[576];
				int index = 0;
				int unusedIndex = 0;
				for (int drop = 0; drop < 48; drop++) {
					// One random int supplies all values: the top byte gives x, the next byte y,
					// the third byte z, each shifted to the range -127 to 128, and the low three
					// bits give a length of 30 to 37.
					int nextInt = random.nextInt();
					int x = (nextInt >> 24 & 0xff) - 127;
					int z = (nextInt >> 8 & 0xff) - 127;
					int y = (nextInt >> 16 & 0xff) - 127;
					int length = (nextInt >> 0 & 7) + 30;
					// Each streak is a quad four units wide running from y down to y-length, with
					// all coordinates scaled by 8. Shift binds looser than minus, so y - length <<
					// 3 is (y - length) * 8.
					streaks[index++] = x << 3;
					streaks[index++] = y << 3;
					streaks[index++] = z << 3;
					streaks[index++] = (x << 3) + 4;
					streaks[index++] = y << 3;
					streaks[index++] = z << 3;
					streaks[index++] = (x << 3) + 4;
					streaks[index++] = y - length << 3;
					streaks[index++] = z << 3;
					streaks[index++] = x << 3;
					streaks[index++] = y - length << 3;
					streaks[index++] = z << 3;
				}
				try {
					Renderer.meshes[8].setStreaks(streaks, null, null, 48, 4.0F);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			MainCanvas.setLoadingProgress(20, 100);
			if (cars == null) {
				cars = new Car[2];
			}
			stage++;
			Renderer.setLight(new Vec3(0.0F, 60.0F, 150.0F), null);
			if (raceScene == null) {
				raceScene = new RaceScene();
				raceScene.init();
			}
			MainCanvas.setLoadingProgress(40, 100);
			stage++;
			if (carSlots == null) {
				carSlots = new Car[2];
				// Both slots start as player-car copies; slot 1 is re-copied from the opponent
				// template each race.
				carSlots[0] = new Car(this, this.playerCar);
				carSlots[0].copyFrom(carTemplates[this.playerCar], true);
				carSlots[1] = new Car(this, this.playerCar);
				carSlots[1].copyFrom(carTemplates[this.playerCar], true);
			}
			if (trackCache == null) {
				trackCache = new TrackMap[2];
			}
			if (skyImages == null) {
				skyImages = new Image[6];
			}
			// Clamped to 0 or 1 so it indexes trackCache, and the model base (10 or 40) and
			// texture base (8 or 10) match the texture slots filled above.
			short trackType = courseInfo[course][0];
			if (trackType > 1) {
				trackType = 1;
			}
			if (trackCache[trackType] == null) {
				trackCache[trackType] = new TrackMap(this, null);
				stage++;
				if (trackType == 0) {
					trackCache[trackType].modelBase = 10;
					trackCache[trackType].textureBase = 8;
				} else {
					trackCache[trackType].modelBase = 40;
					trackCache[trackType].textureBase = 10;
				}
				short type = courseInfo[course][0];
				trackCache[trackType].load(type, course);
				TrackMap.build(trackCache[trackType]);
			}
			// Segment model files are named path + "map0" + a two-digit segment number + ".obac",
			// so segment 3 loads map003.obac and segment 12 loads map012.obac.
			for (int segment = 0; segment < trackCache[trackType].segments.length; segment++) {
				String fileName = new StringBuffer(String.valueOf(trackCache[trackType].path)).append("map0").append(segment < 10 ? "0" : "")
						.append(segment).append(".obac").toString();
				int modelIndex = trackCache[trackType].modelBase + segment;
				if (Renderer.models[modelIndex] == null) {
					try {
						byte[] modelData = Storage.readResource(fileName);
						if (modelData != null) {
							Renderer.models[modelIndex] = new Model();
							Renderer.models[modelIndex].load(modelData);
							Renderer.models[modelIndex].setTexture(0, Renderer.textures[trackCache[trackType].textureBase + 0]);
							Renderer.models[modelIndex].setTexture(1, Renderer.textures[trackCache[trackType].textureBase + 1]);
							// Segment models load hidden, and only those the track needs get shown
							// later.
							Renderer.models[modelIndex].setVisible(false);
						}
						byte[] released = (byte[]) null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Unlike trackType this is not clamped, so map type 2 gets its own rain sky pair at
			// indices 4 and 5, and the image files come from the shared map 1 path.
			short skyType = courseInfo[course][0];
			if (skyType == 2) {
				if (skyImages[(skyType << 1) + 0] == null) {
					skyImages[(skyType << 1) + 0] = loadImage(new StringBuffer(String.valueOf(trackCache[trackType].path)).append("rain_sky.png").toString());
				}
				if (skyImages[(skyType << 1) + 1] == null) {
					skyImages[(skyType << 1) + 1] = loadImage(new StringBuffer(String.valueOf(trackCache[trackType].path)).append("rain_skyr.png").toString());
				}
			} else {
				if (skyImages[(skyType << 1) + 0] == null) {
					skyImages[(skyType << 1) + 0] = loadImage(new StringBuffer(String.valueOf(trackCache[trackType].path)).append("sky.png").toString());
				}
				if (skyImages[(skyType << 1) + 1] == null) {
					skyImages[(skyType << 1) + 1] = loadImage(new StringBuffer(String.valueOf(trackCache[trackType].path)).append("skyr.png").toString());
				}
			}
		} catch (Exception e) {}
		// With the assets in place, this block picks the track, the sky and the cars for this
		// race.
		try {
			short mapType = courseInfo[course][0];
			if (mapType == 0) {
				track = trackCache[0];
			} else {
				track = trackCache[1];
			}
			track.setCourse(course);
			TrackMap.reset(track);
			// The sky index is mapType*2, plus one for a reversed track, matching how skyImages
			// was filled.
			int skyIndex = mapType << 1;
			if (track.reversed) {
				skyIndex++;
			}
			skyImage = skyImages[skyIndex];
			// Mesh 0 may have been built with the other map's road texture, so its texture is set
			// again for this track every race.
			Renderer.meshes[0].setTexture(0, Renderer.textures[track.textureBase + 1]);
			if (this.opponentCar != -1) {
				carSlots[1].copyFrom(carTemplates[this.opponentCar], false);
				cars[1] = carSlots[1];
				cars[1].controller = 4;
			} else {
				cars[1] = null;
			}
			MainCanvas.setLoadingProgress(70, 100);
			stage++;
			carSlots[0].copyFrom(carTemplates[this.playerCar], false);
			cars[0] = carSlots[0];
			cars[0].controller = 2;
			viewWidth = 120;
			viewTop = 20;
			cars[0].viewLeft = 16;
			cars[0].viewHeight = 128;
			if (viewLayout == 1) {
				viewWidth = 240;
				viewTop = 20;
				cars[0].viewLeft = 16;
				cars[0].viewHeight = 144;
			}
			// Top speed comes from spec entry 22 divided by 8.
			int topSpeed = cars[0].specs[22];
			Car.setMaxSpeed(cars[0], (short) (topSpeed >> 3));
			// Outside mode 1 the opponent gets a speed boost from its upgrade level, with levels
			// outside 0 to 15 treated as 15. For example spec 1000 at level 4 gives 1000 +
			// 1000*5/50 = 1100, and 1100 >> 3 = 137.
			if (cars[1] != null && gameMode != 1) {
				byte upgrade = carUpgradeLevels[this.opponentCar];
				if (upgrade > 15 || upgrade < 0) {
					upgrade = 15;
				}
				int opponentSpeed = cars[1].specs[22] + cars[1].specs[22] * (1 + upgrade) / 50;
				Car.setMaxSpeed(cars[1], (short) (opponentSpeed >> 3));
			}
			MainCanvas.setLoadingProgress(90, 100);
			stage++;
			switch (gameMode) {
				case 0:
				case 2:
				case 3:
					try {
						// talk.txt is split on '^' into lines; the loop keeps re-reading until
						// split returns a non-null array.
						while ((dialogLines = split(new String(Storage.readResource("talk.txt"), "UTF-8"), '^')) == null) {}
					} catch (Exception e) {}
					dialogInfo = new int[dialogLines.length][2];
					for (int line = 0; line < dialogLines.length; line++) {
						// Each line is id|portrait|text; the text replaces the line and the two
						// numbers go into dialogInfo for nextDialog.
						String[] fields = split(dialogLines[line], '|');
						dialogInfo[line][0] = parseInt(fields[0]);
						dialogInfo[line][1] = parseInt(fields[1]);
						dialogLines[line] = fields[2];
					}
					dialogParts = null;
					break;
				case 5:
					{
						int headerSize = 4;
						// Replay blocks start at byte 10. If there is no player car, its block is
						// not skipped, so the opponent block would be read from byte 10.
						int start = 10;
						int offset = 10;
						if (this.playerCar != -1) {
							int length = readInt(replayData, offset);
							offset += 4;
							byte[] replay = new byte[length];
							System.arraycopy(replayData, offset, replay, 0, length);
							offset += length;
							cars[0].loadReplay(replay);
						}
						if (this.opponentCar != -1) {
							int length = readInt(replayData, offset);
							offset += 4;
							byte[] replay = new byte[length];
							System.arraycopy(replayData, offset, replay, 0, length);
							int end = offset + length;
							cars[1].loadReplay(replay);
						}
						break;
					}
				default:
					break;
			}
			MainCanvas.setLoadingProgress(95, 100);
			stage++;
			raceFinished = false;
			racePaused = false;
			showIntro = true;
			raceOver = false;
			countdown = 3;
			// Starting at Integer.MAX_VALUE means any completed lap counts as a new best.
			bestLap = Integer.MAX_VALUE;
			MainCanvas.setLoadingProgress(98, 100);
			resetRaceState();
			MainCanvas.setLoadingProgress(100, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void resetRaceState() {
		cameraX = 0;
		cameraY = 0;
		// Mode 2 places the camera closer, at -150 instead of -300.
		cameraZ = gameMode == 2 ? -150 : -300;
		cameraAngle = 0;
		int laps;
		switch (gameMode) {
			case 2:
			case 6:
				laps = 1;
				break;
			default:
				laps = 3;
				break;
		}
		// Modes 2 and 6 run a single lap and all others run three, always from the track's start
		// segment.
		setupRace(track.startSegment, laps, 1);
	}

	// Advances to the next speaker/text pair of the dialog with the given id.
	private boolean nextDialog(int id, boolean restart) {
		boolean found = false;
		try {
			// A restart begins scanning from the first dialog line for the new id, dropping any
			// pair in progress.
			if (restart) {
				this.dialogId = id;
				dialogLine = 0;
				dialogParts = null;
				dialogPos = 0;
			}
			// Parts hold speaker and text pairs; when no pair follows the current one, the scan
			// moves to the next line whose id matches.
			if (dialogParts == null || dialogPos + 2 >= dialogParts.length) {
				while (dialogLine < dialogLines.length) {
					if (this.dialogId != dialogInfo[dialogLine][0]) {
						dialogLine++;
						continue;
					}
					dialogPos = 0;
					dialogParts = split(dialogLines[dialogLine], ':');
					// An odd part count is made even: a blank last part is dropped, otherwise an
					// empty text is appended. For example "A:hi:B" becomes A, hi, B, "".
					if (dialogParts.length % 2 != 0) {
						String[] padded = new String[dialogParts[dialogParts.length - 1].trim().equals("") ? dialogParts.length - 1 : dialogParts.length + 1];
						for (int i = 0; i < padded.length; i++) {
							if (i > dialogParts.length - 1) {
								padded[i] = "";
							} else {
								padded[i] = dialogParts[i];
							}
						}
						dialogParts = padded;
					}
					// Slot 53 is the portrait now shown. It stays null when the line's portrait
					// index is negative; otherwise the portrait is loaded once into slot 54+index
					// and shared.
					MainCanvas.images[53] = null;
					if (dialogInfo[dialogLine][1] >= 0) {
						System.gc();
						if (MainCanvas.images[54 + dialogInfo[dialogLine][1]] == null) {
							loadPortrait(54 + dialogInfo[dialogLine][1], new StringBuffer("/f").append(dialogInfo[dialogLine][1]).append("l").toString(), true);
						}
						MainCanvas.images[53] = MainCanvas.images[54 + dialogInfo[dialogLine][1]];
						// The portrait goes on the left only for portrait index 0.
						dialogLeftSide = dialogInfo[dialogLine][1] == 0;
					}
					found = true;
					break;
				}
				// Moves past the matched line so the next scan starts after it. If no line
				// matched, the method returns false and later calls keep returning false until a
				// restart.
				dialogLine++;
				return found;
			}
			// Still inside the current line, so step to the next speaker and text pair.
			dialogPos += 2;
			found = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return found;
	}
}
