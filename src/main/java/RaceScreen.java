/*
 * Places the race cars on the grid and picks and aims the race camera for each frame, using M3G
 * transforms. Race setup places the one or two cars through setCameraTarget, which also resets the
 * camera rig, and then builds a first view through updateCameraShot. updateCameraShot and
 * updateFollowCamera share one pattern: they move track.cameraOrigin, rewrite each car's world
 * translation relative to that origin, then aim the rig with points expressed relative to the
 * origin. Values switch between floats and fixed-point integers where 4096 stands for 1.0 and
 * products are scaled back with >> 12.
 */
import javax.microedition.m3g.Transform;

public class RaceScreen implements GameScreen {

    int alpha = 255;
    /**
     * Track position recorded by the last camera update; a type 0/1 camera segment whose column 8
     * is 1 replaces it with the segment's anchor position.
     */
    private int clockBase;
    public static int screenWidth;
    int alphaMin = 0;
    public boolean dirty2 = false;
    public static int centerX;
    public static int centerY;
    public int mode2;
    String[] lines;
    String[] altLines;
    int lineCount;
    private int difficulty;
    private int pending;
    private int cameraSpeed;
    private int animPhase;
    private int introState;
    /**
     * Rig that every shot aims through setView, setViewRolled and setZoom; it is reset whenever
     * the cars are placed again or a new camera segment starts.
     */
    private CameraRig cameraRef;
    /**
     * cars[0] is dereferenced everywhere and must be non-null; cars[1] is optional, and the camera
     * loops only touch slots 0 and 1.
     */
    private Car[] cars;
    private boolean animating;
    private boolean dirty;
    /**
     * Selects the grid layout in applyModeCamera; in modes 1 and 2, applyCarFlags clears the
     * second car's flags.
     */
    private int mode;
    /**
     * Camera segment used by updateFollowCamera; a negative value means none is chosen yet, so the
     * next call takes segment 1 and treats it as a new zone.
     */
    private int segmentIndex;
    private int shotStep;
    /**
     * Read by updateFollowCamera: 1 pins segment 0, 2 to 4 switch to shots 0 to 2 of
     * updateCameraShot, and any other value follows the track's time-ranged segments.
     */
    private int cameraPreset;
    private int cameraPitch;
    private int cameraYawTarget;
    private int shotDuration;
    private int shotPhase;
    private boolean shotDone;
    private int bonusStep;
    /**
     * Rows are indexed by animPhase; column 2 holds the steering key read in mode 2 of
     * applyModeCamera.
     */
    private final short[][] cameraKeys;
    private int pendingSound;
    private int blinkCount;
    /**
     * Y-axis rotation built when a type 2 camera segment starts; later frames of that segment
     * reuse it to turn the car's heading.
     */
    private Transform rotation;
    /**
     * Camera point kept between frames; it is created on first use and then rebuilt or eased by
     * updateFollowCamera.
     */
    private Vec3 focusPoint;
    private boolean hudVisible;
    private Track track;
    int camera_X0;
    int camera_Y0;
    private int camera_angle;
    int soundId;

