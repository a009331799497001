import javax.microedition.m3g.Transform;

/**
 * One car of a race: its template data (stats and model), its place on the track, its driving
 * (a player's action mask, its own steering for a rival, or a recording played back) and the
 * recording of what it does. Positions are world units (4096 in 20.12 fixed point, about 41
 * metres), angles take 4096 for a full turn and grow to the left, speed is in km/h.
 *
 * A recording is a 12-byte header, the s32 x, y and z (20.12 fixed point, big-endian) of the
 * place it starts from, then 4 bytes per frame: s8 x and s8 z movement in steps of 8 fixed-point
 * units, u8 heading (256 per turn), and speed / 4 in bits 0-5 with bit 6 set while colliding and
 * bit 7 while drifting.
 */
class Car {

	/** Action mask bits. */
	static final int LEFT = 0x2000;
	static final int RIGHT = 0x4000;
	static final int BRAKE = 0x8000;
	/** Internal action bit: no throttle. */
	static final int COAST = 1;

	/** place modes: parked, 1 driving itself, playing back its recording, driven by the player. */
	static final int PARKED = 0;
	static final int PLAYBACK = 2;
	static final int PLAYER = 3;

	/** Longest recording kept, so that two fit in one 15360-byte replay record. */
	static final int RECORD_LIMIT = 7670;

	int carId;
	int modelIndex = -1;
	int textureIndex = -1;
	/** Car number of the template this car was made from. */
	int meshId;
	/** 2 for the player's car; any other value drives itself even when placed for the player. */
	int driverType;
	/** Template values: 0 acceleration, 1 grip (256 normal), 2 steering, 22 top speed times 8. */
	short[] stats;
	Vec3 position = new Vec3();
	Vec3 prevPosition = new Vec3();
	Vec3 basePosition = new Vec3();
	/** Way the car points. */
	Vec3 heading = new Vec3(0.0F, 0.0F, 1.0F);
	/** Way the car moves. */
	Vec3 direction = new Vec3(0.0F, 0.0F, 1.0F);
	/** Model transform; drawing moves its translation next to the track's camera origin. */
	Transform transform = new Transform();
	int segment;
	/** Last segment where the car was on the road and pointing along the course. */
	int resetSegment = -1;
	int speed;
	int offset;
	/**
	 * Bit 0: takes the player's input. Bit 5 (set by the race) draws the car, bit 6 dims it (a
	 * ghost). Exactly 1 once a played back recording has run out.
	 */
	int flags;
	/** Rival skill: its top speed is (160 + aiLevel) / 256 of the car's. */
	int aiLevel = 32;
	/** Share of the full steering per frame, 0 to 1000. */
	int steerRate = 1000;
	/** Heading minus direction of travel. */
	int slipAngle;
	/** Strength of the last hit. */
	int slideAmount;
	/** Body lean: degrees of roll per 256 of slip. */
	int rollScale = 16;
	/** Grip, 128 normal. */
	int gripScale = 128;
	int rpm;
	/** Gear 0 to 4. */
	int tier;
	boolean running;
	boolean drifting;
	boolean colliding;
	/** A rolling start is pending (getVelocity holds its speed); cleared once the car moves. */
	boolean active;
	boolean culled;

	/** Set by setVisible to setAnimated: drawn, hits the other car, takes throttle and brake, steers, leans. */
	private boolean visible = true;
	private boolean collidable = true;
	private boolean controllable = true;
	private boolean steerable = true;
	private boolean animated = true;
	/** Top speed in km/h. */
	private int topSpeed = 150;
	/** Velocity in the car's own frame, metres per second: z forward. */
	private Vec3 velocity = new Vec3();
	private int airTime;
	private float lift;
	private int yaw;
	private int travel;
	private int driveMode;
	private int input;
	private TrackMap track;
	private byte[] record;
	private int recordLength;
	private int cursor;
	private int recordX;
	private int recordZ;

	Car(GameMenu menu, int carIndex) {
		carId = carIndex;
		meshId = carIndex;
	}

