import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Draws one shared strip mesh once per slot, each slot with its own texture, flags and texture
 * coordinate frame. Nothing except release() and the fields themselves works before build() has
 * run.
 */
class SpriteMesh
{
    int color = 0xFF7F7F7F;    // Color of the mesh
    boolean initialized = false;

    /**
      Flag masks
    */
    static final int FLAG_TWOLIGHTS     = 0x08;
    static final int FLAG_ALPHABLENDED  = 0x10;

    /**
      Vertex attribute masks for build()
    */
    static final int VERTEX_NORMALS     = 0x01;
    static final int VERTEX_COLORS      = 0x02;
    static final int VERTEX_TEXCOORDS   = 0x04;

    /**
      Mesh data
    */
    int width       = 0;
    short height    = 0;
    int slotCount   = -1;
    byte stage      = 0;
    byte[] dirtyFlags   = null;
    byte[] frameIndices = null;
    int[] frames        = null;
    int frameCount      = 0;
    int frameStride     = 0;
    Transform[] transforms = null;
    Vec3[] positions = null;
    Vec3[] offsets   = null;
    Vec3[] scales    = null;
    boolean[] enabled = null;
    int[] flags         = null;
    float scale;
    short[] vertexPositions    = null;
    short[] texCoordData       = null;
    short[] auxData            = null;
    short[] frameTexCoords     = null;
    byte[]  normalData         = null;
    byte[]  colorBytes         = null;
    VertexArray positionArray  = null;
    VertexArray normalArray    = null;
    VertexArray colorArray     = null;
    VertexArray texCoordArray  = null;
    VertexBuffer vertexBuffer  = null;
    IndexBuffer indexBuffer    = null;
    int stripCount             = 0;

    // Texture collection
    Texture2D[] textures = null;
    int frameTexStride = 0;

    int sequence = 0;

    int vertexCount = 0;

    int[] frameOffsets = null;
    boolean positionsSet = false;