    /**
     * Prepares the grid for the current mode: it marks only the first checkpoint as active, takes
     * the yaw target from that checkpoint, places the cars near track.startX and finally records a
     * fixed-point point ahead of the lead car. It needs at least one checkpoint and a non-null
     * cars[0].
     */
    private void applyModeCamera() {
        this.bonusStep = 0;
        this.cameraPitch = -320;
        this.camera_angle = 0;
        this.cameraYawTarget = Track.getCheckpoints(track)[0][1];
        // Column 2 works as an active flag: checkpoint 0 gets 1 and the loop clears every later
        // one, so a repeated setup starts from the same state.
        Track.getCheckpoints(track)[0][2] = 1;
        for (int i = 1; i < Track.getCheckpoints(track).length; ++i) {
            Track.getCheckpoints(track)[i][2] = 0;
        }
        int targetX = track.startX;
        this.applyCarFlags();
        // The last two arguments go to placeNode for cars[0] and cars[1]; in case 1 the second car
        // gets 0 when there is no second car and 2 otherwise.
        switch (this.mode) {
            case 0: {
                this.setCameraTarget(targetX, 3, 1);
                break;
            } case 1: {
                if (this.cars[1] == null) {
                    this.setCameraTarget(targetX, 3, 0);
                    break;
                }
                this.setCameraTarget(targetX, 3, 2);
                break;
            } case 2: {
                // Mode 2 places only the lead car directly, without the reset of node, offset and
                // speed and without the rig reset that setCameraTarget does.
                this.cameraPitch = -150;
                short steering = this.cameraKeys[this.animPhase][2];
                boolean hasSteering = steering != 0;
                this.placeNode(this.cars[0], targetX, 4, null, 0);
                if (hasSteering) {
                    // A non-zero key steers and activates the car; a key of 2048 gives an
                    // accumulated z of 2048 * 1113 / 4096 = 556.5. A zero key leaves the car
                    // inactive.
                    Car.getAccum(this.cars[0]).z = steering * 1113 / 4096.0f;
                    this.cars[0].active = true;
                    break;
                }
                this.cars[0].active = false;
                break;
            } case 3: {
                this.setCameraTarget(targetX, 3, 0);
                break;
            } case 4: {
                this.setCameraTarget(targetX, 3, 1);
                break;
            } case 5: {
                this.setCameraTarget(targetX, 1, 1);
                break;
            } case 6: {
                this.cameraPitch = -150;
                this.setCameraTarget(targetX, 1, 1);
                break;
            }
            default:
                break;
        }
        Car car = this.cars[0];
        // The direction is scaled by 10000 in fixed point: position.x 1.0 and direction.x 0.5 give
        // 4096 + (2048 * 10000 >> 12) = 9096.
        this.overlayX = (int)(car.position.x * 4096.0f) + ((int)(car.direction.x * 4096.0f) * 10000 >> 12);
        this.overlayY = (int)(car.position.z * 4096.0f) + ((int)(car.direction.z * 4096.0f) * 10000 >> 12);
    }

    private int overlayX;
    private int overlayY;
    /**
     * Returns the race to its starting state. It places the cars again at the lead car's node,
     * kept away from the track end, and re-enables every car. It builds the first shot and clears
     * the shot, blink, sound and cell state. difficulty is passed as the shot op, so its value
     * decides which case of updateCameraShot runs first.
     */
    private void resetRace() {
        this.pending = -300;
        this.cameraSpeed = 1;
        int carX = this.cars[0].nodeIndex;
        // Keeps the grid at least 10 nodes short of endX on the side that matches the driving
        // direction: with endX 200, node 195 becomes 190; mirrored with endX 50, node 55 becomes
        // 60.
        if (this.track.mirrored) {
            if (carX < this.track.endX + 10) {
                carX = this.track.endX + 10;
            }
        } else if (carX > this.track.endX - 10) {
            carX = this.track.endX - 10;
        }
        this.setCameraTarget(carX, 3, 1);
        if (this.introState == 0) {
            MainCanvas.playSound(2, 1);
        }
        // Added to the previous value rather than assigned, so the result depends on what the yaw
        // target held before.
        this.cameraYawTarget += 6000;
        int totalValue = 0;
        // Sums column 1 of all checkpoints; a sum of 1500 gives each car (1500 + 500) / 10 = 200
        // as its first prepareStart argument.
        for (int i = 0; i < Track.getCheckpoints(track).length; ++i) {
            totalValue += Track.getCheckpoints(track)[i][1];
        }
        for (int i = 0; i < this.cars.length; ++i) {
            Car car = this.cars[i];
            // Unlike the camera loops, this loop walks the whole array and skips empty slots.
            if (car == null) continue;
            Car.setVisible(this.cars[i], true);
            car.prepareStart((totalValue + 500) / 10, 4, -1);
            Car.setSteerable(car, true);
            Car.setCollidable(car, true);
            Car.setControllable(car, true);
            Car.setAnimated(car, true);
        }
        // Must follow the placement above, because every shot reads cars[0]'s position, direction
        // and track position.
        this.updateCameraShot(this.difficulty, 0);
        this.hudVisible = true;
        this.dirty = true;
        this.shotDone = false;
        this.shotPhase = 0;
        this.pendingSound = -1;
        this.shotDuration = -1;
        this.shotStep = 0;
        Track.setArrowFlag(this.track, 0);
        Track.setDrawOffset(this.track, 0);
        this.blinkCount = 0;
        this.camera_X0 = 0;
        this.camera_Y0 = 0;
        this.soundId = -1;
        // Clears the cell table before the single start cell is added; its y argument is 70 pixels
        // above the vertical middle of the view.
        this.resetCells();
        this.allocCell(-1, 38, 2, -1, (MainCanvas.viewHeight >> 1) - 40 - 30, 28, 32, 522);
        // Set only in animation phase 0 of modes 0 and 2; in every other case the flag keeps its
        // previous value.
        if (this.mode == 2 && this.animPhase == 0 || this.mode == 0 && this.animPhase == 0) {
            this.track.hasExtra = true;
        }
        this.track.curIndex = 0;
        this.track.prevIndex = -1;
        this.camera_angle = 0;
    }