	/**
	 * Reads the car's stats from "/car/<n>/car.dat" (s16 count, then that many s16, big-endian)
	 * and, with model set, its model "/car/<n>/car.obac" into Renderer.meshes[modelIndex] with
	 * texture textureIndex.
	 */
	void load(boolean model) {
		byte[] data = StoreIo.readResource("/car/" + carId + "/car.dat");
		stats = new short[(data[0] & 0xFF) << 8 | data[1] & 0xFF];
		for (int i = 0; i < stats.length; i++) {
			stats[i] = (short) ((data[2 + i * 2] & 0xFF) << 8 | data[3 + i * 2] & 0xFF);
		}
		topSpeed = stats[22] >> 3;
		if (model && Renderer.meshes != null && Renderer.meshes[modelIndex] == null) {
			BinaryModel mesh = new BinaryModel();
			if (mesh.parseAutoScale(StoreIo.readResource("/car/" + carId + "/car.obac"))) {
				mesh.setTexture(0, Renderer.textures[textureIndex]);
				Renderer.meshes[modelIndex] = mesh;
			}
		}
	}

	/**
	 * Becomes a fresh car made from template: its number, model, stats and handling, standing
	 * still and parked. With all set a recording it holds is dropped too.
	 */
	void copyFrom(Car template, boolean all) {
		carId = template.carId;
		modelIndex = template.modelIndex;
		textureIndex = template.textureIndex;
		meshId = template.meshId;
		stats = template.stats;
		topSpeed = template.topSpeed;
		rollScale = template.rollScale;
		gripScale = template.gripScale;
		aiLevel = 32;
		steerRate = 1000;
		driveMode = PARKED;
		flags = 0;
		segment = 0;
		resetSegment = -1;
		offset = 0;
		speed = 0;
		velocity.set(0.0F, 0.0F, 0.0F);
		running = false;
		active = false;
		drifting = false;
		colliding = false;
		culled = false;
		airTime = 0;
		visible = true;
		collidable = true;
		controllable = true;
		steerable = true;
		animated = true;
		if (all) {
			record = null;
			recordLength = 0;
		}
	}

	/**
	 * Puts the car under mode (PARKED, 1 driving itself, PLAYBACK, PLAYER; 4 is PLAYER too) at segment seg.
	 * A car already at seg, or whose reset segment is seg, keeps its spot and heading (placed by the
	 * caller); otherwise it is set in
	 * the middle of the road, pointing along the course, standing still. PLAYBACK starts its
	 * recording from the beginning instead, and a car the race leaves undrawn becomes a ghost.
	 */
	void place(int mode, TrackMap track, int seg) {
		this.track = track;
		driveMode = mode == 4 ? PLAYER : mode;
		flags &= ~0x47;
		drifting = false;
		colliding = false;
		slipAngle = 0;
		airTime = 0;
		lift = 0.0F;
		active = false;
		if (driveMode == PLAYBACK) {
			if ((flags & 0x30) == 0) {
				flags |= 0x60;
			}
			startPlayback();
			return;
		}
		if (driveMode == PLAYER) {
			flags |= 1;
		}
		velocity.z = speed / 3.6F;
		if (seg >= 0 && seg != segment && seg != resetSegment) {
			position = track.getDirection(seg, 0);
			heading = track.getDirection(seg, 1);
			segment = track.wrap(seg);
			velocity.z = 0.0F;
			speed = 0;
		}
		if (seg >= 0) {
			resetSegment = seg;
		}
		yaw = TrackMap.angleOf((int) (heading.x * 4096.0F), (int) (heading.z * 4096.0F));
		travel = yaw;
		direction = new Vec3(heading.x, 0.0F, heading.z);
		direction.normalize();
		prevPosition.copyFrom(position);
		basePosition.copyFrom(position);
		updateModel();
	}

	/**
	 * Starts a recording from where the car stands, room for frames frames of frameSize bytes
	 * (it grows up to RECORD_LIMIT), keeping those up to frame (-1 keeps none). A car playing
	 * back goes back to the start of its recording instead.
	 */
	void startRecording(int frames, int frameSize, int frame) {
		if (driveMode == PLAYBACK) {
			startPlayback();
			return;
		}
		int size = 12 + (frames > 0 ? frames : 1) * frameSize;
		if (record == null || record.length < size) {
			record = new byte[size > RECORD_LIMIT ? RECORD_LIMIT : size];
		}
		recordX = (int) (position.x * 4096.0F);
		recordZ = (int) (position.z * 4096.0F);
		putInt(record, 0, recordX);
		putInt(record, 4, (int) (position.y * 4096.0F));
		putInt(record, 8, recordZ);
		recordLength = 12 + (frame + 1) * 4;
	}

