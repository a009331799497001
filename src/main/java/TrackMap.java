import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

/**
 * One map's road and the course driven on it. The road is a closed loop of segments read by load
 * from path + "track.dat"; setCourse reads "/course/<n>.dat" for the direction, start, finish and
 * checkpoints of course n. Coordinates are 20.12 fixed point: 4096 is 1.0 world unit and 100 is
 * one metre. Angles take 4096 for a full turn and grow to the left.
 */
class TrackMap {

	final GameMenu owner;
	/** Folder of the map's files, "/map/0/" or "/map/1/". */
	String path;
	int modelBase;
	int textureBase;
	/** Road segment beside which each scenery model (path + "map0NN.obac") stands. */
	int[] segments;
	/**
	 * 16 ints per segment: the right and the left edge point where it starts (0-2, 3-5), the left
	 * and the right edge point where it ends (6-8, 9-11), its turn (12), its length (13) and its
	 * unit direction x and z times 4096 (14, 15).
	 */
	int[] vertices;
	int segmentCount;
	int startSegment;
	int startLine;
	int finishLine;
	/** The course runs from high segments to low ones. */
	boolean reversed;
	/** Shows the guide band ahead of the car (extraVertices). */
	boolean showGuide;
	/** Segment the strips were last built around; cachedSegment is -2 until they reach the meshes. */
	int viewSegment;
	int cachedSegment = -1;
	/** Minimap frame: smallest x and z, largest x and z, and the units per minimap pixel. */
	int[] bounds = new int[4];
	int boundsScale = 1;
	/** Road quads (x, y, z per corner, a quarter of the fixed-point offset from the strip origin). */
	short[] stripVertices = new short[1560];
	/** Texture coordinates of the road quads, 4096 spanning the texture. */
	short[] stripTexCoords = new short[1040];
	/** Dark marks on the road: centre dashes, start and finish lines. */
	short[] overlayVertices = new short[768];
	/** Guide band quads. */
	short[] extraVertices = new short[384];
	int stripCount;
	int overlayCount;
	int extraCount;
	Transform identityTransform = new Transform();
	/** View transform of the strips, with their origin moved to cameraOrigin. */
	Transform cameraTransform = new Transform();
	Vec3 cameraOrigin = new Vec3();
	SlotHolder[] objects;
	int objectCount;
	int objectModelBase;

	/** Edge points as read: right x, y, z then left x, y, z at the start of each segment. */
	private int[] edges;
	/** Sideways offset of each scenery model from the road centre, to the left. */
	private int[] sides;
	/** Rows [segment, time bonus in 1/100 s, passed]; the first is the start, the last the finish. */
	private int[][] checkpoints;
	/** Rows [start, end, arrow] in driving order; the arrow is negative for a left turn. */
	private int[][] zones;
	private int[][] cameraSegments;
	private int zoneIndex;
	private int arrows;
	/** Segments the strips are moved ahead of the segment asked for. */
	private int drawOffset;
	private Image minimap;
	private int originX;
	private int originY;
	private int originZ;

	TrackMap(GameMenu menu, TrackMap marker) {
		owner = menu;
	}

	/**
	 * Reads the map's road: s16 segment count N, N rows of six s32 (right edge x, y, z, left edge
	 * x, y, z at the start of the segment; segment N-1 ends where segment 0 starts), then s16 M and
	 * M rows {s16 segment, s32 offset to the left} placing the scenery models. Big-endian. The
	 * course is picked later by setCourse, once build has run.
	 */
	void load(short type, int course) {
		if (type > 1) {
			type = 1;
		}
		path = "/map/" + type + "/";
		byte[] data = StoreIo.readResource(path + "track.dat");
		int pos = 0;
		segmentCount = readShort(data, pos);
		pos += 2;
		edges = new int[segmentCount * 6];
		for (int i = 0; i < edges.length; i++) {
			edges[i] = readInt(data, pos);
			pos += 4;
		}
		int count = readShort(data, pos);
		pos += 2;
		segments = new int[count];
		sides = new int[count];
		for (int i = 0; i < count; i++) {
			segments[i] = readShort(data, pos);
			sides[i] = readInt(data, pos + 2);
			pos += 6;
		}
	}