    /**
     * Gives the lead car flag group 48 and the second car 48, or 0 in modes 1 and 2.
     * setCameraTarget tests bit 0x20 of the second car's flags, so clearing them in those modes
     * puts both cars at the same placement offset.
     */
    private void applyCarFlags() {
        int topGroup = 48;
        int bottomGroup = 48;
        switch (this.mode) {
            case 1: {
                bottomGroup = 0;
                break;
            } case 2: {
                bottomGroup = 0;
                break;
            }
            default:
                break;
        }
        if (this.cars[1] != null) {
            this.cars[1].flags = bottomGroup;
        }
        if (this.cars[0] != null) {
            this.cars[0].flags = topGroup;
        }
    }

    /**
     * Places both cars at targetX with zero for both placement arguments.
     */
    private void focusOn(int targetX) {
        this.setCameraTarget(targetX, 0, 0);
    }

    /**
     * Places the cars at node targetX rather than moving the camera directly. Each car loses its
     * node, offset, speed and active state and is passed to placeNode, cars[0] with speedRatio and
     * cars[1] with mode2Arg. The rig is reset after placement, and cars[0] must be non-null.
     */
    private void setCameraTarget(int targetX, int speedRatio, int mode2Arg) {
        this.applyCarFlags();
        Car car = this.cars[0];
        Car car1 = this.cars[1];
        // With a second car whose flags hold 0x20 (as group 48 does), cars[1] gets offset +150 and
        // cars[0] gets -150; otherwise both get 0.
        boolean lead = false;
        if (car1 == null) {
            lead = true;
        } else if ((car1.flags & 0x20) == 0) {
            lead = true;
        }
        if (car1 != null) {
            car1.nodeIndex = -1;
            car1.offset = 0;
            car1.active = false;
            car1.speed = 0;
            this.placeNode(this.cars[1], targetX, mode2Arg, null, lead ? 0 : 150);
        }
        car.nodeIndex = -1;
        car.offset = 0;
        car.active = false;
        car.speed = 0;
        this.placeNode(this.cars[0], targetX, speedRatio, null, lead ? 0 : -150);
        this.cameraRef.reset();
    }