	/**
	 * Picks this frame's actions. The player's car takes actionMask (LEFT, RIGHT, BRAKE: the hand
	 * brake, which steered at speed starts a drift; the car accelerates by itself), a car driving itself steers for the road ahead of it and keeps to a
	 * speed it can take the next bends at, with actionMask added (BRAKE stops it after the
	 * finish). A played back car takes nothing.
	 */
	void control(TrackMap track, Car other, int actionMask) {
		this.track = track;
		colliding = false;
		slideAmount = 0;
		input = 0;
		if (driveMode == PLAYBACK || driveMode == PARKED) {
			return;
		}
		if (driveMode == PLAYER && driverType == 2) {
			input = actionMask;
		} else {
			input = steer(track, other) | actionMask;
		}
		if (!steerable) {
			input &= ~(LEFT | RIGHT);
		}
		if (!controllable) {
			input = input & ~BRAKE | COAST;
		}
	}

	/**
	 * Moves the car one frame (an eighth of a second) along the track, or plays one frame of its
	 * recording. A car that is not running, or is parked, stays put.
	 */
	void move(TrackMap track, Car other) {
		this.track = track;
		if (!running || driveMode == PARKED) {
			return;
		}
		prevPosition.copyFrom(position);
		if (driveMode == PLAYBACK) {
			playFrame();
			return;
		}
		active = false;
		float v = velocity.z;
		float top = topSpeed / 3.6F;
		if (driveMode != PLAYER || driverType != 2) {
			top = top * (160 + aiLevel) / 256.0F;
		}
		int turnInput = ((input & LEFT) != 0 ? 1 : 0) - ((input & RIGHT) != 0 ? 1 : 0);
		boolean brake = (input & BRAKE) != 0;
		// Steering turns the nose; slowly at walking pace.
		float turn = stats[2] * steerRate / 1000.0F * (v < 12.0F ? v / 12.0F : 1.0F);
		if (drifting) {
			turn = turn * 1.4F;
		}
		yaw = yaw + (int) (turnInput * turn) & 4095;
		if (!drifting && brake && turnInput != 0 && v > 14.0F && driveMode == PLAYER && driverType == 2) {
			drifting = true;
			yaw = yaw + turnInput * 60 & 4095;
		}
		// The way of travel follows the nose as far as the tyres hold.
		float grip = 20.0F * gripScale / 128.0F * stats[1] / 256.0F;
		if (drifting) {
			grip = grip * 1.4F;
		}
		int hold = (int) (grip / (8.0F * (v > 1.0F ? v : 1.0F)) * 652.0F);
		int slip = TrackMap.wrapAngle(yaw - travel);
		int follow = drifting ? slip / 6 : slip / 2;
		if (follow > hold) {
			follow = hold;
		} else if (follow < -hold) {
			follow = -hold;
		}
		travel = travel + follow & 4095;
		slip = TrackMap.wrapAngle(yaw - travel);
		if (!drifting && (slip > 260 || slip < -260)) {
			drifting = true;
		} else if (drifting && (!brake && slip < 60 && slip > -60 || v < 6.0F)) {
			drifting = false;
		}
		// Speed: accelerating unless braking, dragged by sliding and by leaving the road.
		if (brake) {
			v -= 0.8F;
		} else if ((input & COAST) == 0) {
			v += stats[0] / 10.0F * (1.0F - v / top);
		} else {
			v -= 0.2F;
		}
		if (drifting) {
			v -= v * Math.abs(slip) / 4096.0F * 0.12F;
		}
		int x = (int) (position.x * 4096.0F);
		int z = (int) (position.z * 4096.0F);
		int half = track.halfWidth(segment);
		if (Math.abs(track.lateral(segment, x, z)) > half) {
			v -= v * 0.05F;
		}
		if (v < 0.0F) {
			v = 0.0F;
		}
		double angle = travel * Math.PI / 2048.0;
		float step = v * 12.5F;
		x += (int) (Math.sin(angle) * step);
		z += (int) (Math.cos(angle) * step);
		segment = track.locate(segment, x, z);
		// Two and a half metres past the road edge the car hits the wall and slides along it.
		int side = track.lateral(segment, x, z);
		int wall = track.halfWidth(segment) + 250;
		if (side > wall || side < -wall) {
			int push = side > 0 ? side - wall : side + wall;
			Vec3 road = track.getDirection(segment, 1);
			int sign = track.reversed ? -1 : 1;
			x -= (int) ((long) (int) (road.z * 4096.0F) * sign * push >> 12);
			z += (int) ((long) (int) (road.x * 4096.0F) * sign * push >> 12);
			// It keeps going the way along the wall it was going.
			travel = TrackMap.angleOf((int) (road.x * 4096.0F), (int) (road.z * 4096.0F));
			if (Math.abs(TrackMap.wrapAngle(travel - (int) (angle * 2048.0 / Math.PI))) > 1024) {
				travel = travel + 2048 & 4095;
			}
			yaw = travel + TrackMap.wrapAngle(yaw - travel) / 2 & 4095;
			slip = TrackMap.wrapAngle(yaw - travel);
			angle = travel * Math.PI / 2048.0;
			slideAmount = (int) (v * 3.6F) >> 2;
			v = v * 0.85F;
			colliding = true;
		}
		// Height: held on the road unless it falls away faster than the car drops.
		int ground = track.height(segment, x, z);
		int y = (int) (position.y * 4096.0F);
		lift -= 9.8F / 8.0F;
		int fall = y + (int) (lift * 12.5F);
		if (fall > ground) {
			y = fall;
			airTime++;
		} else {
			if (airTime == 0) {
				lift = (ground - y) / 12.5F;
			} else {
				lift = 0.0F;
			}
			y = ground;
			airTime = 0;
		}
		velocity.z = v;
		position.set(x / 4096.0F, y / 4096.0F, z / 4096.0F);
		heading.set((float) Math.sin(yaw * Math.PI / 2048.0), 0.0F, (float) Math.cos(yaw * Math.PI / 2048.0));
		direction.set((float) Math.sin(angle), 0.0F, (float) Math.cos(angle));
		slipAngle = slip;
		setSpeed(v);
		if (Math.abs(side) <= half && track.sideOf(segment, (int) (heading.x * 4096.0F), (int) (heading.z * 4096.0F), 1) > 0) {
			resetSegment = segment;
		}
		basePosition.copyFrom(position);
		updateModel();
		recordFrame();
	}