	/**
	 * Derives the per-segment data, the minimap frame and the scenery objects from the road read
	 * by load. The objects use the models from modelBase on.
	 */
	static void build(TrackMap map) {
		int n = map.segmentCount;
		int[] e = map.edges;
		map.vertices = new int[n * 16];
		int minX = Integer.MAX_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxZ = Integer.MIN_VALUE;
		for (int s = 0; s < n; s++) {
			int a = s * 6;
			int b = (s + 1) % n * 6;
			int[] v = map.vertices;
			int base = s * 16;
			System.arraycopy(e, a, v, base, 6);
			v[base + 6] = e[b + 3];
			v[base + 7] = e[b + 4];
			v[base + 8] = e[b + 5];
			v[base + 9] = e[b + 0];
			v[base + 10] = e[b + 1];
			v[base + 11] = e[b + 2];
			int dx = (e[b] + e[b + 3] - e[a] - e[a + 3]) >> 1;
			int dz = (e[b + 2] + e[b + 5] - e[a + 2] - e[a + 5]) >> 1;
			int length = (int) Math.sqrt((double) dx * dx + (double) dz * dz);
			if (length == 0) {
				length = 1;
			}
			v[base + 13] = length;
			v[base + 14] = (int) ((long) dx * 4096 / length);
			v[base + 15] = (int) ((long) dz * 4096 / length);
			for (int k = 0; k < 6; k += 3) {
				minX = Math.min(minX, e[a + k]);
				maxX = Math.max(maxX, e[a + k]);
				minZ = Math.min(minZ, e[a + k + 2]);
				maxZ = Math.max(maxZ, e[a + k + 2]);
			}
		}
		for (int s = 0; s < n; s++) {
			int next = (s + 1) % n * 16;
			map.vertices[s * 16 + 12] = wrapAngle(angleOf(map.vertices[next + 14], map.vertices[next + 15])
					- angleOf(map.vertices[s * 16 + 14], map.vertices[s * 16 + 15]));
		}
		// The whole loop fits 224 minimap pixels across, with 8 pixels of border each side.
		map.boundsScale = (maxX - minX) / 224 + 1;
		map.bounds[0] = minX - 8 * map.boundsScale;
		map.bounds[1] = minZ - 8 * map.boundsScale;
		map.bounds[2] = maxX + 8 * map.boundsScale;
		map.bounds[3] = maxZ + 8 * map.boundsScale;
		map.objectCount = map.segments.length;
		map.objects = new SlotHolder[map.objectCount];
		for (int j = 0; j < map.objectCount; j++) {
			int s = map.wrap(map.segments[j]) * 16;
			int[] v = map.vertices;
			SlotHolder object = new SlotHolder(map.owner, null);
			int x = (v[s] + v[s + 3] >> 1) + (int) ((long) v[s + 15] * map.sides[j] >> 12);
			int z = (v[s + 2] + v[s + 5] >> 1) - (int) ((long) v[s + 14] * map.sides[j] >> 12);
			object.vector = new Vec3(x / 4096.0F, (v[s + 1] + v[s + 4] >> 1) / 4096.0F, z / 4096.0F);
			object.active = false;
			map.objects[j] = object;
		}
		map.objectModelBase = map.modelBase;
		map.minimap = null;
	}

	/**
	 * Picks course n: its file holds s16 values, map type, reversed flag (0 or 1), then pairs of
	 * segment and time bonus in seconds, from the start line to the finish line (bonus 0). A
	 * bonus of -1 means no time limit and is kept as it is.
	 */
	void setCourse(int course) {
		byte[] data = StoreIo.readResource("/course/" + course + ".dat");
		reversed = readShort(data, 2) != 0;
		checkpoints = new int[(data.length - 4) / 4][3];
		for (int i = 0; i < checkpoints.length; i++) {
			checkpoints[i][0] = readShort(data, 4 + i * 4);
			int bonus = readShort(data, 6 + i * 4);
			checkpoints[i][1] = bonus > 0 ? bonus * 100 : bonus;
		}
		startLine = checkpoints[0][0];
		finishLine = checkpoints[checkpoints.length - 1][0];
		startSegment = startLine;
		zones = findZones();
		cameraSegments = placeCameras();
		minimap = null;
	}