    /**
     * Builds one camera view for op: -1 a roadside view, -2 and -3 the segment-driven follow
     * camera, -4 a chase view at the rig's current height, 0 to 2 three car-relative views. Each
     * case moves track.cameraOrigin, rewrites both cars' translations relative to it and aims the
     * rig with points relative to the origin. value is not read.
     */
    private void updateCameraShot(int op, int value) {
        Car car = this.cars[0];
        Vec3 hintVec = new Vec3();
        // Recorded before the switch; ops -2 and -3 overwrite it inside updateFollowCamera.
        this.clockBase = car.trackPosition;
        this.animating = true;
        switch (op) {
            case -1: {
                this.animating = false;
                Vec3 carPos = this.track.segmentPoint(car.trackPosition, 1);
                Vec3 roadDir = this.track.segmentPoint(car.trackPosition, 0);
                // Lifts the origin 100 fixed-point units (100/4096) above the road point.
                roadDir.y += 0.024414062f;
                int sideOffset = 480;
                this.track.cameraOrigin.x = roadDir.x;
                this.track.cameraOrigin.y = roadDir.y;
                this.track.cameraOrigin.z = roadDir.z;
                int i = 0;
                while (i < 2) {
                    if (this.cars[i] != null) {
                        float[] world = new float[16];
                        // M3G returns the matrix in row-major order, so elements 3, 7 and 11 are
                        // the translation; only those change and the rotation stays as it was.
                        this.cars[i].worldTransform.get(world);
                        world[3] = (this.cars[i].position.x - this.track.cameraOrigin.x) * 1.0f;
                        world[7] = (this.cars[i].position.y - this.track.cameraOrigin.y) * 1.0f;
                        world[11] = (this.cars[i].position.z - this.track.cameraOrigin.z) * 1.0f;
                        this.cars[i].worldTransform.set(world);
                    }
                    ++i;
                }
                this.cameraRef.setZoom(0.009765625f, 4.8828125f, 85.0f);
                roadDir.x = 0.0f;
                roadDir.y = 0.0f;
                roadDir.z = 0.0f;
                // The first point lies 480 units along the segmentPoint type 1 vector and 110
                // units up; the second point is the origin itself.
                int dx = (int)(carPos.x * 4096.0f) * sideOffset >> 12;
                int dz = (int)(carPos.z * 4096.0f) * sideOffset >> 12;
                this.cameraRef.setView(roadDir.x + (float)dx / 4096.0f, roadDir.y + 0.026855469f, roadDir.z + (float)dz / 4096.0f, roadDir.x, roadDir.y, roadDir.z);
                break;
            }
            // Falls through into -3 after clearing the preset and the segment, so the follow
            // camera starts again at segment 1 as a new zone.
            case -2: {
                this.cameraPreset = 0;
                this.segmentIndex = -1;
            }
            case -3: {
                try {
                    this.updateFollowCamera(car.trackPosition);
                    // Hides the lead car only under preset 3; an exception from the follow camera
                    // is printed and swallowed, and the frame carries on.
                    Car.setVisible(car, this.cameraPreset != 3);
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            }
            case -4: {
                Vec3 roadPos = car.direction;
                Vec3 pos2 = new Vec3();
                pos2.x = car.position.x;
                pos2.y = car.position.y;
                pos2.z = car.position.z;
                // s is the rig's current height in fixed point; when the car's height above the
                // origin plus 700 exceeds it, the height rises by 10 units on that frame.
                int s = (int)(this.cameraRef.position.y * 4096.0f);
                int car_y = (int)((car.position.y - this.track.cameraOrigin.y) * 4096.0f);
                this.cameraRef.setZoom(0.061035156f, 4.8828125f, 85.0f);
                this.track.cameraOrigin.x = pos2.x;
                this.track.cameraOrigin.y = pos2.y;
                this.track.cameraOrigin.z = pos2.z;
                int idx = 0;
                while (idx < 2) {
                    if (this.cars[idx] != null) {
                        float[] world = new float[16];
                        this.cars[idx].worldTransform.get(world);
                        world[3] = this.cars[idx].position.x - this.track.cameraOrigin.x;
                        world[7] = this.cars[idx].position.y - this.track.cameraOrigin.y;
                        world[11] = this.cars[idx].position.z - this.track.cameraOrigin.z;
                        this.cars[idx].worldTransform.set(world);
                    }
                    ++idx;
                }
                pos2.x = 0.0f;
                pos2.y = 0.0f;
                pos2.z = 0.0f;
                // The first point trails 530 units behind the car along its direction, the second
                // is 200 units above the car, and the roll is speed / -4.
                int farDir = (int)(roadPos.x * 4096.0f) * 530 >> 12;
                int farDistance = (int)(roadPos.z * 4096.0f) * 530 >> 12;
                this.cameraRef.setViewRolled(pos2.x - (float)farDir / 4096.0f, (s + (car_y + 700 > s ? 10 : 0)) / 4096.0f, pos2.z - (float)farDistance / 4096.0f, pos2.x, pos2.y + 0.048828125f, pos2.z, car.speed / -4);
                break;
            }
            case 0: {
                Vec3 carPos = car.direction;
                Vec3 roadPos = car.position;
                this.absValue(car.speed);
                int forwardOffset = 350;
                int distance = 710;
                hintVec.x = carPos.x;
                hintVec.z = carPos.z;
                hintVec.y = 0.0f;
                hintVec.normalize();
                // The origin lies 350 units ahead of the car and 60 units up; position.x 1.0 and
                // direction.x 0.5 give car_x = 4096 + (2048 * 350 >> 12) = 4270.
                int car_x = (int)(roadPos.x * 4096.0f) + ((int)(carPos.x * 4096.0f) * forwardOffset >> 12);
                int car_z = (int)(roadPos.z * 4096.0f) + ((int)(carPos.z * 4096.0f) * forwardOffset >> 12);
                int car_y = (int)(roadPos.y * 4096.0f) + 60 + 0;
                // The heading is flattened and normalized, so the 710-unit backward offset stays
                // level on slopes; the first point is also 125 units up, and the roll is speed /
                // 3.
                int dx = (int)(hintVec.x * 4096.0f) * -distance >> 12;
                int dz = (int)(hintVec.z * 4096.0f) * -distance >> 12;
                int dy = 125;
                this.cameraRef.setZoom(0.012207031f, 4.8828125f, 85.0f);
                this.track.cameraOrigin.x = (float)car_x / 4096.0f;
                this.track.cameraOrigin.y = (float)car_y / 4096.0f;
                this.track.cameraOrigin.z = (float)car_z / 4096.0f;
                int idx = 0;
                while (idx < 2) {
                    if (this.cars[idx] != null) {
                        float[] world = new float[16];
                        this.cars[idx].worldTransform.get(world);
                        world[3] = (this.cars[idx].position.x - this.track.cameraOrigin.x) * 1.0f;
                        world[7] = (this.cars[idx].position.y - this.track.cameraOrigin.y) * 1.0f;
                        world[11] = (this.cars[idx].position.z - this.track.cameraOrigin.z) * 1.0f;
                        this.cars[idx].worldTransform.set(world);
                    }
                    ++idx;
                }
                int baseYaw = 0;
                int basePitch = 0;
                int tilt = 0;
                this.cameraRef.setViewRolled((tilt + dx) / 4096.0f, (basePitch + dy) / 4096.0f, (baseYaw + dz) / 4096.0f, tilt / 4096.0f, basePitch / 4096.0f, baseYaw / 4096.0f, car.speed / 3);
                break;
            }
            case 1: {
                Vec3 roadDir = car.direction;
                Vec3 carPos = new Vec3();
                carPos.x = car.position.x;
                carPos.y = car.position.y;
                carPos.z = car.position.z;
                // Cases 1 and 2 call computeGridSize here where the other cases call setZoom.
                this.computeGridSize(0.012207031f, 4.8828125f, 85.0f);
                int shiftDecrease = 2;
                this.track.cameraOrigin.x = carPos.x;
                this.track.cameraOrigin.y = carPos.y;
                this.track.cameraOrigin.z = carPos.z;
                float scale = 1.0f;
                int idx = 0;
                while (idx < 2) {
                    if (this.cars[idx] != null) {
                        float[] world = new float[16];
                        this.cars[idx].worldTransform.get(world);
                        world[3] = (this.cars[idx].position.x - this.track.cameraOrigin.x) * scale;
                        world[7] = (this.cars[idx].position.y - this.track.cameraOrigin.y) * scale;
                        world[11] = (this.cars[idx].position.z - this.track.cameraOrigin.z) * scale;
                        this.cars[idx].worldTransform.set(world);
                    }
                    ++idx;
                }
                carPos.x = 0.0f;
                carPos.y = 0.0f;
                carPos.z = 0.0f;
                // Blend the new eye height with the camera's current height
                int s = (((int)(carPos.y * 4096.0f) + 100) * (10 - shiftDecrease) + (int)this.cameraRef.position.y * shiftDecrease) / 10;
                // The second point is 500 units ahead along the car's direction and 100 units
                // above the origin.
                int dx = (int)(roadDir.x * 4096.0f) * 500 >> 12;
                int dz = (int)(roadDir.z * 4096.0f) * 500 >> 12;
                this.cameraRef.setView(carPos.x, s / 4096.0f, carPos.z, carPos.x + (float)dx / 4096.0f, carPos.y + 0.024414062f, carPos.z + (float)dz / 4096.0f);
                break;
            }
            case 2: {
                Vec3 roadAhead = car.direction;
                Vec3 carPos = new Vec3();
                // Speed pushes the second point further ahead and lower: speed 80 gives pitchTilt
                // 680 and distance 60, and speed 200 brings the height to 0. The first point sits
                // 500 units behind and 300 up, and the roll is speed / 4.
                int absSpeed = this.absValue(car.speed);
                int pitchTilt = 600 + absSpeed;
                int baseElevation = 100;
                int distance = baseElevation - (absSpeed >> 1);
                carPos.x = car.position.x;
                carPos.y = car.position.y;
                carPos.z = car.position.z;
                this.computeGridSize(0.012207031f, 3.6621094f, 85.0f);
                this.track.cameraOrigin.x = carPos.x;
                this.track.cameraOrigin.y = carPos.y;
                this.track.cameraOrigin.z = carPos.z;
                int idx = 0;
                while (idx < 2) {
                    if (this.cars[idx] != null) {
                        float[] world = new float[16];
                        this.cars[idx].worldTransform.get(world);
                        world[3] = (this.cars[idx].position.x - this.track.cameraOrigin.x) * 1.0f;
                        world[7] = (this.cars[idx].position.y - this.track.cameraOrigin.y) * 1.0f;
                        world[11] = (this.cars[idx].position.z - this.track.cameraOrigin.z) * 1.0f;
                        this.cars[idx].worldTransform.set(world);
                    }
                    ++idx;
                }
                carPos.x = 0.0f;
                carPos.y = 0.0f;
                carPos.z = 0.0f;
                int dx = (int)(roadAhead.x * 4096.0f) * 500 >> 12;
                int dz = (int)(roadAhead.z * 4096.0f) * 500 >> 12;
                int elX = (int)(roadAhead.x * 4096.0f) * pitchTilt >> 12;
                int elZ = (int)(roadAhead.z * 4096.0f) * pitchTilt >> 12;
                this.cameraRef.setViewRolled(carPos.x - (float)dx / 4096.0f, carPos.y + 0.07324219f, carPos.z - (float)dz / 4096.0f, carPos.x + (float)elX / 4096.0f, carPos.y + (float)distance / 4096.0f, carPos.z + (float)elZ / 4096.0f, car.speed / 4);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Picks a camera segment from the track's table for gameTime and applies it. Each row has a
     * type in column 0 and a time range in columns 1 and 2; the type decides how the other columns
     * are read. A change of segment resets the rig and rebuilds the segment's start state.
     * Otherwise the stored focusPoint is reused and eased from frame to frame.
     */
    private void updateFollowCamera(int gameTime) {
        this.clockBase = gameTime;
        this.animating = false;
        if (this.focusPoint == null) {
            this.focusPoint = new Vec3();
        }
        int idx;
        // With no segment yet, segment 1 is forced; preset 1 pins segment 0; presets 2 to 4 leave
        // the segment table alone.
        if (this.segmentIndex < 0) {
            idx = 1;
        } else if (this.cameraPreset == 1) {
            idx = 0;
        } else {
            if (this.cameraPreset == 2) {
                this.updateCameraShot(0, 0);
                return;
            }
            if (this.cameraPreset == 3) {
                this.updateCameraShot(1, 0);
                return;
            }
            if (this.cameraPreset == 4) {
                this.updateCameraShot(2, 0);
                return;
            }
            idx = this.segmentIndex;
            // Look ahead for the camera segment that covers the current time
            if (Track.getCameraSegments(this.track)[idx][1] > gameTime || Track.getCameraSegments(this.track)[idx][2] < gameTime) {
                // Only later rows are searched; if none of them covers gameTime, idx stays on the
                // current segment.
                int j = idx + 1;
                while (j < Track.getCameraSegments(this.track).length) {
                    int[] seg = Track.getCameraSegments(this.track)[j];
                    if (seg[1] <= gameTime && gameTime <= seg[2]) {
                        idx = j;
                        break;
                    }
                    ++j;
                }
            }
            // Segment 2 takes over whenever its range covers gameTime, even after a match was
            // found above.
            if (Track.getCameraSegments(this.track)[2][1] <= gameTime && Track.getCameraSegments(this.track)[2][2] >= gameTime) {
                idx = 2;
            }
        }
        boolean newZone = idx != this.segmentIndex;
        int[] info = Track.getCameraSegments(this.track)[idx];
        Car car = this.cars[0];
        if (newZone) {
            this.segmentIndex = idx;
            this.cameraRef.reset();
        }
        // A null row leaves only the rig reset done above.
        if (info == null) {
            return;
        }
        switch (info[0]) {
            case 0: 
            case 1: {
                // Types 0 and 1: column 3 is a track position and columns 4 to 6 a fixed-point
                // offset for the anchor, column 7 a weight and column 8 a mode.
                int weight = info[7];
                Vec3 lookAt = new Vec3();
                Vec3 forward = new Vec3();
                if (newZone) {
                    this.focusPoint = this.track.segmentPoint(info[3], 0);
                    this.focusPoint.x = this.focusPoint.x + (float)info[4] / 4096.0f;
                    this.focusPoint.y = this.focusPoint.y + (float)info[5] / 4096.0f;
                    this.focusPoint.z = this.focusPoint.z + (float)info[6] / 4096.0f;
                    this.cameraRef.setZoom(0.024414062f, 4.8828125f, 85.0f);
                }
                // y uses a shift of 8 where x and z use 9, so the offset counts twice as much
                // vertically: direction 0.5 and offset 10 give 40 on x but 80 on y.
                int car_x = (int)(car.basePosition.x * 4096.0f) + ((int)(car.direction.x * 4096.0f) * car.offset >> 9);
                int car_y = (int)(car.basePosition.y * 4096.0f) + ((int)(car.direction.y * 4096.0f) * car.offset >> 8);
                int car_z = (int)(car.basePosition.z * 4096.0f) + ((int)(car.direction.z * 4096.0f) * car.offset >> 9);
                int focus_x = (int)(this.focusPoint.x * 4096.0f);
                int focus_y = (int)(this.focusPoint.y * 4096.0f);
                int focus_z = (int)(this.focusPoint.z * 4096.0f);
                // Mode 0 holds the focus weight units short of the car on the anchor-to-car line,
                // and mode 1 moves it weight units from the anchor toward the car. With the car at
                // 4096 and the anchor at 0 on x, weight 1024 gives 3072 and 1024. Skipping equal
                // points keeps normalize off a zero vector.
                if (weight != 0 && (focus_x != car_x || focus_y != car_y || focus_z != car_z)) {
                    Vec3 smooth = new Vec3((car_x - focus_x) / 4096.0f, (car_y - focus_y) / 4096.0f, (car_z - focus_z) / 4096.0f);
                    smooth.normalize();
                    int dx = (int)(smooth.x * 4096.0f) * weight >> 12;
                    int dy = (int)(smooth.y * 4096.0f) * weight >> 12;
                    int dz = (int)(smooth.z * 4096.0f) * weight >> 12;
                    if (info[8] == 0) {
                        focus_x = car_x - dx;
                        focus_y = car_y - dy;
                        focus_z = car_z - dz;
                    } else {
                        focus_x += dx;
                        focus_y += dy;
                        focus_z += dz;
                    }
                }
                // In mode 1 the recorded clock is pinned to the anchor's track position.
                if (info[8] == 1) {
                    this.clockBase = info[3];
                }
                lookAt.x = (float)focus_x / 4096.0f;
                lookAt.y = (float)focus_y / 4096.0f;
                lookAt.z = (float)focus_z / 4096.0f;
                // The focus point becomes the origin, and the second point is the car's offset
                // from it.
                forward.x = (car_x - focus_x) / 4096.0f;
                forward.y = (car_y - focus_y) / 4096.0f;
                forward.z = (car_z - focus_z) / 4096.0f;
                this.track.cameraOrigin.x = lookAt.x;
                this.track.cameraOrigin.y = lookAt.y;
                this.track.cameraOrigin.z = lookAt.z;
                int i = 0;
                while (i < 2) {
                    if (this.cars[i] != null) {
                        float[] world = new float[16];
                        this.cars[i].worldTransform.get(world);
                        world[3] = this.cars[i].position.x - this.track.cameraOrigin.x;
                        world[7] = this.cars[i].position.y - this.track.cameraOrigin.y;
                        world[11] = this.cars[i].position.z - this.track.cameraOrigin.z;
                        this.cars[i].worldTransform.set(world);
                    }
                    ++i;
                }
                lookAt.x = 0.0f;
                lookAt.y = 0.0f;
                lookAt.z = 0.0f;
                this.cameraRef.setView(lookAt.x, lookAt.y, lookAt.z, forward.x, forward.y, forward.z);
                break;
            }
            case 2: {
                // Type 2: column 3 is a distance scale, 4 a height target and 5 an angle where
                // 4096 is a full turn, so 1024 gives 90 degrees; column 6 is the easing factor.
                int weight = info[3];
                if (newZone) {
                    Vec3 pianoPos = this.track.segmentPoint(car.trackPosition, 1);
                    this.rotation = new Transform();
                    this.rotation.setIdentity();
                    this.rotation.postRotate(info[5] % 4096 * 360 / 4096.0f, 0.0f, 1.0f, 0.0f);
                    this.focusPoint.x = pianoPos.x;
                    this.focusPoint.y = pianoPos.y;
                    this.focusPoint.z = pianoPos.z;
                    float[] p = new float[]{this.focusPoint.x, this.focusPoint.y, this.focusPoint.z, 1.0f};
                    this.rotation.transform(p);
                    this.focusPoint.set(p[0], p[1], p[2]);
                    // The rotated point is scaled by weight / 4096; the first zoom argument is
                    // capped at 100 units, so weight 80 gives 60.
                    this.focusPoint.x = (float)((int)(this.focusPoint.x * 4096.0f) * weight >> 12) / 4096.0f;
                    this.focusPoint.y = (float)((int)(this.focusPoint.y * 4096.0f) * weight >> 12) / 4096.0f;
                    this.focusPoint.z = (float)((int)(this.focusPoint.z * 4096.0f) * weight >> 12) / 4096.0f;
                    int zoomDist = this.min(100, weight * 3 / 4);
                    this.cameraRef.setZoom((float)zoomDist / 4096.0f, 4.8828125f, 85.0f);
                }
                Vec3 normal = new Vec3();
                normal.x = car.direction.x;
                normal.y = car.direction.y;
                normal.z = car.direction.z;
                float[] p = new float[]{normal.x, normal.y, normal.z, 1.0f};
                // Uses the rotation built when this segment started.
                this.rotation.transform(p);
                normal.set(p[0], p[1], p[2]);
                // Flattened to the ground plane; a vertical heading leaves a zero vector, which is
                // not normalized and gives dx = dz = 0.
                normal.y = 0.0f;
                if (normal.x != 0.0f || normal.z != 0.0f) {
                    normal.normalize();
                }
                int swingDist = info[6];
                int tiltAmount = info[4];
                int dx = (int)(normal.x * 4096.0f) * weight >> 12;
                int dz = (int)(normal.z * 4096.0f) * weight >> 12;
                // Ease the focus point towards the rotated heading
                int eyeX = dx + (((int)(this.focusPoint.x * 4096.0f) - dx) * swingDist >> 12);
                this.focusPoint.x = (float)eyeX / 4096.0f;
                int eyeZ = dz + (((int)(this.focusPoint.z * 4096.0f) - dz) * swingDist >> 12);
                this.focusPoint.z = (float)eyeZ / 4096.0f;
                // Read as (tiltAmount + y) >> 1, so the height moves halfway to the tilt target on
                // each frame: a target of 200 and a height of 100 give 150.
                int eyeY = tiltAmount + (int)(this.focusPoint.y * 4096.0f) >> 1;
                this.focusPoint.y = (float)eyeY / 4096.0f;
                Vec3 pos = new Vec3();
                pos.x = car.position.x;
                pos.y = car.position.y;
                pos.z = car.position.z;
                this.track.cameraOrigin.x = pos.x;
                this.track.cameraOrigin.y = pos.y;
                this.track.cameraOrigin.z = pos.z;
                int i = 0;
                while (i < 2) {
                    if (this.cars[i] != null) {
                        float[] world = new float[16];
                        this.cars[i].worldTransform.get(world);
                        world[3] = this.cars[i].position.x - this.track.cameraOrigin.x;
                        world[7] = this.cars[i].position.y - this.track.cameraOrigin.y;
                        world[11] = this.cars[i].position.z - this.track.cameraOrigin.z;
                        this.cars[i].worldTransform.set(world);
                    }
                    ++i;
                }
                pos.x = 0.0f;
                pos.y = 0.0f;
                pos.z = 0.0f;
                float eyeX2 = pos.x;
                float eyeY2 = pos.y;
                float eyeZ2 = pos.z;
                float lookX = this.focusPoint.x;
                float lookY = this.focusPoint.y;
                float lookZ = this.focusPoint.z;
                // The focus point is passed first and the car-centred origin second, with roll
                // speed / 3.
                this.cameraRef.setViewRolled(lookX, lookY, lookZ, eyeX2, eyeY2, eyeZ2, car.speed / 3);
                break;
            }
            default:
                break;
        }
    }

}