	/** Pushes the two cars apart when they touch; the one behind loses speed. Accepts null. */
	void collide(Car other) {
		if (other == null || !collidable || !other.collidable || driveMode == PLAYBACK || other.driveMode == PLAYBACK) {
			return;
		}
		int dx = (int) ((other.position.x - position.x) * 4096.0F);
		int dz = (int) ((other.position.z - position.z) * 4096.0F);
		int reach = 220;
		if (dx > reach || dx < -reach || dz > reach || dz < -reach) {
			return;
		}
		int distance = (int) Math.sqrt(dx * dx + dz * dz);
		if (distance >= reach) {
			return;
		}
		if (distance == 0) {
			dx = 1;
			distance = 1;
		}
		int push = (reach - distance) >> 1;
		float px = (float) dx * push / distance / 4096.0F;
		float pz = (float) dz * push / distance / 4096.0F;
		position.x -= px;
		position.z -= pz;
		other.position.x += px;
		other.position.z += pz;
		Car behind = dx * direction.x + dz * direction.z > 0 ? this : other;
		int impact = Math.abs(speed - other.speed) + (reach - distance) / 10;
		behind.velocity.z = behind.velocity.z * 0.9F;
		colliding = true;
		other.colliding = true;
		slideAmount = impact;
		other.slideAmount = impact;
	}

	/** Builds the model transform: the car's place, its heading and its lean in a slide. */
	void updateModel() {
		float roll = 0.0F;
		if (animated) {
			roll = -slipAngle * rollScale / 256.0F;
			if (roll > 8.0F) {
				roll = 8.0F;
			} else if (roll < -8.0F) {
				roll = -8.0F;
			}
		}
		double a = yaw * Math.PI / 2048.0;
		double r = roll * Math.PI / 180.0;
		float c = (float) Math.cos(a);
		float s = (float) Math.sin(a);
		float cr = (float) Math.cos(r);
		float sr = (float) Math.sin(r);
		float[] m = {c * cr, -c * sr, s, position.x, sr, cr, 0.0F, position.y, -s * cr, s * sr, c, position.z, 0.0F, 0.0F, 0.0F, 1.0F};
		transform.set(m);
	}

	/** Readies the model for this frame's view: its translation becomes relative to the track's camera origin. */
	void draw(TrackMap track) {
		float[] m = new float[16];
		transform.get(m);
		m[3] = position.x - track.cameraOrigin.x;
		m[7] = position.y - track.cameraOrigin.y;
		m[11] = position.z - track.cameraOrigin.z;
		transform.set(m);
	}