	/**
	 * Clears the course state for a new race: no checkpoint passed, no zone, no arrow, strips
	 * rebuilt on the next renderTrack.
	 */
	static void reset(TrackMap map) {
		for (int i = 0; i < map.checkpoints.length; i++) {
			map.checkpoints[i][2] = 0;
		}
		map.zoneIndex = 0;
		map.arrows = 0;
		map.drawOffset = 0;
		map.viewSegment = map.startLine;
		map.cachedSegment = -1;
		for (int j = 0; j < map.objectCount; j++) {
			map.objects[j].active = false;
		}
	}

	static int[][] getCheckpoints(TrackMap map) {
		return map.checkpoints;
	}

	/**
	 * Replay camera rows of nine: [type, first segment, last segment, ...]. Types 0 and 1 watch
	 * from segment column 3 moved by columns 4-6; type 2 swings round the car (distance, height,
	 * angle, easing in columns 3-6). Row 0 is a chase shot, row 1 the opening shot, row 2 the
	 * finish line; the rest follow the course in driving order.
	 */
	static int[][] getCameraSegments(TrackMap map) {
		return map.cameraSegments;
	}

	static int[][] getZones(TrackMap map) {
		return map.zones;
	}

	static int getZoneIndex(TrackMap map) {
		return map.zoneIndex;
	}

	static void setZoneIndex(TrackMap map, int index) {
		map.zoneIndex = index;
	}

	/** Entering a zone shows its arrows; 0 shows none. */
	static void setZone(TrackMap map, int arrows) {
		map.arrows = arrows;
	}

	static int getArrows(TrackMap map) {
		return map.arrows;
	}

	static void setArrows(TrackMap map, int arrows) {
		map.arrows = arrows;
	}

	static void setDrawOffset(TrackMap map, int offset) {
		map.drawOffset = offset;
	}

	/**
	 * The way the road bends in the next few segments past viewSegment, as driven: negative to the
	 * left, positive to the right, 0 when nearly straight.
	 */
	static int getCurve(TrackMap map) {
		int turn = map.turnAhead(map.viewSegment, 5);
		if (turn > -40 && turn < 40) {
			return 0;
		}
		return -turn;
	}

	/**
	 * kind 0: the middle of the road where segment seg starts. kind 1: the driving direction there
	 * (a unit vector, turned round on a reversed course).
	 */
	Vec3 getDirection(int seg, int kind) {
		int base = wrap(seg) * 16;
		int[] v = vertices;
		if (kind == 0) {
			return new Vec3((v[base] + v[base + 3]) / 8192.0F, (v[base + 1] + v[base + 4]) / 8192.0F,
					(v[base + 2] + v[base + 5]) / 8192.0F);
		}
		int sign = reversed ? -1 : 1;
		Vec3 direction = new Vec3(sign * v[base + 14] / 4096.0F, 0.0F, sign * v[base + 15] / 4096.0F);
		direction.normalize();
		return direction;
	}

	/**
	 * kind 1: whether the vector (x, z) points along the course at seg (1), against it (-1) or
	 * across it (0). kind 0: whether the point (x, z) lies on the guide band of seg (1), beside it
	 * (0) or before or past the segment (-1).
	 */
	int sideOf(int seg, int x, int z, int kind) {
		int s = wrap(seg);
		int base = s * 16;
		int[] v = vertices;
		if (kind == 1) {
			long dot = (long) v[base + 14] * x + (long) v[base + 15] * z;
			if (reversed) {
				dot = -dot;
			}
			return dot > 0 ? 1 : dot < 0 ? -1 : 0;
		}
		int rx = x - (v[base] + v[base + 3] >> 1);
		int rz = z - (v[base + 2] + v[base + 5] >> 1);
		long along = (long) rx * v[base + 14] + (long) rz * v[base + 15] >> 12;
		if (along < 0 || along > v[base + 13]) {
			return -1;
		}
		int lateral = (int) ((long) rx * v[base + 15] - (long) rz * v[base + 14] >> 12);
		int half = halfWidth(s);
		return Math.abs(lateral - guideOffset(s, half)) <= half >> 1 ? 1 : 0;
	}