    /**
     * Builds the mesh and its slots from raw vertex, strip and texture coordinate data.
     *
     * @param flags Combination of VERTEX_NORMALS, VERTEX_COLORS and VERTEX_TEXCOORDS
     * @param textureWidth The width of the source texture
     * @param textureHeight The height of the source texture
     * @param verts Vertex positions as (x, y, z) triples
     * @param dims Strip count, vertices per strip, then the strip indices
     * @param frames Texture coordinates as (u, v) pairs
     * @param maxSlots The number of slots
    */
    void build(int flags, int textureWidth, int textureHeight, boolean twoLights,
               int[] verts, short[] dims, short[] frames, int[] slotInfo, int maxSlots)
    {
        // Rebuilding drops all earlier arrays first. release() does nothing when nothing was built
        // yet.
        release();
        int i, j;
        this.slotCount = maxSlots;
        this.stage     = 1;

        // Load vertex data
        this.width = dims[0];
        this.height = dims[1];
        // Every vertex takes three ints (x, y, z) in verts.
        this.vertexCount = verts.length / 3;
        this.sequence = 1;

        // Find the number of frames
        this.frameStride = (this.width * this.height) << 1;
        this.frameCount = 1;
        // width and height must both be nonzero, or this modulo throws ArithmeticException. If the
        // length is not a whole number of frames, frameCount stays 1.
        if ((frames.length % frameStride) == 0)
        {
            this.frameCount = frames.length / frameStride;
        }

        int vDataLen = verts.length;

        // Setup vertex data slices
        if ((flags & VERTEX_TEXCOORDS) != 0)
        {
            // One frame of texture coordinates, a pair for each vertex position; render() copies
            // other frames into it.
            texCoordData = new short[this.vertexCount << 1];
            texCoordArray = new VertexArray(this.vertexCount, 2, 2);
        }
        if ((flags & VERTEX_COLORS) != 0)
        {
            colorBytes = new byte[vDataLen];
            colorArray = new VertexArray(vDataLen / 3, 3, 1);
        }

        // Create references to slots
        this.dirtyFlags  = new byte[maxSlots];
        this.positions   = new Vec3[maxSlots];
        this.offsets     = new Vec3[maxSlots];
        this.scales      = new Vec3[maxSlots];
        this.transforms  = new Transform[maxSlots];
        this.enabled     = new boolean[maxSlots];
        this.textures    = new Texture2D[maxSlots];
        this.frameIndices= new byte[maxSlots];
        this.frames      = new int[maxSlots];
        this.frameOffsets= new int[maxSlots];
        this.flags       = new int[maxSlots];

        // Create slots
        for (i=0; i<maxSlots; i++)
        {
            this.flags[i]      = twoLights ? FLAG_TWOLIGHTS : 0;
            // Every slot starts with the 0x10 bit set, which is the same bit the setters raise on
            // change.
            this.dirtyFlags[i] = 0x01 | 0x10;
            this.textures[i]   = null;
            this.frames[i]     = 0;
            this.positions[i]  = new Vec3(0,0,0);
            this.offsets[i]    = new Vec3(0,0,0);
            this.scales[i]     = new Vec3(1,1,1);
            this.transforms[i] = new Transform();
            this.enabled[i]    = false;
            // (byte)0xff is -1 and means no atlas block. render() compares against this exact
            // value.
            this.frameIndices[i] = (byte)0xff;
            this.frameOffsets[i]= 0;
        }

        // Vertex positions and normals
        this.vertexPositions = new short[verts.length];
        // Three components stored as 2-byte shorts.
        this.positionArray = new VertexArray(this.vertexPositions.length / 3, 3, 2);
        if ((flags & VERTEX_NORMALS) != 0)
        {
            // One normal per grid vertex, width * height of them.
            this.normalData = new byte[this.width * this.height * 3];
            this.normalArray = new VertexArray(this.normalData.length / 3, 3, 1);
        }

        // Load triangle strip data
        int[] stripData = new int[this.width];
        for (i=0; i<(stripData.length); i++)
        {
            stripData[i] = this.height;
        }
        int[] indices = new int[dims.length-2];
        for (i=0; i<(indices.length); i++)
        {
            indices[i] = dims[i + 2];
        }
        this.indexBuffer = new TriangleStripArray(indices, stripData);
        this.stripCount = this.width;

        // Scale positions down so the largest coordinate fits into 4096
        int max = 0;
        for (i=verts.length-1; i>=0; i--)
        {
            if (max < Math.abs(verts[i]))
            {
                max = Math.abs(verts[i]);
            }
        }
        this.scale = 1.00f;
        if (max > 4096)
        {
            this.scale = 4096.0f / max;
        }
        // Vertex (i, j) sits at slot j + i * height. verts must hold at least width * height * 3
        // ints.
        for (i=0; i<this.width; i++)
        {
            for (j=0; j<this.height; j++)
            {
                this.vertexPositions[((j + (i * this.height)) * 3) + 0] = (short)(verts[((j + (i * this.height)) * 3) + 0] * this.scale);
                this.vertexPositions[((j + (i * this.height)) * 3) + 1] = (short)(verts[((j + (i * this.height)) * 3) + 1] * this.scale);
                this.vertexPositions[((j + (i * this.height)) * 3) + 2] = (short)(verts[((j + (i * this.height)) * 3) + 2] * this.scale);
                if ((flags & VERTEX_TEXCOORDS) != 0)
                {
                    // Pixels become 4.12 fixed point, undone later by the 1/4096 scale. For
                    // example, u = 128 on a 256-wide texture gives 2048, which is 0.5.
                    texCoordData[((j + (i * this.height)) << 1)]     = (short)((frames[((j + (i * this.height)) << 1)] << 12) / textureWidth);
                    texCoordData[((j + (i * this.height)) << 1) + 1] = (short)((frames[((j + (i * this.height)) << 1) + 1] << 12) / textureHeight);
                }
                if ((flags & VERTEX_NORMALS) != 0)
                {
                    // Every normal points along +Y as (0, 127, 0). The x and z parts keep their
                    // zero from allocation.
                    normalData[((j + (i * this.height)) * 3) + 1] = 127;
                }
            }
        }
        // The inverse goes to setPositions, so rendered coordinates regain their input size. For
        // example, 0.5 becomes 2.0.
        this.scale = 1.00f / this.scale;

        // Fill the vertex buffer
        try
        {
            this.vertexBuffer = new VertexBuffer();
            positionArray.set(0, this.vertexPositions.length / 3, this.vertexPositions);
            if ((flags & VERTEX_NORMALS) != 0)
            {
                normalArray.set(0, this.normalData.length / 3, this.normalData);
            }
            if ((flags & VERTEX_TEXCOORDS) != 0)
            {
                texCoordArray.set(0, texCoordData.length >> 1, texCoordData);
            }
            if ((flags & VERTEX_COLORS) != 0)
            {
                colorArray.set(0, vDataLen / 3, colorBytes);
            }

            this.vertexBuffer.setPositions(positionArray, this.scale, null);
            if ((flags & VERTEX_NORMALS) != 0)
            {
                this.vertexBuffer.setNormals(normalArray);
            }
            if ((flags & VERTEX_TEXCOORDS) != 0)
            {
                this.vertexBuffer.setTexCoords(0, texCoordArray, 1.0f / 4096.0f, null);
            }
            if ((flags & VERTEX_COLORS) != 0)
            {
                this.vertexBuffer.setColors(colorArray);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        // Precompute texture coordinates per slot or per frame
        if ((flags & VERTEX_TEXCOORDS) != 0)
        {
            // With a 256x256 atlas and several slots, each slot gets its own grid cell. At least
            // one u and one v must be positive, because both maxima are used as divisors.
            if ((textureWidth == 256) && (textureHeight == 256) && maxSlots > 1)
            {
                short max_x = 0;
                short max_y = 0;
                for (i=0; i<(frames.length >> 1); i++)
                {
                    if (max_x < frames[(i << 1)])
                    {
                        max_x = frames[(i << 1)];
                    }
                    if (max_y < frames[(i << 1) + 1])
                    {
                        max_y = frames[(i << 1) + 1];
                    }
                }
                // Rounds the cell size up by one unless it already divides the texture. For
                // example, a max_x of 64 stays 64 and a max_x of 63 becomes 64.
                int tWidth = max_x + (((textureWidth % max_x) == 0) ? 0 : 1);
                int tHeight = max_y + (((textureHeight % max_y) == 0) ? 0 : 1);
                // If the cells do not tile the texture exactly, frameTexCoords stays null and
                // render() leaves texture coordinates alone.
                if (((textureWidth % tWidth) == 0) && ((textureHeight % tHeight) == 0))
                {
                    // Each slot's block holds a full copy of every frame.
                    this.frameTexStride = frames.length;
                    frameTexCoords = new short[frames.length * maxSlots];
                    int columns = textureWidth / tWidth;
                    for (i=0; i<maxSlots; i++)
                    {
                        // Slots fill rows left to right. For example, with 4 columns, slot 5 sits
                        // at column 1, row 1, shifted by 64 pixels in u and v.
                        int column = i % columns;
                        int row = i / columns;
                        for (j=0; j<(frames.length >> 1); j++)
                        {
                            frameTexCoords[i * frames.length + (j << 1)] = (short)(((frames[j << 1] + (column * tWidth)) << 12) / textureWidth);
                            frameTexCoords[i * frames.length + (j << 1) + 1] = (short)(((frames[(j << 1) + 1] + (row * tHeight)) << 12) / textureHeight);
                        }
                    }
                }
           } else if (frameCount > 1)
           {
                // With one texture and several frames, the whole set is converted once so render()
                // can pick a frame slice.
                frameTexCoords = new short[frames.length];
                for (j=(frames.length >> 1)-1; j>=0; j--)
                {
                    frameTexCoords[(j << 1) + 0] = (short)((frames[(j << 1) + 0] << 12) / textureWidth);
                    frameTexCoords[(j << 1) + 1] = (short)((frames[(j << 1) + 1] << 12) / textureHeight);
                }
           }
        }

        this.initialized = true;
    }

    void updatePositions(short[] newPositions, int[] texCoordMask, short[] newTexCoords, int quadCount, float scale)
    {
        this.scale = scale;

        // Each counted item is a quad of 4 vertices with 3 coordinates. For example, quadCount 2
        // copies 24 shorts covering 8 vertices.
        System.arraycopy(newPositions, 0, vertexPositions, 0, quadCount * 12);
        this.positionArray.set(0, quadCount << 2, vertexPositions);

        // Update texture coords
        if (newTexCoords != null)
        {
            // That is 4 vertices with 2 coordinates each, so 8 shorts per quad.
            System.arraycopy(newTexCoords, 0, texCoordData, 0, quadCount << 3);
            this.texCoordArray.set(0, quadCount << 2, texCoordData);
        }

        // Set up the vertex buffer
        vertexBuffer.setPositions(positionArray, scale, null);
        if (!positionsSet)
        {
            if (newTexCoords == null)
            {
                // A null array leaves the buffer without texture coordinates on unit 0.
                vertexBuffer.setTexCoords(0, null, 1.0f / 4096.0f, null);
            }
            else
            {
                vertexBuffer.setTexCoords(0, texCoordArray, 1.0f / 4096.0f, null);
            }
            this.positionsSet = true;
        }
    }

    void copyVertexData(int[] vertexData, int[] texCoordMask, short[] newTexCoords, int quadCount, float scale)
    {
        // This is always 1, so normalData must exist, meaning the mesh was built with
        // VERTEX_NORMALS.
        int recalculateNormals = 1;
        this.scale = scale;

        int vertexIndex = 0;
        int texCoordIndex = 0;
        for (int i=0; i<quadCount; i++)
        {
            for (int j=0; j<4; j++)
            {
                vertexPositions[vertexIndex + 0] = (short)vertexData[vertexIndex + 0];
                vertexPositions[vertexIndex + 1] = (short)vertexData[vertexIndex + 1];
                vertexPositions[vertexIndex + 2] = (short)vertexData[vertexIndex + 2];

                // Update texture coords
                if (newTexCoords != null)
                {
                    // (value << 12) >> 8
                    texCoordData[texCoordIndex]     = (short)((newTexCoords[texCoordIndex]     << 12) >> 8);
                    // The net effect is a multiply by 16, so 3 becomes 48. Inputs outside
                    // -2048..2047 wrap when cast to short.
                    texCoordData[texCoordIndex + 1] = (short)((newTexCoords[texCoordIndex + 1] << 12) >> 8);
                }

                if (recalculateNormals == 1)
                {
                    normalData[vertexIndex + 1]  = 127;
                }

                vertexIndex += 3;
                texCoordIndex += 2;
            }
        }
        // The whole array is uploaded, not only the quads written above.
        this.positionArray.set(0, vertexPositions.length / 3, vertexPositions);

        // Update texture coords
        if (newTexCoords != null)
        {
            this.texCoordArray.set(0, texCoordData.length >> 1, texCoordData);
        }

        // Set up the vertex buffer
        vertexBuffer.setPositions(positionArray, scale, null);
        if (!positionsSet)
        {
            if (newTexCoords == null)
            {
                vertexBuffer.setTexCoords(0, null, 1.0f / 4096.0f, null);
            }
            else
            {
                vertexBuffer.setTexCoords(0, texCoordArray, 1.0f / 4096.0f, null);
            }
            this.positionsSet = true;
        }
    }

    /**
     * Same as copyVertexData, but only positions are written. When newTexCoords is given, the
     * existing texCoordData is uploaded unchanged.
     */
    void copyPositionData(int[] vertexData, int[] texCoordMask, short[] newTexCoords, int quadCount, float scale)
    {
        this.scale = scale;

        int vertexIndex = 0;
        for (int i=0; i<quadCount; i++)
        {
            for (int j=0; j<4; j++)
            {
                vertexPositions[vertexIndex + 0] = (short)vertexData[vertexIndex + 0];
                vertexPositions[vertexIndex + 1] = (short)vertexData[vertexIndex + 1];
                vertexPositions[vertexIndex + 2] = (short)vertexData[vertexIndex + 2];
                vertexIndex += 3;
            }
        }
        this.positionArray.set(0, vertexPositions.length / 3, vertexPositions);

        // Update texture coords
        if (newTexCoords != null)
        {
            this.texCoordArray.set(0, texCoordData.length >> 1, texCoordData);
        }

        // Set up the vertex buffer
        vertexBuffer.setPositions(positionArray, scale, null);
        if (!this.positionsSet)
        {
            if (newTexCoords == null)
            {
                vertexBuffer.setTexCoords(0, null, 1.0f / 4096.0f, null);
            }
            else
            {
                vertexBuffer.setTexCoords(0, texCoordArray, 1.0f / 4096.0f, null);
            }
            this.positionsSet = true;
        }
    }

    /**
     * Removes all current sprite data
     */
    void release()
    {
        // Does nothing before the first build. color, slotCount, width, height and frameCount keep
        // their values.
        if (!initialized)
        {
            return;
        }
        textures = null;
        frameTexCoords = null;

        frameIndices = null;
        auxData      = null;
        frameOffsets = null;

        transforms= null;
        positions = null;
        offsets   = null;
        scales    = null;
        frames    = null;
        enabled   = null;
        flags     = null;

        vertexPositions     = null; normalData = null; colorBytes = null; texCoordData = null;
        positionArray       = null; normalArray= null; colorArray = null; texCoordArray= null;
        vertexBuffer        = null; indexBuffer= null;
        positionsSet        = false;
        initialized         = false;
    }

    /**
     * If true, the slot will be rendered with two lights instead of one
     * @param twoLights
     */
    void setTwoLights(int slot, boolean twoLights)
    {
        // slot must lie in 0..slotCount-1. This method does not check the range.
        if (!initialized)
        {
            return;
        }

        // Set flag
        if (twoLights)
        {
            flags[slot] |= FLAG_TWOLIGHTS;
        }
        else
        {
            flags[slot] &= ~FLAG_TWOLIGHTS;
        }
    }

    /**
     * If not -1, the slot will be rendered with alpha blending
     * @param alphaBlended
     */
    void setAlphaBlended(int slot, int alphaBlended)
    {
        if (!initialized)
        {
            return;
        }

        // Set flag
        if (alphaBlended != -1)
        {
            // Any value other than -1 turns blending on.
            flags[slot] |= FLAG_ALPHABLENDED;
        }
        else
        {
            flags[slot] &= ~FLAG_ALPHABLENDED;
        }
    }

    /**
     * Sets the texture for a particular slot
     * @param slot The slot to set the texture for
     * @param texture The slot's texture
     */
    void setTexture(int slot, Texture2D texture)
    {
        if (!initialized)
        {
            return;
        }

        this.textures[slot] = texture;
    }

    /**
     * Sets the position of a specific slot
     * @param slot The slot to set the position for
     * @param position The position to set
     */
    void setPosition(int slot, Vec3 position)
    {
        if (!initialized)
        {
            return;
        }

        // Slots at or above slotCount are ignored. Negative slots are not checked.
        if (slot >= slotCount)
        {
            return;
        }

        // Check to see if the position is different
        if ((position.x == this.positions[slot].x) &&
            (position.y == this.positions[slot].y) &&
            (position.z == this.positions[slot].z))
        {
            // An unchanged value leaves the dirty bit as it was.
            return;
        }

        this.positions[slot].copyFrom(position);
        this.dirtyFlags[slot] |= 0x10;
    }

     /**
     * Sets the offset of a specific slot
     * @param slot The slot to set the offset for
     * @param offset The offset to set
     */
    void setOffset(int slot, Vec3 offset)
    {
        if (!initialized)
        {
            return;
        }

        if (slot >= slotCount)
        {
            return;
        }

        // Check to see if the offset is different
        if ((offset.x == this.offsets[slot].x) &&
            (offset.y == this.offsets[slot].y) &&
            (offset.z == this.offsets[slot].z))
        {
            return;
        }

        this.offsets[slot].copyFrom(offset);
        this.dirtyFlags[slot] |= 0x10;
    }

    /**
     * Sets the scale of a specific slot
     * @param slot The slot to set the scale for
     * @param scale The scale to set
     */
    void setScale(int slot, Vec3 scale)
    {
        if (initialized == false)
        {
            return;
        }

        if (slot >= slotCount)
        {
            return;
        }

        // Check to see if the scale is different
        if ((scale.x == this.scales[slot].x) &&
            (scale.y == this.scales[slot].y) &&
            (scale.z == this.scales[slot].z))
        {
            return;
        }

        this.scales[slot].copyFrom(scale);
        this.dirtyFlags[slot] |= 0x10;
    }

    /**
     * Renders every slot of the mesh
     * @param graphics3D
     * @param transform
     * @param cullFront If true, front faces are culled, else nothing is culled
     */
    void render(Graphics3D graphics3D, Transform transform, boolean cullFront)
    {
        // Writes into the shared Renderer appearance, material and compositing objects. Their
        // state carries over into later draws.
        if (!initialized)
        {
            return;
        }

        if (graphics3D == null)
        {
            return;
        }

        // Disable all lights
        graphics3D.resetLights();
        // true culls front faces, false culls nothing.
        if (cullFront)
        {
            Renderer.polygonMode.setCulling(PolygonMode.CULL_FRONT);
        }
        else
        {
            Renderer.polygonMode.setCulling(PolygonMode.CULL_NONE);
        }
        Renderer.appearance.setPolygonMode(Renderer.polygonMode);
        Renderer.material.setShininess(0.00f);
        Renderer.material.setColor(Material.AMBIENT, this.color);
        Renderer.appearance.setMaterial(Renderer.material);

        // Render each sprite
        int frameOffset  = 0;
        int lastFrame = -1;
        // Slots are drawn from the last to the first.
        for (int i=this.slotCount-1; i>=0; i--)
        {
            // Set up vertex buffer
            if (((textures[i] != null) && (frameTexCoords != null)))
            {
                // Set current frame
                frameOffset = 0;
                // A frame outside 0..frameCount-1 falls back to frame 0.
                if ((frames[i] >= 0) && (frames[i] < frameCount))
                {
                    // This is an offset in shorts into frameTexCoords. For example, a stride of 32
                    // at frame 2 gives 64 shorts.
                    frameOffset = frameStride * frames[i];
                }

                if (frameIndices[i] != (byte)0xff)
                {
                    System.arraycopy(frameTexCoords, frameOffset + (frameIndices[i] * frameTexStride), texCoordData, 0, frameStride);
                    this.texCoordArray.set(0, frameStride >> 1, texCoordData);
                }
                else if ((frameCount > 1) && (lastFrame != frames[i]))
                {
                    lastFrame = frames[i];
                    System.arraycopy(frameTexCoords, frameOffset, texCoordData, 0, frameStride);
                    this.texCoordArray.set(0, frameStride >> 1, texCoordData);
                }
            }

            // Add lights, this slot's alone
            graphics3D.resetLights();
            if ((flags[i] & FLAG_TWOLIGHTS) != 0)
            {
                graphics3D.addLight(Renderer.ambientLight, null);
                graphics3D.addLight(Renderer.directionalLight, null);
            }
            else
            {
                graphics3D.addLight(Renderer.fillLight, null);
            }

            // Set pending blend mode
            if ((flags[i] & FLAG_ALPHABLENDED) != 0)
            {
                Renderer.compositing.setBlending(CompositingMode.ALPHA_ADD);
                // Fragments with alpha below 0.4 are discarded.
                Renderer.compositing.setAlphaThreshold(0.40f);
                Renderer.appearance.setCompositingMode(Renderer.compositing);
            }
            else
            {
                // Set pending blend mode
                Renderer.compositing.setBlending(CompositingMode.REPLACE);
                Renderer.appearance.setCompositingMode(Renderer.compositing);
            }

            Renderer.appearance.setTexture(0, textures[i]);

            // Draw the mesh
            graphics3D.render(vertexBuffer, indexBuffer, Renderer.appearance, transform);
            // Counts strips submitted across all slots.
            Renderer.counter += this.stripCount;
        }

        // Disable lights again
        graphics3D.resetLights();
        // Clears the shared appearance so the last slot's texture does not reach later draws.
        Renderer.appearance.setTexture(0, null);
    }
}