	/** A copy of the recording so far (just its header when nothing was recorded). */
	byte[] saveRecording() {
		if (record == null || recordLength < 12) {
			record = new byte[12];
			putInt(record, 0, (int) (position.x * 4096.0F));
			putInt(record, 4, (int) (position.y * 4096.0F));
			putInt(record, 8, (int) (position.z * 4096.0F));
			recordLength = 12;
		}
		byte[] copy = new byte[recordLength];
		System.arraycopy(record, 0, copy, 0, recordLength);
		return copy;
	}

	/** Takes a recording to play back when the car is next placed with PLAYBACK. */
	void loadRecording(byte[] data) {
		record = data;
		recordLength = data.length;
	}

	static void setVisible(Car car, boolean on) {
		car.visible = on;
	}

	static void setCollidable(Car car, boolean on) {
		car.collidable = on;
	}

	static void setControllable(Car car, boolean on) {
		car.controllable = on;
	}

	static void setSteerable(Car car, boolean on) {
		car.steerable = on;
	}

	static void setAnimated(Car car, boolean on) {
		car.animated = on;
	}

	static boolean isVisible(Car car) {
		return car.visible;
	}

	/** Whether the car has its wheels on the road. */
	static boolean isOnGround(Car car) {
		return car.airTime == 0;
	}

	/** Sets the top speed, km/h. */
	static void setTopSpeed(Car car, short topSpeed) {
		car.topSpeed = topSpeed;
	}

	/** Frames the car has been off the ground. */
	static int getAirTime(Car car) {
		return car.airTime;
	}

	/** 0 when not drifting, 1 drifting with the nose to the left of the way it moves, 2 to the right. */
	static int getDriftType(Car car) {
		if (!car.drifting) {
			return 0;
		}
		return car.slipAngle > 0 ? 1 : 2;
	}

	/** The car's own velocity in metres per second, z forward; set z for a rolling start. */
	static Vec3 getVelocity(Car car) {
		return car.velocity;
	}

	static void setVelocity(Car car, Vec3 velocity) {
		car.velocity.copyFrom(velocity);
	}

	/** The steering and speed of a car driving itself (see control). */
	private int steer(TrackMap track, Car other) {
		int sign = track.reversed ? -1 : 1;
		float v = velocity.z;
		int look = 2 + (int) (v / 6.0F);
		int target = segment + look * sign;
		Vec3 point = track.getDirection(target, 0);
		int half = track.halfWidth(target);
		int lane = 0;
		if (other != null && other.driveMode != PLAYBACK) {
			int gap = track.distance(segment, other.segment);
			int otherSide = track.lateral(other.segment, (int) (other.position.x * 4096.0F), (int) (other.position.z * 4096.0F));
			if (gap >= 0 && gap <= look + 2) {
				lane = otherSide > 0 ? -half / 2 : half / 2;
			}
		}
		Vec3 road = track.getDirection(target, 1);
		int tx = (int) (point.x * 4096.0F) + (int) (road.z * sign * lane);
		int tz = (int) (point.z * 4096.0F) - (int) (road.x * sign * lane);
		int want = TrackMap.angleOf(tx - (int) (position.x * 4096.0F), tz - (int) (position.z * 4096.0F));
		int error = TrackMap.wrapAngle(want - yaw);
		int bits = 0;
		int full = stats[2] > 0 ? stats[2] : 1;
		steerRate = Math.min(1000, Math.abs(error) * 1000 / full);
		if (error > 4) {
			bits |= LEFT;
		} else if (error < -4) {
			bits |= RIGHT;
		}
		// Speed the next bends allow: sqrt(grip * radius), radius from the sharpest turn ahead.
		int sharpest = 0;
		int length = 800;
		for (int i = 0; i < look + 4; i++) {
			int s = track.wrap(segment + i * sign);
			int t = Math.abs(track.turnAhead(s, 1));
			if (t > sharpest) {
				sharpest = t;
				length = track.vertices[s * 16 + 13];
			}
		}
		float top = topSpeed / 3.6F * (160 + aiLevel) / 256.0F;
		float limit = top;
		if (sharpest > 0) {
			float radius = length * 6.52F / sharpest;
			limit = (float) Math.sqrt(18.0F * gripScale / 128.0F * radius) * (160 + aiLevel) / 256.0F;
		}
		if (v > limit + 2.0F && error < 200 && error > -200) {
			bits |= BRAKE;
		} else if (v > limit) {
			bits |= COAST;
		}
		return bits;
	}