	/**
	 * Prepares a frame around segment seg: rebuilds the road, mark and guide quads when seg moved
	 * (or cachedSegment was cleared), shows the scenery from behind segments before to ahead
	 * segments past seg (every one when all is set), and aims cameraTransform through camera.
	 * animating does not change what is built.
	 */
	void renderTrack(int seg, int ahead, int behind, HeadingTracker camera, boolean animating, boolean all) {
		seg = wrap(seg + (reversed ? -drawOffset : drawOffset));
		if (cachedSegment == -2) {
			cachedSegment = viewSegment;
		}
		if (seg != viewSegment || cachedSegment != viewSegment) {
			buildStrips(seg, ahead, behind);
			viewSegment = seg;
			cachedSegment = -2;
		}
		for (int j = 0; j < objectCount; j++) {
			int d = distance(seg, segments[j]);
			objects[j].active = all || (d >= -behind && d <= ahead);
		}
		if (camera == null || camera.transform == null) {
			return;
		}
		float[] m = {1.0F, 0.0F, 0.0F, originX / 4096.0F - cameraOrigin.x, 0.0F, 1.0F, 0.0F, originY / 4096.0F - cameraOrigin.y,
				0.0F, 0.0F, 1.0F, originZ / 4096.0F - cameraOrigin.z, 0.0F, 0.0F, 0.0F, 1.0F};
		Transform shift = new Transform();
		shift.set(m);
		cameraTransform.set(camera.transform);
		cameraTransform.postMultiply(shift);
	}

