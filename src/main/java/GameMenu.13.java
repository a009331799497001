/*
 * Runs a small pool of animated sprite-text cells and draws cars, track markers and track objects
 * in 3D with M3G transforms, using 20.12 fixed-point vector helpers (a scale of 4096). Each cell
 * is a slot across parallel arrays. allocCell fills a slot, updateCells advances each slot's state
 * machine once per call, and drawCells passes the packed size word in cellTimer to drawCellRow,
 * which draws one tile per 4-bit nibble. The cell arrays and track, cars and random are
 * dereferenced without checks, so they must be set before these methods run.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Transform;

public class GameMenu implements GameScreen
{
    public static int screenWidth;
    public static int centerX;
    public static int clipY;

    int alpha = 0xff;
    int alphaMin = 0;

    public int mode;
    public int modePrev;
    public boolean dirty = false;

    String[] labelsA;
    String[] labelsB;

    public Random random;

    int levelIndex;

    int animFrame;

    private int cellCount;
    private int cellWidth;
    private short[][] cellTableA;
    private int tick;
    private int[] actionMasks;
    private TrackMap track;
    private Car[] cars;
    private int blinkTick;
    boolean active;
    private boolean animating;

    int iconA;
    int iconAKind;
    int iconB;
    int iconBId;
    int slotV;
    int iconC;
    int iconD;
    int slotY;
    int slotBase;

    /**
     * Parallel per-cell arrays: byteBufferA is the state (0 means free), byteBufferB the render
     * mode, byteBufferC the row index into GameMain.spriteFrames, byteBufferD a step counter and
     * byteBufferE a reveal index.
     */
    byte[] byteBufferA;
    byte[] byteBufferB;
    byte[] byteBufferC;
    byte[] byteBufferD;
    byte[] byteBufferE;
    /**
     * cellTimer holds one 4-bit size per tile and is read by drawCellRow as Value. cellH is passed
     * there as the tile spacing and cellW as the direction argument. cellParam holds jitter ranges
     * or a reveal counter, depending on the mode.
     */
    int[] cellTimer;
    int[] cellX;
    int[] cellY;
    int[] cellH;
    int[] cellParam;
    int[] cellW;

    /**
     * Per-cell, per-tile pixel jitter added to each tile's draw position; indexed as [cell][tile],
     * and cleared for six tiles.
     */
    int[][] cellOffX;
    int[][] cellOffY;

    /**
     * Places the car at the start of track segment nodeIdx. A nonzero flag moves it sideways by
     * flag/4096 world units, and a nonzero direction can replace the heading first.
     */
    private void placeNode(Car car, int nodeIdx, int state, Vec3 direction, int flag) {
        if (car == null) {
            return;
        }
        car.segment = nodeIdx;
        car.position= track.segmentPoint(nodeIdx, 0);
        car.heading = track.segmentPoint(nodeIdx, 1);
        if (flag != 0) {
            // A component counts as nonzero only if it is at least 1/4096 in size after
            // truncation, so a tiny direction leaves the segment's heading in place.
            if (direction != null
                    && ((int)(direction.x * 4096.0F) != 0 || (int)(direction.y * 4096.0F) != 0 || (int)(direction.z * 4096.0F) != 0)) {
                car.heading.x = direction.x;
                car.heading.y = direction.y;
                car.heading.z = direction.z;
                car.heading.normalize();
            }
            // shift the position sideways, perpendicular to the heading
            int sideX = ((int)(car.heading.z * 4096.0F) * flag) >> 12;
            car.position.x -= sideX / 4096.0F;
            // With heading (1,0,0) and flag 8192, sideX is 0 and sideZ is 4096*8192>>12 = 8192, so
            // z grows by 2.0. The vector (-z, x) is perpendicular to the heading in the ground
            // plane.
            int sideZ = ((int)(car.heading.x * 4096.0F) * flag) >> 12;
            car.position.z += sideZ / 4096.0F;
        }
        car.setState(state, track, nodeIdx);
        if (Car.getAccum(car) != null && direction != null) {
            // The caller's direction vector is overwritten here with (0,0,-length), where length
            // comes from magnitude in 20.12 and is divided back to world units, and it is then
            // handed to the car.
            int length = magnitude(direction);
            direction.x = 0.0F;
            direction.y = 0.0F;
            direction.z = (float) -length / 4096.0F;
            Car.setAccum(car, direction);
        }
    }

    public void drawNode(HeadingTracker headingTracker, Car car, int grid_x_offset, int grid_y_offset, boolean flag) {
        if (car == null) {
            return;
        }
        int slot = car.slot;
        if (slot < 0) {
            return;
        }
        // Nothing is drawn unless the car has a slot and bit 5 of its flags is set.
        if (((car.flags >> 5) & 0x1) == 0) {
            return;
        }
        if (Car.isFlagQ(car)) {
            // dimmed needs both bits 5 and 6 of the flags, so it only ever applies to cars that
            // passed the bit-5 check above.
            boolean dimmed = (car.flags & 0x60) == 0x60;
            Transform transform = new Transform(headingTracker.transform);
            transform.postMultiply(car.transform);
            // Equal to 1/4096, which scales fixed-point model units down to world units after the
            // view and car transforms are combined.
            float VALUE = 0.00024414063F;
            transform.postScale(VALUE, VALUE, VALUE);
            if (dimmed) {
                Renderer.fillLight.setIntensity(0.5F);
            }
            Renderer.meshes[slot].render(Renderer.graphics3D, transform);
            // The shared fill light is put back to 2.0 so that later draws in the frame do not
            // inherit the 0.5 dimming.
            if (dimmed) {
                Renderer.fillLight.setIntensity(2.0F);
            }
        }
    }

    public void drawNodeSafe(HeadingTracker headingTracker, Car car) {
        if (car == null) {
            return;
        }
        if (car.slot < 0) {
            return;
        }
        if (((car.flags >> 5) & 0x1) == 0) {
            return;
        }
        // Any exception from the transform or the sprite draw is printed and swallowed, so one bad
        // car does not stop the rest of the frame.
        try {
            if (Car.isFlagQ(car)) {
                boolean dimmed = (car.flags & 0x60) == 0x60;
                Transform transform = new Transform(headingTracker.transform);
                transform.postMultiply(car.transform);
                float scale = 0.00024414063F;
                transform.postScale(scale, scale, scale);
                if (dimmed) {
                    Renderer.fillLight.setIntensity(0.5F);
                }
                // The car's sprite, chosen by meshId, is drawn only while active is false.
                if (!active) {

                    Renderer.sprites[car.meshId].render(Renderer.graphics3D, transform, false);

                }
                if (dimmed) {
                    Renderer.fillLight.setIntensity(2.0F);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void drawSkeleton(HeadingTracker headingTracker, TrackMap lw, int grid_x_offset, int grid_y_offset) {

        if(headingTracker==null || lw==null)
            return;


        {

            int spin = 0;

            Transform transform = new Transform(lw.cameraTransform);
            boolean highlight = true;
            // Sprites 0 and 1 are highlighted only while animating is true and animFrame is
            // nonzero.
            if (!animating) {
                highlight = false;
            }
            if (animFrame == 0) {
                highlight = false;
            }
            float const1 = 0.00024414063F;
            transform.postScale(const1, const1, const1);
            Renderer.sprites[0].render(Renderer.graphics3D, transform, highlight);
            Renderer.sprites[1].render(Renderer.graphics3D, transform, highlight);

            if (track.extraSegmentsEnabled) {
                // Tests car 0's position, converted to 20.12, against the quad of its current
                // segment. Sprite 7 is drawn steadily when inside is 1, on two of every four ticks
                // when it is 0, and not at all for any other value.
                int inside = track.isInsideQuad(cars[0].segment, (int)(cars[0].position.x * 4096.0F), (int)(cars[0].position.z * 4096.0F));

                if(inside==1)
                    Renderer.sprites[7].defaultColor=-16744641;
                else
                    Renderer.sprites[7].defaultColor=-8454144;

                // blink while outside, stay lit while inside
                if ((inside == 0) && (tick % 4 < 2))
                    Renderer.sprites[7].render(Renderer.graphics3D, transform, true);
                if(inside==1)
                    Renderer.sprites[7].render(Renderer.graphics3D, transform, true);

            }
            // The low 12 bits of a random int give 0..4095, mapped to 0..360 degrees. For example,
            // 1024 gives 90 degrees about the Y axis.
            spin+=random.nextInt();
            spin &= 0xFFF;

            float fraction = spin / 4096.0F;
            float angle = fraction * 360.0F;
            transform.postRotate(angle, 0.0f, 1.0f, 0.0f);

            // The rotation is applied after the sprites were rendered, so only the transform
            // stored in track.identityTransform carries it.
            track.identityTransform.set (transform);

            float angularDegrees = headingTracker.angularVelocity * 360;
            float lateralDegrees = headingTracker.lateralVelocity * 360;
        }

    }

    public void drawJoints(HeadingTracker headingTracker, TrackMap lw, int offsetX, int offsetY){

        for (int j=0; j<lw.objectCount ; j++)
        {
            SlotHolder slot = lw.objects [j];

            // Only active objects are drawn; for each one, a fresh view-relative transform is
            // built from the tracker's matrix.
            if (lw.objects [j].active) {

                Transform transform = new Transform();

                float[] matrix=new float[16];
                // M3G returns the 4x4 matrix row-major, so indices 3, 7 and 11 are the
                // translation, and zeroing them leaves only the rotation.
                headingTracker.transform.get(matrix);

                float[] matrix2=new float[16];
                System.arraycopy(matrix, 0, matrix2, 0, 16);

                // keep only the rotation part of the view matrix
                matrix2[3] = 0;
                matrix2[7] = 0;
                matrix2[11] = 0;

                transform.set(matrix2);

                float one = 1.0F;
                float[] matrix3=new float[4];

                // The object's position is made relative to the camera origin and the tracker
                // position, then rotated by the rotation-only matrix. The result becomes the new
                // translation, giving R*(p - origin - pos).
                matrix3[0] = (lw.objects [j].vector.x - lw.cameraOrigin.x) * one - headingTracker.position.x;
                matrix3[1] = (lw.objects [j].vector.y - lw.cameraOrigin.y) * one - headingTracker.position.y;
                matrix3[2] = (lw.objects [j].vector.z - lw.cameraOrigin.z) * one - headingTracker.position.z;
                matrix3[3] = 1;

                // rotated object offset becomes the translation
                transform.transform(matrix3);
                matrix2[3]=matrix3[0];
                matrix2[7]=matrix3[1];
                matrix2[11]=matrix3[2];

                transform.set(matrix2);

                // Object meshes are stored after the first pendingLoads entries of
                // Renderer.meshes; a null entry is skipped.
                int q = lw.pendingLoads + j;

                if (Renderer.meshes [q] != null) {
                    float const1 = 1 / 4096.0F;
                    transform.postScale(const1, const1, const1);
                    Renderer.meshes[q].render(Renderer.graphics3D, transform);
                }


            }



        }
    }

    public void computeGridSize(float w, float x, float y) {

        int leftX = 240;
        int rightY = 240;
        // Rounds up to a multiple of 8, and the next line to a multiple of 16. 240 stays 240,
        // while 241 would become 248 and 256.
        leftX = ((leftX >> 3) + ((leftX & 0x07) == 0 ? 0 : 1))<< 3;
        rightY = ((rightY >> 4) + ((rightY & 0x0f) == 0 ? 0 : 1))<< 4;

    }

    public int magnitude(Vec3 vec) {
        int vx = (int) (vec.x * 4096.0F);
        int vy = (int) (vec.y * 4096.0F);
        int vz = (int) (vec.z * 4096.0F);
        // A component whose fixed value is above 32767 (about 8.0 in world units) makes the result
        // saturate at Integer.MAX_VALUE instead of computing a root.
        if ((absValue(vx) > 32767) || (absValue(vy) > 32767)
                || (absValue(vz) > 32767)) {
            return 2147483647;
        }
        long result = ((long) vx * vx + (long) vy * vy + (long) vz * vz);

        if (result > 2147483647L) {
            return 2147483647;
        }
        if (result <= 0) {
            return 0;
        }
        // For (3,4,0) the fixed components are 12288 and 16384, the sum is 419430400, and the root
        // is 20480, which is 5.0 in 20.12. A zero vector returns 0.
        return (int) Math.sqrt(result);
    }

    static private int lengthFixed(Vec3 vec) {
        int vx = (int) (vec.x * 4096.0F);
        int vy = (int) (vec.y * 4096.0F);
        int vz = (int) (vec.z * 4096.0F);

        long result = ((long) vx * vx + (long) vy * vy + (long) vz * vz);

        // scale down until the sum fits in an int, then scale the root back up
        int m = 0;
        // Each quartering of the sum halves the root, so m counts how far to shift back. For a sum
        // of 2^33, two steps give 2^29, whose root 23170 shifted left by 2 is 92680, close to the
        // true 92681.
        while (result >= 2147483647L) {
            result >>= 2;
            m++;
        }
        result = (int) Math.sqrt(result);
        return (((int) result) << m);
    }

    /** Projects v1 onto v2 in 20.12 fixed point. */
    private static Vec3 projectVector(Vec3 v1, Vec3 v2) {
        int v2x = (int) (v2.x * 4096.0F);
        int v2y = (int) (v2.y * 4096.0F);
        int v2z = (int) (v2.z * 4096.0F);

        // The dot product of two 20.12 values has 24 fraction bits; the extra shift by 12 keeps 12
        // fraction bits after dividing by the 24-bit squared length.
        long num = (long) v2x * (int) (v1.x * 4096.0F) + (long) v2y * (int) (v1.y * 4096.0F) + (long) v2z * (int) (v1.z * 4096.0F);
        num = (num << 12);

        long denom = (long) v2x * v2x + (long) v2y * v2y + (long) v2z * v2z;
        // A zero v2 makes denom 0, and this long division then throws ArithmeticException.
        num = num / denom;
        // For v1 (1,1,0) and v2 (2,0,0): num is 2048 (0.5), x is 2048*8192>>12 = 4096, and the
        // result is (1,0,0).
        long x = (int) (num * v2x >> 12);
        long y = (int) (num * v2y >> 12);
        long z = (int) (num * v2z >> 12);

        return new Vec3((int) x / 4096.0F, (int) y / 4096.0F, (int) z / 4096.0F);
    }

    void drawCellRow(Graphics graphics, int x, int y, int rowIdx, int Value, int Denom, int Numer, int cellIdx) {
        int cellW = 32;
        int cellH = 32;
        int Xmod = 0;
        int spriteRotation = 0;
        // The row draws one tile per frame entry in spriteFrames[rowIdx]. Tile i takes its size
        // from nibble i of Value, and tiles are stepped along a direction given by GameMain.sin of
        // -Numer.
        int numCells = GameMain.spriteFrames[rowIdx].length;


        int numer = -Numer;
        int px;
        int py;
        int w;
        int h;
        int scaleX;

        // x of -1 centres the row on screen
        if (x == -1)
            x = (GameMain.viewWidth - (GameMain.spriteFrames[rowIdx].length * ((((Value) & 0xf) << 3) * GameMain.fixedOne >> 16)) >> 1);
        // A nibble of 0 skips drawing but still advances the position by the full Denom spacing,
        // because dWidth stays at 65536.
        for (int i = 0; i < numCells; i++) {
            int dWidth = 65536;

            // each cell takes its size from the next 4 bits of Value
            if ((Value & 0x0f) != 0) {
                // The nibble times 8 is scaled by GameMain.fixedOne in 16.16. A nibble of 3 gives
                // 24*fixedOne>>16, and the tile is centred in its 32-pixel slot.
                w = ((((Value) & 0xf) << 3) * GameMain.fixedOne) >> 16;
                h = ((((Value) & 0xf) << 3) * GameMain.fixedOne) >> 16;

                // The scale relative to a 32-pixel tile, in 16.16. A 16-pixel tile gives 32768,
                // which halves its step.
                scaleX = (w << 16) / cellW;

                dWidth = scaleX;

                // Xmod is the distance travelled along the row, turned into x and y offsets
                // through the two sin channels with a >>15 scale.
                px = x + ((-Xmod * GameMain.sin(0, numer)) >> 15);
                py = y + ((-Xmod * GameMain.sin(1, numer)) >> 15);

                // The source tile is taken from an atlas eight tiles wide with 32-pixel tiles.
                // Frame 13 reads from column 5, row 1, which is pixel (160, 32).
                if(GameMain.images [66]!= null)
                    GameMain.drawImagePart(graphics, GameMain.images [66], px + ((cellW - w) >> 1) + cellOffX[cellIdx][i],	py + ((cellH - h) >> 1) + cellOffY[cellIdx][i], w, h, ((GameMain.spriteFrames[rowIdx][i] & 7) << 5) + 0, ((GameMain.spriteFrames[rowIdx][i] >> 3) << 5) + 0, 32, 32, 0);
                else{
                    // Without image 66, a white rectangle of the same size and position is drawn.
                    graphics.setColor(0xffffff);
                    graphics.fillRect(px + ((cellW - w) >> 1) + cellOffX[cellIdx][i],	py + ((cellH - h) >> 1) + cellOffY[cellIdx][i], w, h);
                }
            }

            Value >>= 4;

            // The step is Denom scaled by the tile's size. A full 32-pixel tile steps exactly
            // Denom pixels.
            Xmod += (Denom * dWidth) >> 16;
        }


    }

    /** Clears every cell and its offsets. */
    void clearAllCells() {
        for (int i = 0; i < byteBufferA.length; i++) {
            byteBufferA[i] = 0;

            // Only the first six tile offsets are reset, matching the six-entry rows used
            // throughout.
            for (int j = 0; j < 6; j++){

                cellOffX[i][j] = 0;
                cellOffY[i][j] = 0;

            }
        }
    }

    void resetCells() {

        // Frees the cells through clearCell, then sets the icon and slot fields to -1 and slotBase
        // to 0.
        for(int q=0; q<6 ; q++)
            clearCell(q);


        iconA = -1;
        iconAKind = -1;
        iconB = -1;
        iconBId = -1;

        slotV = -1;
        slotBase= 0;

        iconD = -1;

        slotY =-1;

        iconC = -1;

    }

    // clears one cell; indices outside 0..4 are ignored
    void clearCell(int index) {

        if(index<0 || index >4)
            return;

        byteBufferA[index] = 0;
        for (int j = 0; j < 6; j++){

            cellOffX[index][j] = 0;
            cellOffY[index][j] = 0;
        }



    }

    // index -1 picks the first free cell; returns the cell used, or -1 if none is free
    int allocCell(int index, int animNum, int renderMode, int cellX, int cellY, int viewPort1, int viewPort2, int xCellParam) {
        int result = -1;
        int i;
        // An explicit index is claimed without checking whether it is free, so any running
        // animation there is restarted. The state starts at 1, so updateCells runs the mode's
        // entry step next.
        if (index != -1) {
            byteBufferA[index] = 1;
            i = index;
            cellTimer[i] = 0;

            byteBufferD[i] = 0;
            byteBufferB[i] = (byte)renderMode;

            byteBufferC[i] = (byte)animNum;
            this.cellX[i] = cellX;
            this.cellY[i] = cellY;
            this.cellW[i] = viewPort2;
            this.cellH[i] = viewPort1;
            this.cellParam[i] = xCellParam;

            for (int j = 0; j < 6; j++){
                cellOffX[index][j] = 0;
                cellOffY[index][j] = 0;
            }
            return i;
        }


        // Otherwise the lowest free index is taken. The result is -1 when every slot is busy, and
        // nothing is changed in that case.
        for (i = 0; i < byteBufferA.length; i++) {
            if (byteBufferA[i] == 0) {
                byteBufferA[i] = 1;

                cellTimer[i] = 0;

                byteBufferD[i] = 0;
                byteBufferB[i] = (byte)renderMode;
                byteBufferC[i] = (byte)animNum;
                this.cellX[i] = cellX;
                this.cellY[i] = cellY;

                cellW[i] = viewPort2;
                cellH[i] = viewPort1;
                cellParam[i] = xCellParam;

                for (int j = 0; j < 6; j++){
                    cellOffX[i][j] = 0;
                    cellOffY[i][j] = 0;
                }

                result = i;
                break;
            }
        }
        return result;
    }


    // advances each active cell's state machine; byteBufferA holds the state, byteBufferB the render mode
    void updateCells() {
        int cellIndex = 0;

        // c only counts iterations; cellIndex visits the slots in ascending order, once each.
        for (int c = byteBufferA.length-1; c >= 0; c--) {

            if (byteBufferA[cellIndex] == 0) {
                cellIndex++;
                continue;
            }

            switch (byteBufferB[cellIndex]) {

                // Mode 0: set a size word, wait one extra update, then hold for six updates and
                // free the slot.
                case 0:
                    switch (byteBufferA[cellIndex]) {
                        case 1:
                            cellTimer[cellIndex] = 125269879;
                            byteBufferD[cellIndex] = 0;
                            byteBufferA[cellIndex]++;
                            break;
                        case 2:
                            // The post-increment means the first update in state 2 sees 0 and
                            // waits; the second sees 1 and advances.
                            if (byteBufferD[cellIndex]++ > 0) {
                                cellTimer[cellIndex] = 53687091;
                                byteBufferD[cellIndex] = 0;
                                byteBufferA[cellIndex]++;
                            }
                            break;
                        case 3:
                            // The counter restarts at 0 on entering state 3, and the check is true
                            // when it reads 5, so the slot is freed on the sixth update.
                            if (byteBufferD[cellIndex]++ > 4) {
                                cellTimer[cellIndex] = 0;
                                byteBufferA[cellIndex] = 0;
                            }
                            break;
                    }
                    break;

                case 1:
                    // random jitter until the final state
                    if (byteBufferA[cellIndex] != 3) {

                        for (int i = 0; i < GameMain.spriteFrames[byteBufferC[cellIndex]].length; i++) {
                            // With cellParam 0x0A06, the x offset is 5 - randomInt(10) and the y
                            // offset is 3 - randomInt(6), recomputed on every update until state 3
                            // zeroes them.
                            cellOffX[cellIndex][i] = (cellParam[cellIndex] >> 8 >> 1) - GameMain.randomInt(cellParam[cellIndex] >> 8);
                            cellOffY[cellIndex][i] = ((cellParam[cellIndex] & 0xff) >> 1) - GameMain.randomInt(cellParam[cellIndex] & 0xff);
                        }
                    }
                    switch (byteBufferA[cellIndex]) {
                        case 1:
                            cellTimer[cellIndex] = 71582788;

                            byteBufferD[cellIndex] = 0;
                            byteBufferA[cellIndex]++;
                            break;
                        case 2:

                            if (byteBufferD[cellIndex]++ > 0) {
                                cellTimer[cellIndex] = 53687091;

                                byteBufferD[cellIndex] = 0;
                                byteBufferA[cellIndex]++;

                                for (int i = 0; i < 6; i++) {
                                    cellOffX[cellIndex][i] = 0;
                                    cellOffY[cellIndex][i] = 0;
                                }
                            }
                            break;
                        case 3:
                            if (byteBufferD[cellIndex]++ > 4) {
                                cellTimer[cellIndex] = 0;
                                byteBufferA[cellIndex] = 0;
                            }

                            break;
                    }
                    break;


                // Mode 2 never changes its state, so the cell jitters with a fixed size until it
                // is cleared from outside.
                case 2:
                    cellTimer[cellIndex] = 53687091;
                    for (int i = 0; i < GameMain.spriteFrames[byteBufferC[cellIndex]].length; i++) {
                        cellOffX[cellIndex][i] = (cellParam[cellIndex] >> 8 >> 1) - GameMain.randomInt(cellParam[cellIndex] >> 8);
                        cellOffY[cellIndex][i] = ((cellParam[cellIndex] & 0xff) >> 1) - GameMain.randomInt(cellParam[cellIndex] & 0xff);
                    }
                    break;


                case 3:
                    switch (byteBufferA[cellIndex]) {
                        case 1:
                            // cellParam is reused as the count of revealed tiles, so any jitter
                            // ranges passed to allocCell are discarded here.
                            cellParam[cellIndex] = 0;
                            cellTimer[cellIndex] = 0;
                            byteBufferD[cellIndex] = 0;
                            byteBufferA[cellIndex]++;
                            cellTimer[cellIndex] = 6;
                            break;

                        // reveal one cell per update
                        case 2:
                            if (cellParam[cellIndex] == 0) {
                                cellTimer[cellIndex] = 3;
                            }
                            else{
                                // Each update sets the next tile's nibble to 3. A four-tile row
                                // reaches 0x3333 after four updates, then moves to state 3.
                                cellTimer[cellIndex] |= 3 << (cellParam[cellIndex] << 2);
                            }

                            cellParam[cellIndex]++;
                            if (cellParam[cellIndex] >= GameMain.spriteFrames[byteBufferC[cellIndex]].length) {
                                cellParam[cellIndex] = 0;
                                byteBufferD[cellIndex] = 0;
                                byteBufferA[cellIndex]++;
                            }
                            break;
                        case 3:
                            if (byteBufferD[cellIndex]++ > 4) {
                                cellTimer[cellIndex] = 0;
                                byteBufferA[cellIndex] = 0;
                            }
                            break;
                    }
                    break;


                case 4:

                    for (int i = 0; i < GameMain.spriteFrames[byteBufferC[cellIndex]].length; i++) {
                        // In mode 4, bits 16 and up of cellParam hold the wait count, so the x
                        // range is masked to 8 bits.
                        cellOffX[cellIndex][i] = ((((cellParam[cellIndex] >> 8) & 0xff) >> 1) - GameMain.randomInt((cellParam[cellIndex] >> 8) & 0xff));
                        cellOffY[cellIndex][i] = ((cellParam[cellIndex] & 0xff) >> 1) - GameMain.randomInt(cellParam[cellIndex] & 0xff);
                    }

                    switch (byteBufferA[cellIndex]) {
                        case 1:

                            cellTimer[cellIndex] = 0;
                            byteBufferD[cellIndex] = 0;
                            byteBufferE[cellIndex] = 0;
                            byteBufferA[cellIndex]++;

                            cellTimer[cellIndex] = 0;
                            cellTimer[cellIndex] = 4;
                            break;
                        case 2:
                            // wait (cellParam >> 16) updates between cells
                            if (byteBufferD[cellIndex]++ < (cellParam[cellIndex] >> 16)) break;

                            // With a wait of 2, the counter check passes on the third update, so
                            // one tile is revealed every wait+1 updates.
                            byteBufferD[cellIndex] = 0;
                            if (byteBufferE[cellIndex] == 0)
                                cellTimer[cellIndex] = 3;
                            else
                                cellTimer[cellIndex] |= 3 << (byteBufferE[cellIndex] << 2);
                            byteBufferE[cellIndex]++;
                            if (byteBufferE[cellIndex] >= GameMain.spriteFrames[byteBufferC[cellIndex]].length) {
                                // Mode 4 has no state-3 branch, so a fully revealed cell keeps
                                // jittering until it is cleared.
                                byteBufferA[cellIndex]++;
                            }
                            break;
                    }
                    break;

                case 5:
                    switch (byteBufferA[cellIndex]) {
                        case 1:
                            cellParam[cellIndex] = 0;
                            cellTimer[cellIndex] = 0;
                            byteBufferD[cellIndex] = 0;
                            byteBufferA[cellIndex]++;

                            cellTimer[cellIndex] = 3;
                            break;
                        // reveal one cell per update
                        case 2:
                            if (cellParam[cellIndex] == 0) {
                                // Mode 5 reveals tiles the same way as mode 3 but with nibble 2,
                                // which gives smaller tiles.
                                cellTimer[cellIndex] = 2;
                            }
                            else{
                                cellTimer[cellIndex] |= 2 << (cellParam[cellIndex] << 2);
                            }
                            cellParam[cellIndex]++;

                            if (cellParam[cellIndex] >= GameMain.spriteFrames[byteBufferC[cellIndex]].length) {
                                cellParam[cellIndex] = 0;
                                byteBufferD[cellIndex] = 0;
                                byteBufferA[cellIndex]++;
                            }

                            break;
                        case 3:
                            if (byteBufferD[cellIndex]++ > 4) {
                                cellTimer[cellIndex] = 0;
                                byteBufferA[cellIndex] = 0;
                            }
                            break;
                    }
                    break;

                // Mode 6 holds the slot for sixteen updates in state 2, then frees it. drawCells
                // never draws it, so it only reserves a slot.
                case 6:
                    switch (byteBufferA[cellIndex]) {
                        case 1:
                            byteBufferD[cellIndex] = 0;
                            byteBufferA[cellIndex]++;
                            break;
                        case 2:
                            if (byteBufferD[cellIndex]++ > 14) {
                                cellTimer[cellIndex] = 0;
                                byteBufferA[cellIndex] = 0;
                            }
                            break;
                    }
                    break;
            }
            cellIndex++;
        }
    }

    void drawCells(Graphics g) {
        int cellIndex = 0;
        for (int i = byteBufferA.length - 1; i >= 0; i--) {
            // Skips free slots and mode 6. cellTimer supplies the tile sizes, cellH the spacing
            // and cellW the direction argument.
            if (byteBufferA[cellIndex] != 0 && byteBufferB[cellIndex] != 6) {
                drawCellRow(g, cellX[cellIndex], cellY[cellIndex], byteBufferC[cellIndex], cellTimer[cellIndex], cellH[cellIndex], cellW[cellIndex], cellIndex);
            }
            cellIndex++;
        }
    }

}