	/** Speed, gear and revs from v metres per second. */
	private void setSpeed(float v) {
		speed = (int) (v * 3.6F + 0.5F);
		float top = topSpeed / 3.6F;
		float share = top > 0.0F ? v * 5.0F / top : 0.0F;
		tier = share >= 4.0F ? 4 : (int) share;
		rpm = 1000 + (int) ((share - tier) * 6000.0F) + (tier > 0 ? 1000 : 0);
		if (drifting) {
			rpm += 800;
		}
	}

	/** Goes to the start of the recording: its first place and heading. */
	private void startPlayback() {
		cursor = 12;
		if (record == null || recordLength < 12) {
			flags = 1;
			return;
		}
		recordX = readInt(record, 0);
		recordZ = readInt(record, 8);
		position = new Vec3(recordX / 4096.0F, readInt(record, 4) / 4096.0F, recordZ / 4096.0F);
		prevPosition.copyFrom(position);
		basePosition.copyFrom(position);
		if (recordLength >= 16) {
			yaw = (record[14] & 0xFF) << 4;
		}
		travel = yaw;
		heading = new Vec3((float) Math.sin(yaw * Math.PI / 2048.0), 0.0F, (float) Math.cos(yaw * Math.PI / 2048.0));
		direction = new Vec3(heading.x, 0.0F, heading.z);
		if (track != null) {
			segment = track.locate(segment, recordX, recordZ);
		}
		speed = 0;
		velocity.z = 0.0F;
		updateModel();
	}

	/** Plays one recorded frame; when none is left the car stops and flags becomes 1. */
	private void playFrame() {
		if (record == null || cursor + 4 > recordLength) {
			flags = 1;
			running = false;
			return;
		}
		int dx = record[cursor] << 3;
		int dz = record[cursor + 1] << 3;
		yaw = (record[cursor + 2] & 0xFF) << 4;
		int bits = record[cursor + 3] & 0xFF;
		cursor += 4;
		recordX += dx;
		recordZ += dz;
		if (dx * dx + dz * dz > 256) {
			travel = TrackMap.angleOf(dx, dz);
		}
		segment = track.locate(segment, recordX, recordZ);
		position.set(recordX / 4096.0F, track.height(segment, recordX, recordZ) / 4096.0F, recordZ / 4096.0F);
		heading.set((float) Math.sin(yaw * Math.PI / 2048.0), 0.0F, (float) Math.cos(yaw * Math.PI / 2048.0));
		direction.set((float) Math.sin(travel * Math.PI / 2048.0), 0.0F, (float) Math.cos(travel * Math.PI / 2048.0));
		slipAngle = TrackMap.wrapAngle(yaw - travel);
		drifting = (bits & 0x80) != 0;
		colliding = (bits & 0x40) != 0;
		velocity.z = ((bits & 0x3F) << 2) / 3.6F;
		setSpeed(velocity.z);
		basePosition.copyFrom(position);
		updateModel();
	}

	/** Appends this frame to the recording, if one was started and there is room. */
	private void recordFrame() {
		if (record == null || recordLength < 12) {
			return;
		}
		if (recordLength + 4 > record.length) {
			if (record.length >= RECORD_LIMIT) {
				return;
			}
			byte[] larger = new byte[Math.min(record.length * 2, RECORD_LIMIT)];
			System.arraycopy(record, 0, larger, 0, recordLength);
			record = larger;
			if (recordLength + 4 > record.length) {
				return;
			}
		}
		int dx = (int) (position.x * 4096.0F) - recordX;
		int dz = (int) (position.z * 4096.0F) - recordZ;
		dx = Math.max(-128, Math.min(127, (dx + (dx >= 0 ? 4 : -4)) / 8));
		dz = Math.max(-128, Math.min(127, (dz + (dz >= 0 ? 4 : -4)) / 8));
		recordX += dx << 3;
		recordZ += dz << 3;
		record[recordLength] = (byte) dx;
		record[recordLength + 1] = (byte) dz;
		record[recordLength + 2] = (byte) (yaw >> 4);
		record[recordLength + 3] = (byte) (Math.min(63, speed >> 2) | (colliding ? 0x40 : 0) | (drifting ? 0x80 : 0));
		recordLength += 4;
	}

	private static void putInt(byte[] data, int pos, int value) {
		data[pos] = (byte) (value >> 24);
		data[pos + 1] = (byte) (value >> 16);
		data[pos + 2] = (byte) (value >> 8);
		data[pos + 3] = (byte) value;
	}

	private static int readInt(byte[] data, int pos) {
		return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
	}
}
