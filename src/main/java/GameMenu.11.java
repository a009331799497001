/*
 * Draws a racing screen and holds the drawing, parsing and byte helpers that go with it.
 * renderScene paints a background tile that scrolls with headingTracker, fills below it with
 * black, then binds the M3G Graphics3D and draws the track, the cars and an optional overlay
 * sprite. buildTexturedQuads and buildColoredQuads create quad meshes in Renderer3D.sprites.
 * updateTrackMeshes then copies the track's vertex data into those meshes each frame, so the
 * meshes must be built first. The text, number, clock, fill-bar and menu helpers share the static
 * screen geometry, the mode2 and cellHalf font metrics, random and tickCounter, which must be set
 * before any of them draws.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Texture2D;

public class GameMenu
        implements GameScreen {

    int alpha = 255;
    int alphaMin = 0;

    // --- Screen / display geometry ---
    public static int screenWidth;    // width of the view area
    public static int screenHeight;   // height of the view area
    public static int clipWidth;
    public static int centerX;        // horizontal center
    public static int centerY;        // vertical center
    /**
     * screenLeft and screenRight bound the background tile loop in renderScene, and both edges are
     * used by the fill bars in drawFillBar.
     */
    public static int screenLeft;     // left edge of the view area
    public static int screenTop;      // top edge of the view area
    public static int screenBottom;   // bottom edge of the view area
    public static int screenRight;    // right edge of the view area

    // --- Text metrics ---
    public int mode2;           // menu line height
    /**
     * drawShadowedText subtracts cellHalf from y when asked for VCENTER, drawing TOP-anchored text
     * half a font height higher; mode2 plus 2 pixels is the row step in drawMenu.
     */
    public int cellHalf;        // half the font height

    // --- Random number generator ---
    public Random random;             // shared RNG instance

    // --- Data tables ---
    final int[] levels2;
    private String[][] frameNames;

    int comboStreak;

    // --- Rendering / 3D ---
    Background background;      // M3G background clear state

    // --- Timing ---
    private int tickCounter;          // animation tick counter

    // --- Heading / camera ---
    private HeadingTracker headingTracker;

    // --- Track / course ---
    private TrackMap track;

    // --- Cars ---
    private Car[] cars;

    // --- Sprite / image resources ---
    Image mainImage;          // scrolling background tile image

    // --- Vertex mesh buffers ---
    int meshSize;             // number of quads filled in the last buffer update
    /**
     * Each staging buffer is overwritten on every updateTrackMeshes call and must hold its limit
     * times 12 shorts (4 vertices times XYZ), for example 130 * 12 = 1560 for stripHarmonic.
     */
    short[] stripHarmonic;       // staging buffer for sprite 0
    short[] harmonicStrip;       // staging buffer for sprite 1
    short[] harmonicStripFull;   // staging buffer for sprite 7
    /**
     * Must be at least as long as the largest padding copy: 1560 shorts when the strip has no
     * quads, and the full length of overlayVertices or extraVertices when those have none.
     */
    short[] zeroBuffer;     // padding source for unused buffer space

    /**
     * renderScene reads only the low four bits, and adds the sprite 8 overlay when they equal 1.
     */
    public int modeFlags;

    // -----------------------------------------------------------------------
    // Main 3D Scene Renderer
    // -----------------------------------------------------------------------
    // Renders the scrolling background, then the 3D track and cars.
    public void renderScene(Graphics graphics) {

        // A null Graphics returns before anything is drawn or bound.
        if (graphics == null) return;

        int startY = (screenTop + 16); // top of the render region
        int endY = screenHeight - 32; // height of the render region
        // Lower edge of the black fill under the background strip.
        int clipBottom = screenBottom - 16; // lower clip boundary
        int rotatedStartY = startY; // unused copy
        // adjradius scales headingTracker.height in the strip offset below.
        int adjradius = endY;
        // -------------------------------------------------------------------
        // Parallax scrolling background
        // -------------------------------------------------------------------
        // Tiles the scrollable image horizontally, shifted by heading
        int imageWidth = mainImage.getWidth(); // source tile width
        // The shift by 12 treats height as fixed point with 4096 meaning 1.0; for example height
        // 2048 with adjradius 200 adds 2048 * 200 >> 12 = 100 pixels.
        int stripsY = centerY + 26 + ((headingTracker.height * adjradius) >> 12); // vertical strip offset
        int startX = clipBottom;

        // The strip is capped from below only; a negative height can raise it without limit.
        if (stripsY >= 136) {
            stripsY = 136; // cap vertical position
        }

        // Fill the area below the strip with black
        graphics.setColor(0x000000);
        // If stripsY lies below startX the height is negative and fillRect draws nothing.
        graphics.fillRect(screenLeft, stripsY, screenWidth, startX - stripsY);

        // Translate heading to a horizontal pixel offset into the image tile
        // headingTracker.heading % 4096 : one full turn
        // * (imageWidth * 2) : scale by twice the image width
        // >> 12 : fixed-point shift to get pixels
        int stripXOffset = headingTracker.heading % 4096 * (imageWidth << 1) >> 12;
        // With imageWidth 64 and heading 1024 the offset is 1024 * 128 >> 12 = 32, so the first
        // tile starts at screenLeft - 96. A negative heading gives an offset down to -2 *
        // imageWidth, so the start always stays left of screenLeft and the tiles cover the left
        // edge.
        stripXOffset = (screenLeft - (imageWidth << 1)) + stripXOffset; // starting X (double wrap margin)

        boolean isFirstTile = false; // unused toggle

        // Draw tiled background strips until off screen-right
        while (stripXOffset < screenRight) {
            // Tiles ending at or left of x = 0 are skipped rather than drawn off screen.
            if (stripXOffset + imageWidth > 0) {
                // Anchor 0 draws the tile by its top-left corner, with its top 120 pixels above
                // stripsY.
                graphics.drawImage(mainImage, stripXOffset, (stripsY - 120), 0);
            }
            stripXOffset += imageWidth;
            isFirstTile = !isFirstTile;
        }
        // -------------------------------------------------------------------
        // Begin 3D rendering
        // -------------------------------------------------------------------
        int nothing = 0; // unused

        try {
            // The 2D Graphics becomes the M3G target with a depth buffer; every 3D draw until
            // releaseTarget goes into it.
            Renderer3D.graphics3D.bindTarget(graphics, true, 0);
            Renderer3D.graphics3D.setCamera(Renderer3D.camera, null);
            // With colour clearing disabled, clear resets only the depth buffer, so the 2D
            // background drawn above survives under the 3D scene.
            background.setColorClearEnable(false);
            background.setColor(0xFF000000);
            Renderer3D.graphics3D.clear(background);
            // Depth testing is on for the track and cars, and is turned off again before the
            // overlay sprite.
            Renderer3D.compositing.setDepthTestEnable(true);

            // The track passes run before any car is drawn.
            drawSkeleton(headingTracker, track, 0, 0);
            drawJoints(headingTracker, track, 0, 0);
            int center = 1; // counts drawn cars (unused)
            // Only car slots 1 and 0 are visited, in that order, so cars needs at least two
            // entries; null slots are skipped.
            int i = 1;
            while (i >= 0) {
                if (cars[i] != null) {
                    cars[i].draw(track);
                    drawNode(headingTracker, cars[i], 0, 0, false);
                    center += 1;
                }
                i--;
            }

            // A second pass over the same two slots runs only after both cars have gone through
            // draw and drawNode.
            i = (1);
            while (i >= 0) {
                if (cars[i] != null) {
                    drawNodeSafe(headingTracker, cars[i]);
                }
                i--;
            }

            Renderer3D.compositing.setDepthTestEnable(false);

            // Draw sprite 8 over the scene when the low mode bits equal 1
            if ((modeFlags & 15) == 1) {
                // Drawn with depth testing off, so the sprite appears over the whole scene.
                Renderer3D.sprites[8].render(Renderer3D.graphics3D, track.unsafeIdentityTransform, false);
            }
            Renderer3D.graphics3D.releaseTarget();
            return;
        } catch (Exception exception) {
            // Any exception in the 3D pass is printed and the method ends.
            exception.printStackTrace();
        }

    }

    // -----------------------------------------------------------------------
    // Utility Math Helpers
    // -----------------------------------------------------------------------
    // Integer max
    int max(int a, int b) {
        return (a > b) ? a : b;
    }

    // Integer min
    int min(int a, int b) {
        return (a < b) ? a : b;
    }

    // Get the current key state from KeyInput
    int getHeldKeys() {
        return KeyInput.heldKeys;
    }

    // -----------------------------------------------------------------------
    // Sprite / Mesh Builder Utilities
    // -----------------------------------------------------------------------

    // Build a textured quad sprite.
    // spriteIndex: index in Renderer3D.sprites[] to populate.
    // textureIndex: index into Renderer3D.textures.
    // quadCount: number of quads; each is 4 verts in local space ±64, UV 0-256.
    void buildTexturedQuads(int spriteIndex, int textureIndex, int quadCount) {
        // Any mesh already in the slot is replaced.
        Renderer3D.sprites[spriteIndex] = new SpriteMesh();

        // Two header shorts (quad count, indices per quad) followed by 4 indices per quad;
        // quadCount 3 gives 14 shorts.
        short[] strip = new short[(quadCount * 4) + 2];   // render indices
        // Two UV shorts per vertex, four vertices per quad.
        short[] uvs = new short[((quadCount * 4) * 2) * 1];  // UV coords (1 set)
        // Three position ints per vertex.
        int[] vertices = new int[(quadCount * 4) * 3];        // XYZ positions

        strip[0] = (short) quadCount;       // number of quads
        strip[1] = (short) 4;       // 4 indices per quad

        // 4 vertices per quad, indexed in a strip: [0,1,3,2]
        // Each quad gets slot = quad index * 4 in the arrays

        // UV coords for each vertex of the quad (2 values per vertex)
        short[] quadUvs = {
            0, 0,    // vertex 0: top-left      (0, 0)
            256, 0,    // vertex 1: top-right     (256, 0)
            256, 256,    // vertex 2: bottom-right  (256, 256)
            0, 256     // vertex 3: bottom-left   (0, 256)
        };

        // Vertex positions in local space (3 values per vertex: X,Y,Z)
        // Half-size: ±64 units in X and Y.
        int dim = 64;
        // A fresh array on each call is needed because the loop rewrites its Z slots.
        int[] quadPos = {
            -dim, dim, 0,     // vertex 0: top-left       (-64, +64, 0)
            dim, dim, 0,     // vertex 1: top-right      (+64, +64, 0)
            dim, -dim, 0,     // vertex 2: bottom-right   (+64, -64, 0)
            -dim, -dim, 0  // vertex 3: bottom-left    (-64, -64, 0)
        };

        // Quad q uses indices 4q, 4q+1, 4q+3, 4q+2 (top-left, top-right, bottom-left,
        // bottom-right), for example 4, 5, 7, 6 for quad 1. Z is written after the copy, so quads
        // 0 and 1 get Z 0, quad 2 gets Z 1, and quad q gets Z q-1 from then on; slots 2, 5, 8 and
        // 11 are the four Z values.
        for (int q = 0; q < quadCount; q++) {
            // Index strip: 0,1,3,2 winding order
            strip[2 + (q * 4) + 0] = (short) (0 + (q * 4));
            strip[2 + (q * 4) + 1] = (short) (1 + (q * 4));
            strip[2 + (q * 4) + 2] = (short) (3 + (q * 4));
            strip[2 + (q * 4) + 3] = (short) (2 + (q * 4));

            // Copy the quad UVs and positions into the combined arrays
            for (int i = 0; i < 8; i++) {
                uvs[q * 8 + i] = quadUvs[i];
            }
            for (int i = 0; i < 12; i++) {
                vertices[(q * 12) + i] = quadPos[i];
            }

            // Z of the following quads takes this quad index
            quadPos[11] = q;
            quadPos[8] = q;
            quadPos[5] = q;
            quadPos[2] = q;
        }
        // The mesh is sized from the texture image's width and height. A failed build is only
        // printed, and the settings below are still applied to the new SpriteMesh.
        try {
            // Build the sprite mesh with the texture's dimensions
            Renderer3D.sprites[spriteIndex].build(1 + 4, Renderer3D.textures[textureIndex].getImage().getWidth(), Renderer3D.textures[textureIndex].getImage().getHeight(), false, vertices, strip, uvs, null, 1);

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Assign the texture to sub-mesh 0
        Renderer3D.sprites[spriteIndex].setTexture(0, Renderer3D.textures[textureIndex]);
        Renderer3D.sprites[spriteIndex].setTwoLights(0, false);
        Renderer3D.sprites[spriteIndex].setAlphaBlended(0, -1);
        // Default placement: origin, no offset, unit scale
        Renderer3D.sprites[spriteIndex].setPosition(0, new Vec3(0.0F, 0.0F, 0.0F));
        Renderer3D.sprites[spriteIndex].setOffset(0, new Vec3(0.0F, 0.0F, 0.0F));
        Renderer3D.sprites[spriteIndex].setScale(0, new Vec3(1.0F, 1.0F, 1.0F));
    }

    // Build a coloured quad sprite (no texture; one colour per quad).
    // spriteIndex: index in Renderer3D.sprites[] to populate.
    void buildColoredQuads(int spriteIndex, int quadCount) {
        // Replaces any mesh already in the slot, like buildTexturedQuads.
        Renderer3D.sprites[spriteIndex] = new SpriteMesh();

        short[] strip = new short[(quadCount * 4) + 2];
        short[] uvs = new short[((quadCount * 4) * 2) * 1];
        // One colour entry per quad, not per vertex.
        int[] colors = new int[quadCount];
        int[] vertices = new int[(quadCount * 4) * 3];

        strip[0] = (short) quadCount;
        strip[1] = (short) 4;

        // Quad geometry — same layout as buildTexturedQuads but with colours
        short[] quadUvs = {0, 0, 256, 0, 256, 256, 0, 256};
        int dim = 64;
        int[] quadPos = {-dim, dim, 0, dim, dim, 0, dim, -dim, 0, -dim, -dim, 0};

        // Same index and Z layout as buildTexturedQuads; here the uvs array goes to build with
        // every entry 0.
        for (int q = 0; q < quadCount; q++) {
            strip[2 + (q * 4) + 0] = (short) (0 + (q * 4));
            strip[2 + (q * 4) + 1] = (short) (1 + (q * 4));
            strip[2 + (q * 4) + 2] = (short) (3 + (q * 4));
            strip[2 + (q * 4) + 3] = (short) (2 + (q * 4));

            // quad colour — 0x808080 grey
            colors[q] = 0x808080;

            for (int i = 0; i < 12; i++) {
                vertices[(q * 12) + i] = quadPos[i];
            }
            quadPos[11] = q;
            quadPos[8] = q;
            quadPos[5] = q;
            quadPos[2] = q;
        }
        try {
            // The mesh is built with a fixed 256 by 256 size and the per-quad colours.
            Renderer3D.sprites[spriteIndex].build(1 + 2, 256, 256, false, vertices, strip, uvs, colors, 1);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // null texture — colour only
        Renderer3D.sprites[spriteIndex].setTexture(0, (Texture2D) null);
        Renderer3D.sprites[spriteIndex].setTwoLights(0, false);
        Renderer3D.sprites[spriteIndex].setAlphaBlended(0, -1);
        Renderer3D.sprites[spriteIndex].setPosition(0, new Vec3(0.0F, 0.0F, 0.0F));
        Renderer3D.sprites[spriteIndex].setOffset(0, new Vec3(0.0F, 0.0F, 0.0F));
        Renderer3D.sprites[spriteIndex].setScale(0, new Vec3(1.0F, 1.0F, 1.0F));
    }

    // -----------------------------------------------------------------------
    // Per-frame vertex buffer fill
    // -----------------------------------------------------------------------
    // Copies the track's live vertex data into the staging buffers, pads the
    // rest from zeroBuffer and pushes each buffer to its sprite mesh.
    void updateTrackMeshes() {
        try {
            // meshSize adds up the quads actually copied this call, so an early return leaves only
            // the buffers handled so far in it.
            meshSize = 0;
            // The counts are vertex counts; a shift by 2 gives quads. For example stripCount 410
            // gives 102 quads: 1224 shorts are copied and the remaining 28 quads (336 shorts) are
            // zeroed.
            int stripQuads = track.stripCount >> 2;
            // The strip buffer has a fixed limit of 130 quads, while the other two take their
            // limit from the length of the track array.
            int stripLimit = 130;
            if (stripQuads > stripLimit) {
                stripQuads = stripLimit;
            }
            meshSize += stripQuads;
            System.arraycopy(track.stripVertices, 0, stripHarmonic, 0, stripQuads * 12);
            if (stripQuads < stripLimit) {
                System.arraycopy(zeroBuffer, 0, stripHarmonic, stripQuads * 12, (stripLimit - stripQuads) * 12);
            }
            // Sprite 0 is always updated with all 130 quads, together with the track's colours,
            // even when none are live.
            Renderer3D.sprites[0].updatePositions(stripHarmonic, null, track.stripColors, stripLimit, 4.0F);
            int overlayQuads = track.overlayCount >> 2;
            // A trailing partial quad in overlayVertices is not counted by this division.
            int overlayLimit = track.overlayVertices.length / 12;
            if (overlayQuads > overlayLimit) {
                overlayQuads = overlayLimit;
            }
            // With no overlay quads the method returns here, so neither sprite 1 nor sprite 7 is
            // updated.
            if (overlayQuads <= 0) {
                return;
            }
            meshSize += overlayQuads;
            System.arraycopy(track.overlayVertices, 0, harmonicStrip, 0, overlayQuads * 12);
            if (overlayQuads < overlayLimit) {
                System.arraycopy(zeroBuffer, 0, harmonicStrip, overlayQuads * 12, (overlayLimit - overlayQuads) * 12);
            }
            Renderer3D.sprites[1].updatePositions(harmonicStrip, null, null, overlayLimit, 4.0F);
            // When the extra layer is hidden, sprite 7 is left untouched and meshSize counts only
            // strip and overlay quads.
            if (!track.extraVisible) {
                return;
            }
            int extraQuads = track.extraCount >> 2;
            int extraLimit = track.extraVertices.length / 12;
            if (extraQuads > extraLimit) {
                extraQuads = extraLimit;
            }
            // Zero extra quads skips the sprite 7 update; nothing follows, so there is no need to
            // return.
            if (extraQuads > 0) {
                meshSize += extraQuads;
                System.arraycopy(track.extraVertices, 0, harmonicStripFull, 0, extraQuads * 12);
                if (extraQuads < extraLimit) {
                    System.arraycopy(zeroBuffer, 0, harmonicStripFull, extraQuads * 12, (extraLimit - extraQuads) * 12);
                }
                Renderer3D.sprites[7].updatePositions(harmonicStripFull, null, null, extraLimit, 4.0F);
            }
        } catch (Exception exception) {
            // An exception, such as a staging buffer too short for the copy, ends the remaining
            // updates with meshSize holding a partial sum.
            exception.printStackTrace();
        }
    }

// fixed-point sine: 4096 is a full turn, result scaled by 4096
public int sinFixed(int angle) {
    // Angle 512 is an eighth of a turn: sin is about 0.7071, times 4096 is 2896.3, and the cast
    // truncates toward zero to 2896.
    return (int) ((Math.sin((float) angle / 4096.0f * 6.2831855f) * 4096.0));
}

// fixed-point cosine: 4096 is a full turn, result scaled by 4096
public int cosFixed(int angle) {
    // Angle 0 gives 4096. At 1024 the float result is a tiny negative value that truncates to 0.
    return (int) ((Math.cos((float) angle / 4096.0f * 6.2831855f) * 4096.0));
}

//my version of abs
public int absValue(int value) {
    // Integer.MIN_VALUE negates to itself and is returned still negative.
    if (value < 0) {
        value = -value;
    }
    return value;
}

    //split the string on char; empty fields become empty strings
    protected static String[] splitString(String input, char ch) {
        String[] words = null;
        int i, j, k;

        // Null input returns null, and callers treat null as a failed split.
        if (input == null) return null;
        j = input.length();									// text length
        k = 0;													// separator count

        // Count the separators
        for (i = 0; i < j; i++) {							// go through text
            // The first pass counts separators so the array is sized exactly: k separators give k
            // + 1 fields.
            if (input.charAt(i) == ch) k++;					// separator found
        }

        // Parse the list into an array
        words = new String[k + 1];							// create array
        k = 0;														// field count
        int a = 0;												// field start index
        // For "a,,b," split on ',' this pass stores "a", "" and "b", and the final step adds the
        // trailing "".
        for (i = 0; i < j; i++) {							// go through text
            if (input.charAt(i) == ch) {					// separator found
                if (a == i) {									// blank field
                    words[k] = "";							// empty, not null
                } else {												// field has actual value
                    words[k] = input.substring(a, i);	// extract field
                }
                k++;												// advance array index
                a = i + 1;										// next field start index
            }
        }
        // For empty input no field is assigned, so the result is a one-element array whose element
        // is null.
        if (j > 0) {											// copy the last field
            if (a == j) words[k] = "";					// empty, not null
            else words[k] = input.substring(a, j);	// extract field
        }
        return words;											// return the array
    }

    // Convert a string to a number, 0 on failure
    protected static int parseIntSafe(String s) {
        // Null, empty, non-numeric and out-of-range text all give 0, which cannot be told apart
        // from a real "0".
        int n = 0;
        try {
            n = Integer.parseInt(s);
        } catch (Exception e) {
        }
        return n;
    }

    // read a little-endian signed 16-bit value
    protected static short readShort(byte[] data, int p) {
        // The first byte lands in bits 16-23 and the second in bits 24-31; the arithmetic shift
        // back by 16 sign-extends. Bytes 0x34, 0x12 give 0x1234, and 0xFE, 0xFF give -2.
        return (short) ((((int) data[p++] & 255) << 16 |
                ((int) data[p++] & 255) << 24) >> 16);
    }

    // write a little-endian 16-bit value, returns the next position
    protected static int writeShort(byte[] data, int p, short n) {
        // The return value is p + 2, ready for the next write.
        data[p++] = (byte) ((int) n & 255);
        data[p++] = (byte) ((int) n >> 8 & 255);
        return p;
    }

    // read a little-endian 32-bit value
    protected static int readInt(byte[] data, int p) {
        // p is a local copy, so the caller must add 4 itself; bytes 1, 0, 0, 0 give 1, and 0xFF in
        // the last byte makes the result negative.
        return ((int) data[p++] & 255) |
                ((int) data[p++] & 255) << 8 |
                ((int) data[p++] & 255) << 16 |
                ((int) data[p++] & 255) << 24;
    }

    // write a little-endian 32-bit value, returns the next position
    protected static int writeInt(byte[] data, int p, int n) {
        // Writes the low byte first and returns p + 4.
        data[p++] = (byte) (n & 255);
        data[p++] = (byte) (n >> 8 & 255);
        data[p++] = (byte) (n >> 16 & 255);
        data[p++] = (byte) (n >> 24 & 255);
        return p;
    }

    // read an integer table from a byte array ('^' separates rows, ',' separates fields)
    protected static int[][] parseIntTable(byte[] file) {
        String[] text = null;
        int[][] list = null;
        int i;

        // Split the text into rows
        while ((text = splitString(new String(file), (char) 94)) == null) {
        } ;

        // splitString returns null only for null input, and new String(file) is never null, so the
        // wait loop above ends after one call; a null file throws from the String constructor. The
        // bytes are decoded with the platform default charset. For example "1,2^3" gives {{1, 2},
        // {3}}, and an empty field becomes 0.
        list = new int[text.length][];									// select main list
        for (i = 0; i < list.length; i++) {								// go through main
            String[] line = splitString(text[i], (char) 44);		// select sub-list
            list[i] = new int[line.length];									// select main index
            for (int j = 0; j < line.length; j++) {				// go through sub
                list[i][j] = parseIntSafe(line[j]);				// convert and select
            }
        }
        return list;															// return converted array
    }

//load an image from png file
    public Image loadImage(String path) {
        Image image = null;
        try {
            // A missing resource or a bad path is printed, and null is returned.
            image = Image.createImage(path);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return image;
    }

//clear an image slot and load a png into it
    public boolean loadImageSlot(int index, String path, boolean move) {
        // The slot is always cleared first, so a failed load leaves it null and returns false. The
        // name gets ".png" appended before loading.
        unloadImage(index);
        if (GameMain.images[index] != null) {
            return true;
        }

        // Load the image file
        GameMain.images[index] = loadImage(new StringBuffer().append(path).append(".png").toString());

        if (GameMain.images[index] != null) {
            return true;
        }

        return false;
    }

//remove an image in an indexed slot
    public boolean unloadImage(int index) {
        // Always returns false.
        GameMain.images[index] = null;
        return false;
    }

//draw an indexed image if it exists
    public void drawImageSlot(Graphics graphics, int index, int posX, int posY, int posH) {
        // An empty slot is a silent no-op.
        if (GameMain.images[index] == null) {
            return;
        }
        try {
            // posH is passed as the drawImage anchor.
            graphics.drawImage(GameMain.images[index], posX, posY, posH);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    //scale the brightness of a color by a percentage
    public int dimColor(int color, int stepsOffset) {
        // The percentage is clamped to 0-100.
        if (stepsOffset > 100) {
            stepsOffset = 100;
        } else if (stepsOffset < 0) {
            stepsOffset = 0;
        }

        // Each channel is scaled and truncated separately, and the alpha byte is dropped. For
        // example 0xFF8040 at 50 gives 0x7F4020.
        return (((color >> 16 & 255) * stepsOffset) / 100) << 16 |
                (((color >> 8 & 255) * stepsOffset) / 100) << 8 |
                ((color & 255) * stepsOffset) / 100;
    }

//draw a text with shade of a color
    public void drawShadowedText(Graphics graphics, String text, int stepsOffset, int secondsLeft, int position, int topColor, int rightColor, int bottomColor) {
        // MIDP drawString does not accept VCENTER, so it is swapped for TOP and y is raised by
        // half the font height. Here stepsOffset is the x position and secondsLeft the y.
        if ((position & Graphics.VCENTER) != 0) {
            secondsLeft -= cellHalf;
            position = (position & ~Graphics.VCENTER) | Graphics.TOP;
        }

        // rightColor outlines one pixel right and one up, and bottomColor one pixel left and one
        // down. The main text is drawn last so it covers both outlines.
        graphics.setColor(rightColor);
        graphics.drawString(text, stepsOffset + 1, secondsLeft, position);
        graphics.drawString(text, stepsOffset, secondsLeft - 1, position);

        graphics.setColor(bottomColor);
        graphics.drawString(text, stepsOffset - 1, secondsLeft, position);
        graphics.drawString(text, stepsOffset, secondsLeft + 1, position);

        graphics.setColor(topColor);
        graphics.drawString(text, stepsOffset, secondsLeft, position);
    }

//draw a shadowed text with a brightness percentage
    public void drawFadedText(Graphics graphics, String text, int posX, int posY, int position, int color, int stepsOffset) {
        // The main text uses the full percentage, the right/up outline half of it and the
        // left/down outline a quarter; 80 gives 80, 40 and 20.
        drawShadowedText(graphics,
                text,
                posX, posY,
                position,
                dimColor(color, stepsOffset),
                dimColor(color, stepsOffset >> 1),
                dimColor(color, stepsOffset >> 2));
    }

    // Draw a transition band across the vertical centre of the view
    private void drawFillBar(Graphics graphics, int type, int progress, int dither) {
        // The clip is set to a band viewHeight tall centred on centerY and is not reset here, so
        // later drawing stays inside the band until the caller changes the clip.
        graphics.setClip(0, centerY - (GameMain.viewHeight >> 1),
                screenWidth, GameMain.viewHeight);

        int top = centerY - (GameMain.viewHeight >> 1);     // top Y of bar area
        int bottom = centerY + (GameMain.viewHeight >> 1);     // bottom Y of bar area
        int n;                                              // loop local

        switch (type) {

            case 0: {           // Type 0: ragged black bar from the LEFT
                int startX = screenLeft;
                // The bar shrinks as progress rises: width 240 at progress 25 ends 180 pixels past
                // screenLeft, and progress 100 leaves only the jitter.
                int endX = screenLeft + (((screenWidth * (100 - progress)) / 100));

                graphics.setColor(0x000000);
                for (int i = top; i <= bottom; i++) {           // each row
                    // Each row reaches a random 0 to dither-1 pixels further, which gives the
                    // ragged edge; dither 0 throws ArithmeticException from the remainder.
                    n = endX + Math.abs(random.nextInt()) % dither;   // add random px
                    if (n > startX) {
                        graphics.drawLine(startX, i, n, i);     // draw dither span
                    }
                }
                break;
            }

            case 1: {           // Type 1: ragged black bar from the RIGHT
                // Mirror of type 0: the bar grows leftward from screenRight as progress rises, and
                // each row starts up to dither-1 pixels further left.
                int startX = screenRight - ((screenWidth * progress) / 100);
                int endX = screenRight;

                graphics.setColor(0x000000);
                for (int i = top; i <= bottom; i++) {           // each row
                    n = startX - Math.abs(random.nextInt()) % dither;   // subtract random px
                    if (n < endX) {
                        graphics.drawLine(n, i, endX, i);       // draw from dither point to right edge
                    }
                }
                break;
            }

            case 2:             // Type 2: tiled tint fading with progress
            {
                // Here dither carries a colour, not a pixel jitter. Type 2 dims it as progress
                // rises; type 3 does the reverse. Other types draw nothing but still leave the
                // clip set.
                fillTiled(graphics, screenLeft, top,
                        screenWidth, GameMain.viewHeight,
                        dimColor(dither, 100 - progress), 1);   // invert flag = 1
                break;
            }

            case 3:             // Type 3: tiled tint growing with progress
            {
                fillTiled(graphics, screenLeft, top,
                        screenWidth, GameMain.viewHeight,
                        dimColor(dither, progress), 1);   // invert flag = 1
                break;
            }

            default:
                break;
        }
    }

    // Tiled 32x32 fill using a 1024-integer pixel array (32 rows × 32 columns).
    public void fillTiled(Graphics graphics, int x, int y, int w, int h, int color, int mode) {
        // Any mode other than 1 uses the colour as given with alpha 128.
        int bgAlpha = 128;

        int[] img = new int[1024];                   // 32x32 pixel block
        if (mode == 1) {                              // invert colour
            int r = (color >> 16) & 255;
            int g = (color >> 8) & 255;
            int b = (color) & 255;
            // The average brightness becomes the alpha, and each channel is inverted. For example
            // 0x404040 gives alpha 64 and colour 0xBFBFBF, so a colour dimmed to black yields a
            // fully transparent tile.
            bgAlpha = (r + g + b) / 3;                // average brightness as alpha
            color = ((255 - r) << 16) |               // invert each channel
                    ((255 - g) << 8) |
                    ((255 - b));
        }
        GameMain.fillArray(img, (bgAlpha << 24) | color);  // fill entire tile with colour

        // Passing true for processAlpha makes the alpha byte of each pixel take effect.
        Image textPanel = Image.createRGBImage(img, 32, 32, true); // create 32x32 ARGB image

        int px = 0;                                   // current x write position
        int py = 0;                                   // current y write position

        // Rows and columns run h/32 + 1 and w/32 + 1 times, and the last tile is trimmed. For
        // example w = 100 gives four columns, the last only 4 pixels wide.
        for (int row = 0; row <= h / 32; row++) { // rows of tiles
            px = 0;
            for (int col = 0; col <= w / 32; col++) { // columns of tiles
                int tw = 32, th = 32;
                if (px + 32 > w) tw = w - px;         // right-edge tile may be narrower
                if (py + 32 > h) th = h - py;         // bottom-edge tile may be shorter

                GameMain.drawImageRegion(graphics, textPanel,
                        x + px, y + py,            // destination
                        0, 0,                    // source top-left = (0,0)
                        tw, th,                   // source width, height
                        0);                       // normal draw, no flip
                px += 32;
            }
            py += 32;
        }
        textPanel = null;
    }

//convert a time in 1/100 of second to readable text
    public String formatTime(int time) {
        // Negative times clamp to zero.
        if (time < 0) {
            time = 0;
        }

        // Extract the minutes, seconds and hundredths of a second
        int min = (time / (60 * 100));
        // 12345 hundredths gives 2 minutes, 3 seconds and 45 hundredths, returned as 02'03"45;
        // minutes of 100 or more print three digits.
        int sec = ((time % (60 * 100)) / 100);
        int hun = (time % 100);

        return new StringBuffer().append(min < 10 ? "0" : "").append(min).append(sec < 10 ? "'0" : "'").append(sec).append(hun < 10 ? "\"0" : "\"").append(hun).toString();
    }

    //draw numbers
    public void drawNumber(Graphics graphics, int spriteId, int spacing, int number, int x, int y, int digits, int flags) {
        // Centring uses the requested digit count, not the real one. With spacing 6 and digits 3,
        // x moves left by 6.
        if ((flags & Graphics.HCENTER) != 0) {
            x -= (spacing * (digits - 1)) / 2;  // centre-justify
        }

        // Find the place value of the highest digit
        int maxdig = 1;                                     // digit place 1,10,100...
        // The sign is dropped, and no minus is drawn.
        if (number < 0) {
            number *= -1;                                 // abs value for digit extraction
        }
        for (int i = 1; i < digits; i++) {
            maxdig *= 10;                               // maxdig = 10^(digits-1)
        }
        // Longer numbers widen maxdig so no digit is lost; shorter ones get leading zeros. Number
        // 7 with digits 3 draws 0, 0, 7, and 1234 with digits 3 draws all four digits.
        for (; number >= (10 * maxdig); maxdig *= 10) {
        } // widen if the number has more digits

        // Draw the digits
        int stepsOffset = 0;                                // digit cell index
        while (maxdig > 0)                                  // continue until no digit place left
        {
            int digit = 0;                                  // current digit value
            // When the place value exceeds the remainder, the digit stays 0, which covers both
            // leading and inner zeros.
            if (number >= maxdig) {                      // number still has this digit place
                digit = (number / maxdig);               // how many times maxdig fits in number
                number -= (digit * maxdig);              // subtract that digit's worth, leaving remainder
            }
            // flags is passed both as the sprite anchor and, above, as the centring test.
            GameMain.drawSpriteFrame(graphics, 0, spriteId, x + (stepsOffset * spacing), y, flags, digit); // draw this digit frame
            stepsOffset++;                                   // advance to next cell
            maxdig /= 10;                                    // move to next lower digit place
        }
    }

// <summary>
//draw a number with at most the given digits, without leading zeros
// </summary>
// <param name="graphics"></param>
// <param name="obj">digit sprite id</param>
// <param name="spacing">spacing between digits, add on x</param>
// <param name="number">number</param>
// <param name="x">draw at x</param>
// <param name="y">draw at y</param>
// <param name="frame">number of digits</param>
// <param name="flags">draw flags, 1 centres the number</param>
    public void drawPaddedNumber(Graphics graphics, int obj, int spacing, int number, int x, int y, int frame, int flags) {
        // The loop cuts frame to the real digit count. Setting frame to i + 1 ends the loop on the
        // next check. For 42 with frame 5, i = 1 sets frame to 2; 0 gives 1; a number with more
        // digits than frame keeps frame and is widened below.
        int copy = number;
        for (int i = 0; i < frame; i++) {
            // Divide the copy by ten to see if this is the last digit
            copy /= 10;
            if (copy == 0) {
                // This is the last digit, so stop here
                frame = i + 1;
            }
        }
        if ((flags & Graphics.HCENTER) != 0) {
            x -= (spacing * (frame - 1)) / 2;
        }
        // Find the place value of the highest digit
        int maxdig = 1;
        if (number < 0) {
            number *= -1;
        }
        for (int i = 1; i < frame; i++) {
            maxdig *= 10;
        }
        for (; number >= (10 * maxdig); maxdig *= 10) {
        }

        // Draw the digits
        int stepsOffset = 0;
        while (maxdig > 0) {
            int digit = 0;
            if (number >= maxdig) {
                digit = (number / maxdig);
                number -= (digit * maxdig);
            }
            GameMain.drawSpriteFrame(graphics, 0, obj, x + (stepsOffset * spacing), y, flags, digit);
            stepsOffset++;
            maxdig /= 10;
        }
    }

// <summary>
//draw time in digital format
// </summary>
// <param name="graphics"></param>
// <param name="time"></param>
// <param name="x"></param>
// <param name="y"></param>
// <param name="flags"></param>
    public void drawClock(Graphics graphics, int time, int x, int y, int flags) {
        // Turn any negative time into zero
        if (time < 0) {
            time = 0;
        }

        // Separate the minutes from the rest
        int min = (time / (60 * 100));

        // Draw the tens of minutes
        GameMain.drawSpriteFrame(graphics, 0, 3, x, y, flags, min / 10);
        // Each cell advances x by 5, so the eight cells (two minute digits, a separator, two
        // second digits, a separator, two hundredth digits) sit at x through x + 35. For example
        // 12345 draws 0, 2, 0, 3, 4, 5.
        x += 5;
        // Draw the units of minutes
        GameMain.drawSpriteFrame(graphics, 0, 3, x, y, flags, min % 10);
        x += 5;

        // Draw the minute separator
        GameMain.drawSprite(graphics, 0, 8, x, y, flags);
        x += 5;

        // Separate the seconds from the rest
        int sec = ((time % (60 * 100)) / 100);

        // Draw the tens of seconds
        GameMain.drawSpriteFrame(graphics, 0, 3, x, y, flags, sec / 10);
        x += 5;
        // Draw the units of seconds
        GameMain.drawSpriteFrame(graphics, 0, 3, x, y, flags, sec % 10);
        x += 5;

        // Draw the second separator
        GameMain.drawSprite(graphics, 0, 9, x, y, flags);
        x += 5;

        // Separate the hundredths of a second from the rest
        int hun = (time % 100);

        // Draw the tens of hundredths
        GameMain.drawSpriteFrame(graphics, 0, 3, x, y, flags, hun / 10);
        x += 5;
        // Draw the units of hundredths
        GameMain.drawSpriteFrame(graphics, 0, 3, x, y, flags, hun % 10);
    }

    /**
     * Draws the menu
     */
    public void drawMenu(Graphics g, String[] labels, String[] items, int selected) {
        // Work out the largest label width
        int padding = 4;
        // labels must have at least one entry, or labels[0] throws.
        int maxWidth = GameMain.currentFont.stringWidth(labels[0]) + padding * 2;
        for (int i = 1; i < labels.length; i++) {
            int w = GameMain.currentFont.stringWidth(labels[i]) + padding * 2;
            if (w > maxWidth) maxWidth = w;
        }
        // Work out the menu dimensions
        int h = (labels.length + items.length) * (mode2 + 2)
                + padding * 2 + 2;
        // Work out the top Y of the menu
        int y = centerY - h / 2 + padding;
        // Draw the menu labels in white
        g.setColor(0xffffff);
        // y starts half the block height above centerY. Two labels and three items with mode2 12
        // give h = 5 * 14 + 8 + 2 = 80, so the first label sits 36 pixels above centerY.
        for (int i = 0; i < labels.length; i++) {
            g.drawString(labels[i], centerX, y,
                    Graphics.TOP | Graphics.HCENTER);
            y += mode2 + 2;
        }
        y += padding;
        // Work out the centre of the menu
        int x = centerX;
        // Draw the menu items
        for (int i = 0; i < items.length; i++) {
            // A selected index of -1 or out of range highlights nothing. For non-negative
            // tickCounter the brightness cycles over 10 ticks through 100, 90, 80, 70, 60, 50 and
            // back up.
            if (i == selected) {
                // Draw the selected menu item
                drawFadedText(g, "[" + items[i] + "]",
                        x, y, Graphics.TOP | Graphics.HCENTER,
                        0xff0000, Math.abs(tickCounter * 10 % 100 - 50) + 50);
            } else {
                // Draw the unselected menu item
                drawShadowedText(g, items[i],
                        x, y, Graphics.TOP | Graphics.HCENTER,
                        0xffffff, 0x000000, 0x400000);
            }
            // Items step by the same row height as labels, after one padding gap.
            y += mode2 + 2;
        }
    }


// <summary>
//split the text into a string table ('^' separates rows, ',' separates fields)
// </summary>
// <param name="file"></param>
// <returns></returns>
    public String[][] parseStringTable(byte[] file) {
        // Exceptions are swallowed: a null file returns null, and a failure partway leaves later
        // rows null.
        String[][] list = null;
        String[] text;

        try {
            // Split the text into rows
            while ((text = splitString(new String(file), (char) 94)) == null) ;

            // Rows split on '^' and fields on ','. Empty fields become "", except for empty input,
            // where the single field is null.
            list = new String[text.length][];
            for (int i = 0; i < list.length; i++) {
                String[] line = splitString(text[i], (char) 44);
                list[i] = new String[line.length];
                for (int j = 0; j < list[i].length; j++) {
                    list[i][j] = line[j];
                }
            }
        } catch (Exception exception) {
        }

        return list;
    }

}