	/**
	 * Draws the whole road, the course in white on it, at map pixel (x - bounds[0]) / boundsScale,
	 * (z - bounds[1]) / boundsScale.
	 */
	void drawMinimap(Graphics g) {
		if (minimap == null) {
			int width = (bounds[2] - bounds[0]) / boundsScale + 1;
			int height = (bounds[3] - bounds[1]) / boundsScale + 1;
			minimap = Image.createImage(width, height);
			Graphics mg = minimap.getGraphics();
			mg.setColor(0);
			mg.fillRect(0, 0, width, height);
			int length = ahead(startLine, finishLine);
			for (int s = 0; s < segmentCount; s++) {
				mg.setColor(ahead(startLine, s) <= length ? 0xFFFFFF : 0x606060);
				int base = s * 16;
				mg.drawLine(mapX(vertices[base] + vertices[base + 3] >> 1), mapY(vertices[base + 2] + vertices[base + 5] >> 1),
						mapX(vertices[base + 6] + vertices[base + 9] >> 1), mapY(vertices[base + 8] + vertices[base + 11] >> 1));
			}
		}
		g.drawImage(minimap, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/** Segment number seg brought into the loop. */
	int wrap(int seg) {
		seg %= segmentCount;
		return seg < 0 ? seg + segmentCount : seg;
	}

	/**
	 * The segment holding point (x, z), searched from seg along the loop; when the point is
	 * farther than half a loop's worth of steps the nearest segment start is taken.
	 */
	int locate(int seg, int x, int z) {
		seg = wrap(seg);
		for (int step = 0; step < segmentCount; step++) {
			int base = seg * 16;
			long along = (long) (x - (vertices[base] + vertices[base + 3] >> 1)) * vertices[base + 14]
					+ (long) (z - (vertices[base + 2] + vertices[base + 5] >> 1)) * vertices[base + 15] >> 12;
			if (along < 0) {
				seg = wrap(seg - 1);
			} else if (along >= vertices[base + 13]) {
				seg = wrap(seg + 1);
			} else {
				return seg;
			}
			if (step == 8) {
				int best = Integer.MAX_VALUE;
				for (int s = 0; s < segmentCount; s++) {
					int dx = (vertices[s * 16] + vertices[s * 16 + 3] >> 1) - x >> 4;
					int dz = (vertices[s * 16 + 2] + vertices[s * 16 + 5] >> 1) - z >> 4;
					if (dx * dx + dz * dz < best) {
						best = dx * dx + dz * dz;
						seg = s;
					}
				}
			}
		}
		return seg;
	}

	/** Offset of point (x, z) to the left of the middle of segment seg. */
	int lateral(int seg, int x, int z) {
		int base = wrap(seg) * 16;
		int rx = x - (vertices[base] + vertices[base + 3] >> 1);
		int rz = z - (vertices[base + 2] + vertices[base + 5] >> 1);
		return (int) ((long) rx * vertices[base + 15] - (long) rz * vertices[base + 14] >> 12);
	}

	/** Half the width of the road where segment seg starts. */
	int halfWidth(int seg) {
		int base = wrap(seg) * 16;
		int dx = vertices[base + 3] - vertices[base];
		int dz = vertices[base + 5] - vertices[base + 2];
		return (int) Math.sqrt((double) dx * dx + (double) dz * dz) >> 1;
	}

	/** Height of the road at point (x, z) in segment seg. */
	int height(int seg, int x, int z) {
		int base = wrap(seg) * 16;
		int[] v = vertices;
		long along = (long) (x - (v[base] + v[base + 3] >> 1)) * v[base + 14] + (long) (z - (v[base + 2] + v[base + 5] >> 1)) * v[base + 15] >> 12;
		int y0 = v[base + 1] + v[base + 4] >> 1;
		int y1 = v[base + 7] + v[base + 10] >> 1;
		return y0 + (int) ((y1 - y0) * along / v[base + 13]);
	}

	/** Sum of the turns of count segments from seg on, as driven: positive to the left. */
	int turnAhead(int seg, int count) {
		int turn = 0;
		for (int i = 0; i < count; i++) {
			turn += vertices[wrap(reversed ? seg - i - 1 : seg + i) * 16 + 12];
		}
		return reversed ? -turn : turn;
	}

	/** Steps from segment from to segment to in driving order, the shorter way round the loop. */
	int distance(int from, int to) {
		int d = wrap(to - from);
		if (d > segmentCount >> 1) {
			d -= segmentCount;
		}
		return reversed ? -d : d;
	}

	/** Steps from segment from forward in driving order to segment to, 0 to segmentCount - 1. */
	int ahead(int from, int to) {
		return wrap(reversed ? from - to : to - from);
	}

	/** Angle (4096 per turn, 0 along +z, growing toward +x) of the vector (x, z). */
	static int angleOf(int x, int z) {
		int length = (int) Math.sqrt((double) x * x + (double) z * z);
		if (length == 0) {
			return 0;
		}
		return HeadingTracker.computeHeading((int) ((long) x * 4096 / length), (int) ((long) z * 4096 / length)) >> 2;
	}

	/** Angle brought into -2048..2047. */
	static int wrapAngle(int angle) {
		angle &= 4095;
		return angle >= 2048 ? angle - 4096 : angle;
	}

	/** Middle of the guide band at segment s, to the left of the road middle: inside the bend. */
	private int guideOffset(int s, int half) {
		int offset = turnAhead(s, 6) * half / 600;
		int limit = half * 2 / 5;
		return offset > limit ? limit : offset < -limit ? -limit : offset;
	}

	/** Fills the road, mark and guide quads around seg, relative to the start of seg. */
	private void buildStrips(int seg, int ahead, int behind) {
		int[] v = vertices;
		int base = seg * 16;
		originX = v[base] + v[base + 3] >> 1;
		originY = v[base + 1] + v[base + 4] >> 1;
		originZ = v[base + 2] + v[base + 5] >> 1;
		int sign = reversed ? -1 : 1;
		int quads = 0;
		int marks = 0;
		for (int k = -behind; k <= ahead && quads < 130; k++) {
			int s = wrap(seg + k * sign);
			int b = s * 16;
			putQuad(stripVertices, quads, v[b], v[b + 1], v[b + 2], v[b + 3], v[b + 4], v[b + 5], v[b + 6], v[b + 7], v[b + 8], v[b + 9],
					v[b + 10], v[b + 11]);
			int t = quads * 8;
			stripTexCoords[t] = 4096;
			stripTexCoords[t + 1] = 0;
			stripTexCoords[t + 2] = 0;
			stripTexCoords[t + 3] = 0;
			stripTexCoords[t + 4] = 0;
			stripTexCoords[t + 5] = 4096;
			stripTexCoords[t + 6] = 4096;
			stripTexCoords[t + 7] = 4096;
			quads++;
			if ((s & 1) == 0 && marks < 62) {
				marks = mark(marks, s, 0, v[b + 13] >> 1, 15);
			}
			if (s == wrap(startLine) && marks < 63) {
				marks = mark(marks, s, 0, 40, halfWidth(s));
			}
			if (s == wrap(finishLine) && marks < 63) {
				marks = reversed ? mark(marks, s, v[b + 13] - 40, v[b + 13], halfWidth(s)) : mark(marks, s, 0, 40, halfWidth(s));
			}
		}
		stripCount = quads << 2;
		overlayCount = marks << 2;
		int guides = 0;
		if (showGuide) {
			for (int k = 0; k <= ahead && guides < 32; k++) {
				int s = wrap(seg + k * sign);
				int next = wrap(s + 1);
				int b = s * 16;
				int half = halfWidth(s);
				int g0 = guideOffset(s, half);
				int g1 = guideOffset(next, halfWidth(next));
				int n = next * 16;
				int x0 = v[b] + v[b + 3] >> 1;
				int z0 = v[b + 2] + v[b + 5] >> 1;
				int x1 = v[n] + v[n + 3] >> 1;
				int z1 = v[n + 2] + v[n + 5] >> 1;
				int lx = v[b + 15];
				int lz = -v[b + 14];
				int y0 = (v[b + 1] + v[b + 4] >> 1) + 4;
				int y1 = (v[n + 1] + v[n + 4] >> 1) + 4;
				int w = half >> 1;
				putQuad(extraVertices, guides, x0 + (int) ((long) lx * (g0 - w) >> 12), y0, z0 + (int) ((long) lz * (g0 - w) >> 12),
						x0 + (int) ((long) lx * (g0 + w) >> 12), y0, z0 + (int) ((long) lz * (g0 + w) >> 12),
						x1 + (int) ((long) lx * (g1 + w) >> 12), y1, z1 + (int) ((long) lz * (g1 + w) >> 12),
						x1 + (int) ((long) lx * (g1 - w) >> 12), y1, z1 + (int) ((long) lz * (g1 - w) >> 12));
				guides++;
			}
		}
		extraCount = guides << 2;
	}

	/** Adds a mark across segment s from along0 to along1 (fixed-point distance from its start). */
	private int mark(int marks, int s, int along0, int along1, int half) {
		int b = s * 16;
		int[] v = vertices;
		int dx = v[b + 14];
		int dz = v[b + 15];
		int x = v[b] + v[b + 3] >> 1;
		int y = (v[b + 1] + v[b + 4] >> 1) + 8;
		int z = v[b + 2] + v[b + 5] >> 1;
		int sx = (int) ((long) dz * half >> 12);
		int sz = (int) ((long) -dx * half >> 12);
		int ax = x + (int) ((long) dx * along0 >> 12);
		int az = z + (int) ((long) dz * along0 >> 12);
		int bx = x + (int) ((long) dx * along1 >> 12);
		int bz = z + (int) ((long) dz * along1 >> 12);
		putQuad(overlayVertices, marks, ax - sx, y, az - sz, ax + sx, y, az + sz, bx + sx, y, bz + sz, bx - sx, y, bz - sz);
		return marks + 1;
	}

	/** Writes quad q of a strip: four corners relative to the strip origin, scaled down by 4. */
	private void putQuad(short[] strip, int q, int x0, int y0, int z0, int x1, int y1, int z1, int x2, int y2, int z2, int x3,
			int y3, int z3) {
		int i = q * 12;
		strip[i] = (short) (x0 - originX >> 2);
		strip[i + 1] = (short) (y0 - originY >> 2);
		strip[i + 2] = (short) (z0 - originZ >> 2);
		strip[i + 3] = (short) (x1 - originX >> 2);
		strip[i + 4] = (short) (y1 - originY >> 2);
		strip[i + 5] = (short) (z1 - originZ >> 2);
		strip[i + 6] = (short) (x2 - originX >> 2);
		strip[i + 7] = (short) (y2 - originY >> 2);
		strip[i + 8] = (short) (z2 - originZ >> 2);
		strip[i + 9] = (short) (x3 - originX >> 2);
		strip[i + 10] = (short) (y3 - originY >> 2);
		strip[i + 11] = (short) (z3 - originZ >> 2);
	}

	/**
	 * Arrow zones of the course: every run of bending segments, from 10 segments before it to its
	 * end, as [start, end, arrow] with start past end on a reversed course. The arrow count grows
	 * with the bend: 1 below 45 degrees, 2 below 90, else 3; null when the course is straight.
	 */
	private int[][] findZones() {
		int sign = reversed ? -1 : 1;
		int length = ahead(startLine, finishLine);
		int[][] found = new int[length / 4 + 1][];
		int count = 0;
		int last = 0;
		int i = 0;
		while (i < length) {
			int turn = turnAhead(startLine + i * sign, 1);
			if (turn > -12 && turn < 12) {
				i++;
				continue;
			}
			int first = i;
			int total = 0;
			while (i < length) {
				int t = turnAhead(startLine + i * sign, 1);
				if (t > -12 && t < 12 || (t > 0) != (turn > 0)) {
					break;
				}
				total += t;
				i++;
			}
			int size = Math.abs(total) < 512 ? 1 : Math.abs(total) < 1024 ? 2 : 3;
			int from = Math.max(first - 10, last);
			found[count++] = new int[] {startLine + from * sign, startLine + (i - 1) * sign, total > 0 ? -size : size};
			last = i;
		}
		if (count == 0) {
			return null;
		}
		int[][] result = new int[count][];
		System.arraycopy(found, 0, result, 0, count);
		return result;
	}

	/** Replay cameras for the course (see getCameraSegments). */
	private int[][] placeCameras() {
		int sign = reversed ? -1 : 1;
		int length = ahead(startLine, finishLine);
		int[][] rows = new int[3 + length / 12 + 1][];
		rows[0] = new int[] {2, -1, -1, 700, 300, 2048, 3200, 0, 0};
		rows[1] = new int[] {2, -1, -1, 800, 400, 1536, 3600, 0, 0};
		rows[2] = cameraRow(finishLine - 4, finishLine + 4, finishLine, 1);
		int count = 3;
		for (int i = 0; i < length; i += 12) {
			int a = startLine + i * sign;
			int b = startLine + (i + 11) * sign;
			rows[count] = cameraRow(Math.min(a, b), Math.max(a, b), startLine + (i + 8) * sign, (count & 1) == 0 ? 1 : -1);
			count++;
		}
		int[][] result = new int[count][];
		System.arraycopy(rows, 0, result, 0, count);
		return result;
	}

	/** A roadside camera for segments first to last, beside segment anchor on side 1 (left) or -1. */
	private int[] cameraRow(int first, int last, int anchor, int side) {
		int base = wrap(anchor) * 16;
		int offset = (halfWidth(anchor) + 900) * side;
		return new int[] {0, first, last, anchor, (int) ((long) vertices[base + 15] * offset >> 12), 350,
				(int) ((long) -vertices[base + 14] * offset >> 12), 0, 0};
	}

	private int mapX(int x) {
		return (x - bounds[0]) / boundsScale;
	}

	private int mapY(int z) {
		return (z - bounds[1]) / boundsScale;
	}

	private static int readShort(byte[] data, int pos) {
		return (short) ((data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF);
	}

	private static int readInt(byte[] data, int pos) {
		return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
	}
}
