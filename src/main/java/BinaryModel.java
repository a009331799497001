/*
 * Parses a binary mesh format that begins with "BAC" or "bac" into M3G vertex and index buffers,
 * then draws it strip by strip. parseFixedScale and parseAutoScale read the same byte layout:
 * textures, colors, materials, vertices, normals, groups, texture coordinates and strips. They
 * differ only in how vertex positions are quantized into shorts. Both call reset first and then
 * fill the fields that render reads; setTexture supplies textures after parsing. render sets up
 * the appearance, material, compositing and polygon modes held in Renderer for each strip, and
 * afterwards puts several of them back to fixed values.
 */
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
 * Holds one parsed model. Nothing can be drawn until a parse method returns true, because render,
 * setTexture and setLightsOverridden all check loaded first.
 */
class BinaryModel
{
	/**
	 * Opaque mid gray, used as the ambient color by render when a material's colorIndex is 255.
	 */
	final int defaultColor = 0xFF7F7F7F;
	boolean loaded = false;

	// info
	byte version = -1;

	// textures & materials
	int vertexCount = 0;
	/**
	 * Allocated with one null slot per texture entry during parsing; slots are filled only through
	 * setTexture.
	 */
	Texture2D[] textures = null;
	/**
	 * Two unsigned bytes per texture entry, in file order.
	 */
	short[][] texRanges = null;
	/**
	 * Packed ARGB colors with alpha always 0xFF, indexed by a material's colorIndex.
	 */
	int[] colors = null;
	Actor[] materials = null;

	/**
	 * Per-group vectors and counts. Each group's offset is the running total of the counts before
	 * it.
	 */
	ContactInfo[] groups = null;
	/**
	 * Sized to match groups, but parsing leaves every entry null.
	 */
	Transform[] transforms = null;
	boolean flagM = false;
	boolean lightsOverridden = false;

	// render buffer
	byte[] stripHeaders = null;
	/**
	 * The low 16 bits of each entry give the polygon count of the matching strip; the upper 16
	 * bits are read but not used by this code.
	 */
	int[] stripSizes = null;
	VertexArray vertexPositions = null;
	VertexArray vertexNormals = null;
	VertexArray texCoordArray = null;
	VertexBuffer vertexBuffer = null;
	IndexBuffer[] indexBuffers = null;
	short[] texCoordData = null;
	short[] normalData = null;
	short[] positionData = null;
	short[] normalBackup = null;
	short[] positionBackup = null;
	/**
	 * Holds the reciprocal of the quantizing factor once parsing finishes, so setPositions turns
	 * the stored shorts back into model units.
	 */
	float positionScale;
	float normalScale;
	float alpha = 1.0f;
	/**
	 * Zero means each strip uses its material's own blend kind; any other value replaces it in
	 * render.
	 */
	byte overrideBlend = 0;

	/** Constructor */
	BinaryModel()
	{
	}

	/**
	 * Load binary model from binary data
	 * 
	 * @param binaryData Binary data array
	 * @return True if binary model loaded successfully
	 */
	boolean parseFixedScale(byte binaryData[])
	{
		// check
		if (binaryData == null)
		{
			// A null array is rejected before any field is touched, so a model that is already
			// loaded stays as it is.
			return false;
		}

		// Only these first ten header bytes are length-checked. A truncated body makes a later
		// read throw ArrayIndexOutOfBoundsException instead of returning false.
		if (binaryData.length < 10)
		{
			return false;
		}

		// header
		int i = 0;

		// Accepts the magic in all upper case or all lower case only. On a mismatch the method
		// returns false without calling reset, so a previous model survives.
		if ((binaryData[i] == 'B' && binaryData[i + 1] == 'A' && binaryData[i + 2] == 'C') ||
				(binaryData[i] == 'b' && binaryData[i + 1] == 'a' && binaryData[i + 2] == 'c'))
		{
			reset();

			// The fourth byte is an ASCII digit, so '3' gives version 3. Bytes 4 to 9 are skipped.
			version = (byte)(binaryData[i + 3] - '0');

			i += 10;

			// texture info
			texRanges = new short[binaryData[i] & 0xFF][2];

			i++;

			textures = new Texture2D[texRanges.length];

			for (int j = 0; j < texRanges.length; j++)
			{
				texRanges[j][0] = (short)(binaryData[i] & 0xFF);

				i++;

				texRanges[j][1] = (short)(binaryData[i] & 0xFF);

				i++;
			}

			// color info
			colors = new int[binaryData[i] & 0xFF];

			i++;

			for (int j = 0; j < colors.length; j++)
			{
				colors[j] = 0xFF << 24;
				// Each channel is a big-endian signed 16.16 fixed-point value scaled to 0–255. For
				// example, 0x00010000 (1.0) gives 255 and 0x00008000 (0.5) gives int(127.5) = 127.
				// The three channels are shifted into red, green and blue in that order.
				colors[j] |= ((int)((((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f * 255.0f)) << 16;
				i += 4;
				colors[j] |= ((int)((((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f * 255.0f)) << 8;
				i += 4;
				colors[j] |= ((int)((((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f * 255.0f));
				i += 4;
			}

			// material info
			materials = new Actor[binaryData[i] & 0xFF];

			i++;

			for (int j = 0; j < materials.length; j++)
			{
				materials[j] = new Actor();
			}

			for (int j = 0; j < materials.length; j++)
			{
				// Flag byte: bits 0–1 are the blend kind, bit 2 is twoSided (no culling), bit 3 is
				// alphaTested (alpha write and threshold), and bit 4 is twoLights (ambient plus
				// directional light), as read by render.
				int flags = (binaryData[i] & 0xFF);
				materials[j].kind = (byte)(flags & 0x0003);
				materials[j].twoSided = (flags >> 2 & 0x0001) != 0;
				materials[j].alphaTested = (flags >> 3 & 0x0001) != 0;
				materials[j].twoLights = (flags >> 4 & 0x0001) != 0;

				i++;

				// textureIndex selects a texture and colorIndex selects a color. render treats 255
				// in either as none.
				materials[j].textureIndex = (short)(binaryData[i] & 0xFF);

				i++;

				materials[j].colorIndex = (short)(binaryData[i] & 0xFF);

				i++;

				// In render, specular picks the color target (0.25 or more means specular, otherwise
				// ambient), and shininess goes to setShininess.
				materials[j].specular = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;

				materials[j].speedY = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;

				materials[j].shininess = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
			}

			// vertex buffer
			vertexCount = ((binaryData[i + 0] & 0xFF) << 8) |
					(binaryData[i + 1] & 0xFF);

			i += 2;

			float posTmp[] = new float[vertexCount * 3];

			int posScale = 0;

			for (int j = 0; j < vertexCount; j++)
			{
				// Positions are 16.16 fixed point: 0x00018000 reads as 1.5. posScale keeps the
				// largest absolute integer part of any component, so 1.5 counts as 1.
				posTmp[(j) * 3 + 0] = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				if (Math.abs((int)posTmp[(j) * 3 + 0]) > posScale)
				{
					posScale = Math.abs((int)posTmp[(j) * 3 + 0]);
				}

				posTmp[(j) * 3 + 1] = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				if (Math.abs((int)posTmp[(j) * 3 + 1]) > posScale)
				{
					posScale = Math.abs((int)posTmp[(j) * 3 + 1]);
				}

				posTmp[(j) * 3 + 2] = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				if (Math.abs((int)posTmp[(j) * 3 + 2]) > posScale)
				{
					posScale = Math.abs((int)posTmp[(j) * 3 + 2]);
				}
			}

			positionData = new short[vertexCount * 3];
			positionScale = 4096.0f;
			// This picks the quantizing factor. With max magnitude 100, scaleMax is 600 and the
			// factor becomes 4096 × 7.9589844 / 600 ≈ 54.3, so the largest stored value is about
			// 5433. Below magnitude 2, scaleMax stays under 7.9589844 and the factor remains 4096.
			// From magnitude 683 up, scaleMax is clamped to 4096 and the factor becomes 7.9589844.
			int scaleMax = posScale * 6;

			if (scaleMax >= positionScale)
			{
				scaleMax = (int)positionScale;
			}

			if (scaleMax >= 7.9589844f)
			{
				positionScale *= (7.9589844f / scaleMax);
			}

			// Each float is multiplied by the factor and truncated toward zero into a short. The
			// order of this loop does not matter, since each element is independent.
			for (int k = positionData.length - 1; k >= 0; k--)
			{
				positionData[k] = (short)(posTmp[k] * positionScale);
			}

			positionScale = 1.0f / positionScale;

			// A 16.16 normal component is scaled to the signed short range, so 1.0 becomes 32767
			// and -0.5 becomes -16383.
			normalScale = 32767.0f;
			normalData = new short[vertexCount * 3];

			for (int j = 0; j < vertexCount; j++)
			{
				normalData[(j) * 3 + 0] = (short)((((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f * normalScale);
				i += 4;

				normalData[(j) * 3 + 1] = (short)((((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f * normalScale);
				i += 4;

				normalData[(j) * 3 + 2] = (short)((((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f * normalScale);
				i += 4;
			}

			// group info
			groups = new ContactInfo[((binaryData[i + 0] & 0xFF) << 8) |
					(binaryData[i + 1] & 0xFF)];
			i += 2;

			transforms = new Transform[groups.length];

			int groupOffset = 0;

			for (int j = 0; j < groups.length; j++)
			{
				groups[j] = new ContactInfo();
				// Bit 0 sets active and bit 1 sets solid; the other bits are ignored.
				int flags = (binaryData[i] & 0xFF);
				groups[j].active = (flags & 0x0001) != 0;
				groups[j].solid = (flags >> 1 & 0x0001) != 0;

				i++;

				float x = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				float y = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				float z = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				groups[j].start = new Vec3(x, y, z);

				x = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				y = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				z = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				groups[j].end = new Vec3(x, y, z);

				x = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				y = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				z = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				groups[j].normal = new Vec3(x, y, z);

				// Each group's count is read, and offset gets the running total of earlier
				// counts. For example, counts 4, 2, 5 give 0, 4, 6.
				groups[j].count = ((binaryData[i + 0] & 0xFF) << 8) |
						(binaryData[i + 1] & 0xFF);
				i += 2;

				groups[j].offset = groupOffset;
				groupOffset += groups[j].count;
			}

			// texture coord info
			float texTmp[] = new float[(((binaryData[i + 0] & 0xFF) << 8) |
					(binaryData[i + 1] & 0xFF)) << 1];

			i += 2;

			for (int j = 0; j < texTmp.length; j++)
			{
				// Texture coordinates are raw signed 32-bit integers, not 16.16 values, so they go
				// through the decimal divisions below.
				texTmp[j] = ((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF));
				texTmp[j] /= 1000.0f;
				i += 4;

				texTmp[j] /= 1000.0f;
			}

			// strip info
			stripHeaders = new byte[((binaryData[i + 0] & 0xFF) << 8) |
					(binaryData[i + 1] & 0xFF)];
			stripSizes = new int[((binaryData[i + 0] & 0xFF) << 8) |
					(binaryData[i + 1] & 0xFF)];

			i += 2;

			int polygonCount = 0;

			for (int j = 0; j < stripHeaders.length; j++)
			{
				// In the header byte, the low six bits are the material index (0–63). Bits 6 and 7
				// plus three give the vertices per polygon (3–6). For example, 0x45 means material
				// 5 with four-vertex polygons. Sign extension of the byte is masked off by & 0x3.
				stripHeaders[j] = binaryData[i];

				i++;

				stripSizes[j] = ((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF));

				i += 4;

				polygonCount += (stripSizes[j] & 0xFFFF);
			}

			// Polygons are flattened across all strips in file order. This total is used to size
			// the array and to drive the loop below.
			Mesh polygons[] = new Mesh[polygonCount];
			int indexCount = 0;

			int stripIndex = 0;
			// stripEnd is the polygon number where the current strip ends. With strip sizes 2 and
			// 3, polygons 0–1 belong to strip 0, and at polygon 2 the index moves to strip 1 with
			// stripEnd 5.
			int stripEnd = (stripSizes[stripIndex] & 0xFFFF);

			for (int poly = 0; poly < polygons.length; poly++)
			{
				if (stripEnd == poly)
				{
					stripIndex++;
					stripEnd += (stripSizes[stripIndex] & 0xFFFF);
				}

				polygons[poly] = new Mesh();
				polygons[poly].materialIndex = (byte)(stripHeaders[stripIndex] & 0x3F);
				polygons[poly].vertexCount = (byte)((stripHeaders[stripIndex] >> 6 & 0x3) + 3);
				indexCount += polygons[poly].vertexCount;
				polygons[poly].vertexIndices = new short[polygons[poly].vertexCount];
				polygons[poly].texCoordIndices = new short[polygons[poly].vertexCount];

				for (int j = 0; j < polygons[poly].vertexCount; j++)
				{
					// Each polygon stores all of its vertex indices first and then all of its
					// texture-coordinate indices, both as 16-bit big-endian values. A value of
					// 0x8000 or above turns negative as a short and is clamped to vertex 0.
					polygons[poly].vertexIndices[j] = (short)(((binaryData[i + 0] & 0xFF) << 8) |
							(binaryData[i + 1] & 0xFF));

					if (polygons[poly].vertexIndices[j] < 0)
					{
						polygons[poly].vertexIndices[j] = 0;
					}

					i += 2;
				}

				for (int j = 0; j < polygons[poly].vertexCount; j++)
				{
					polygons[poly].texCoordIndices[j] = (short)(((binaryData[i + 0] & 0xFF) << 8) |
							(binaryData[i + 1] & 0xFF));

					if (polygons[poly].texCoordIndices[j] < 0)
					{
						polygons[poly].texCoordIndices[j] = 0;
					}

					i += 2;
				}
			}

			// indexCount is the sum of vertices per polygon over all polygons, so indices has
			// exactly one entry per polygon corner.
			int indices[] = new int[indexCount];
			texCoordData = new short[vertexCount << 1];
			int offset = 0;

			for (int n = 0; n < polygons.length; n++)
			{
				for (int j = 0; j < polygons[n].vertexCount; j++)
				{
					indices[offset + j] = polygons[n].vertexIndices[j];
					// Texture coordinates are stored per vertex. Each corner writes its texture
					// coordinate into its vertex's slot, so when corners share a vertex, the last
					// polygon processed wins. Values are scaled by 4096, so 0.5 becomes 2048;
					// setTexCoords later divides this back out.
					texCoordData[(indices[offset + j]) << 1] = (short)(texTmp[(polygons[n].texCoordIndices[j]) << 1] * 4096f);
					texCoordData[((indices[offset + j]) << 1) + 1] = (short)(texTmp[((polygons[n].texCoordIndices[j]) << 1) + 1] * 4096f);
				}

				offset += polygons[n].vertexCount;
			}

			// render buffer
			vertexBuffer = new VertexBuffer();
			// Each array uses two-byte (short) components: positions and normals have three
			// components per vertex, and texture coordinates have two.
			vertexPositions = new VertexArray(positionData.length / 3, 3, 2);
			vertexPositions.set(0, positionData.length / 3, positionData);
			// The bias is null, so positions are only scaled by the reciprocal factor and not
			// offset.
			vertexBuffer.setPositions(vertexPositions, positionScale, null);
			vertexNormals = new VertexArray(normalData.length / 3, 3, 2);
			vertexNormals.set(0, normalData.length / 3, normalData);
			vertexBuffer.setNormals(vertexNormals);
			texCoordArray = new VertexArray(texCoordData.length >> 1, 2, 2);
			texCoordArray.set(0, texCoordData.length >> 1, texCoordData);
			vertexBuffer.setTexCoords(0, texCoordArray, 1.0f / 4096.0f, null);
			indexBuffers = new IndexBuffer[stripHeaders.length];
			int srcOffset = 0;
			int strip = 0;

			// The loop runs once per strip, walking strip upward from 0 in the same order the
			// polygons were appended to indices.
			for (int remaining = stripHeaders.length - 1; remaining >= 0; remaining--)
			{
				// The indices for this strip are the next polygons × vertices-per-polygon entries
				// of indices, in the order they were appended.
				int count = (stripSizes[strip] & 0xFFFF) * ((stripHeaders[strip] >> 6 & 0x3) + 3);
				// Every entry in stripLengths is 3, so the run is split into count / 3 separate
				// three-index strips. Any remainder indices are not covered by stripLengths.
				int stripLengths[] = new int[count / 3];

				for (int n = stripLengths.length - 1; n >= 0; n--)
				{
					stripLengths[n] = 3;
				}

				int stripIndices[] = new int[count];
				System.arraycopy(indices, srcOffset, stripIndices, 0, count);
				indexBuffers[strip] = new TriangleStripArray(stripIndices, stripLengths);
				// srcOffset advances by exactly the indices this strip consumed, so the next strip
				// starts where this one ended.
				srcOffset += count;
				strip++;
			}

			// Copies of the quantized normals and positions are taken after the buffers are built.
			// Later changes to normalData or positionData leave these copies untouched.
			normalBackup = new short[normalData.length];
			System.arraycopy(normalData, 0, normalBackup, 0, normalData.length);
			positionBackup = new short[positionData.length];
			System.arraycopy(positionData, 0, positionBackup, 0, positionData.length);

			// finish
			loaded = true;
			// Parsing always clears the light override, so setLightsOverridden must be called
			// after a successful parse for it to have any effect.
			lightsOverridden = false;

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Reads the same layout as parseFixedScale, with the same accepted magic and the same failure
	 * returns. The only difference is that very large models are shrunk to fit the short range
	 * instead of using the fixed factor.
	 */
	boolean parseAutoScale(byte binaryData[])
	{
		// check
		if (binaryData == null)
		{
			return false;
		}

		if (binaryData.length < 10)
		{
			return false;
		}

		// header
		int i = 0;

		if ((binaryData[i] == 'B' && binaryData[i + 1] == 'A' && binaryData[i + 2] == 'C') ||
				(binaryData[i] == 'b' && binaryData[i + 1] == 'a' && binaryData[i + 2] == 'c'))
		{
			// Called only after the magic matches, so an unrecognized array leaves the current
			// model loaded.
			reset();

			version = (byte)(binaryData[i + 3] - '0');
			i += 10;

			// texture info
			texRanges = new short[binaryData[i] & 0xFF][2];

			i++;

			textures = new Texture2D[texRanges.length];

			for (int j = 0; j < texRanges.length; j++)
			{
				texRanges[j][0] = (short)(binaryData[i] & 0xFF);

				i++;

				texRanges[j][1] = (short)(binaryData[i] & 0xFF);

				i++;
			}

			// color info
			colors = new int[binaryData[i] & 0xFF];

			i++;

			for (int j = 0; j < colors.length; j++)
			{
				colors[j] = 0xFF << 24;
				colors[j] |= ((int)((((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f * 255.0f)) << 16;
				i += 4;
				colors[j] |= ((int)((((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f * 255.0f)) << 8;
				i += 4;
				colors[j] |= ((int)((((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f * 255.0f));
				i += 4;
			}

			// material info
			materials = new Actor[binaryData[i] & 0xFF];

			i++;

			for (int j = 0; j < materials.length; j++)
			{
				materials[j] = new Actor();
			}

			for (int j = 0; j < materials.length; j++)
			{
				// Same flag-bit layout as the other parser: bits 0–1 kind, then twoSided,
				// alphaTested and twoLights.
				int flags = (binaryData[i] & 0xFF);
				materials[j].kind = (byte)(flags & 0x0003);
				materials[j].twoSided = (flags >> 2 & 0x0001) != 0;
				materials[j].alphaTested = (flags >> 3 & 0x0001) != 0;
				materials[j].twoLights = (flags >> 4 & 0x0001) != 0;

				i++;

				materials[j].textureIndex = (short)(binaryData[i] & 0xFF);

				i++;

				materials[j].colorIndex = (short)(binaryData[i] & 0xFF);

				i++;

				materials[j].specular = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;

				materials[j].speedY = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;

				materials[j].shininess = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
			}

			// vertex buffer
			vertexCount = ((binaryData[i + 0] & 0xFF) << 8) |
					(binaryData[i + 1] & 0xFF);

			i += 2;

			float posTmp[] = new float[vertexCount * 3];

			int posScale = 0;

			for (int j = 0; j < vertexCount; j++)
			{
				posTmp[(j) * 3 + 0] = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				if (Math.abs((int)posTmp[(j) * 3 + 0]) > posScale)
				{
					posScale = Math.abs((int)posTmp[(j) * 3 + 0]);
				}

				posTmp[(j) * 3 + 1] = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				if (Math.abs((int)posTmp[(j) * 3 + 1]) > posScale)
				{
					posScale = Math.abs((int)posTmp[(j) * 3 + 1]);
				}

				posTmp[(j) * 3 + 2] = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				if (Math.abs((int)posTmp[(j) * 3 + 2]) > posScale)
				{
					posScale = Math.abs((int)posTmp[(j) * 3 + 2]);
				}
			}

			positionData = new short[vertexCount * 3];
			positionScale = 1.0f;

			// A magnitude of 4096 or more maps the largest component to about 4096. For example,
			// 8192 gives a factor of 0.5, so stored values stay well inside the short range.
			if (posScale >= 4096)
			{
				positionScale = 4096.0f / posScale;
			}
			else
			{
				// Smaller models take the same path as parseFixedScale: magnitude 100 gives about
				// 54.3, and magnitudes under 2 keep 4096.
				positionScale = 4096.0f;
				int scaleMax = posScale * 6;

				if (scaleMax >= positionScale)
				{
					scaleMax = (int)positionScale;
				}

				if (scaleMax >= 7.9589844f)
				{
					positionScale *= (7.9589844f / scaleMax);
				}
			}

			for (int k = positionData.length - 1; k >= 0; k--)
			{
				positionData[k] = (short)(posTmp[k] * positionScale);
			}

			// After inversion, a factor of 0.5 becomes 2.0, which is what setPositions multiplies
			// the shorts by when rendering.
			positionScale = 1.0f / positionScale;

			normalScale = 32767.0f;
			normalData = new short[vertexCount * 3];

			for (int j = 0; j < vertexCount; j++)
			{
				normalData[(j) * 3 + 0] = (short)((((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f * normalScale);
				i += 4;

				normalData[(j) * 3 + 1] = (short)((((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f * normalScale);
				i += 4;

				normalData[(j) * 3 + 2] = (short)((((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f * normalScale);
				i += 4;
			}

			// group info
			groups = new ContactInfo[((binaryData[i + 0] & 0xFF) << 8) |
					(binaryData[i + 1] & 0xFF)];
			i += 2;

			transforms = new Transform[groups.length];

			int groupOffset = 0;

			// Group offsets accumulate as running totals here as well, so counts 3 and 7 give
			// offsets 0 and 3.
			for (int j = 0; j < groups.length; j++)
			{
				groups[j] = new ContactInfo();
				int flags = (binaryData[i] & 0xFF);
				groups[j].active = (flags & 0x0001) != 0;
				groups[j].solid = (flags >> 1 & 0x0001) != 0;

				i++;

				float x = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				float y = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				float z = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				groups[j].start = new Vec3(x, y, z);

				x = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				y = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				z = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				groups[j].end = new Vec3(x, y, z);

				x = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				y = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				z = (((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF))) / 65536.0f;
				i += 4;
				groups[j].normal = new Vec3(x, y, z);

				groups[j].count = ((binaryData[i + 0] & 0xFF) << 8) |
						(binaryData[i + 1] & 0xFF);
				i += 2;

				groups[j].offset = groupOffset;
				groupOffset += groups[j].count;
			}

			// texture coord info
			float texTmp[] = new float[(((binaryData[i + 0] & 0xFF) << 8) |
					(binaryData[i + 1] & 0xFF)) << 1];

			i += 2;

			for (int j = 0; j < texTmp.length; j++)
			{
				texTmp[j] = ((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF));
				texTmp[j] /= 1000.0f;
				i += 4;

				texTmp[j] /= 1000.0f;
			}

			// strip info
			stripHeaders = new byte[((binaryData[i + 0] & 0xFF) << 8) |
					(binaryData[i + 1] & 0xFF)];
			stripSizes = new int[((binaryData[i + 0] & 0xFF) << 8) |
					(binaryData[i + 1] & 0xFF)];

			i += 2;

			int polygonCount = 0;

			for (int j = 0; j < stripHeaders.length; j++)
			{
				stripHeaders[j] = binaryData[i];

				i++;

				stripSizes[j] = ((binaryData[i + 0] & 0xFF) << 24) |
						((binaryData[i + 1] & 0xFF) << 16) |
						((binaryData[i + 2] & 0xFF) << 8) |
						((binaryData[i + 3] & 0xFF));
				i += 4;

				polygonCount += (stripSizes[j] & 0xFFFF);
			}

			Mesh polygons[] = new Mesh[polygonCount];
			int indexCount = 0;

			int stripIndex = 0;
			// The same cumulative stripEnd walk as in the other parser assigns each polygon to its
			// strip.
			int stripEnd = (stripSizes[stripIndex] & 0xFFFF);

			for (int poly = 0; poly < polygons.length; poly++)
			{
				if (stripEnd == poly)
				{
					stripIndex++;
					stripEnd += (stripSizes[stripIndex] & 0xFFFF);
				}

				polygons[poly] = new Mesh();
				polygons[poly].materialIndex = (byte)(stripHeaders[stripIndex] & 0x3F);
				polygons[poly].vertexCount = (byte)((stripHeaders[stripIndex] >> 6 & 0x3) + 3);
				indexCount += polygons[poly].vertexCount;
				polygons[poly].vertexIndices = new short[polygons[poly].vertexCount];
				polygons[poly].texCoordIndices = new short[polygons[poly].vertexCount];

				for (int j = 0; j < polygons[poly].vertexCount; j++)
				{
					polygons[poly].vertexIndices[j] = (short)(((binaryData[i + 0] & 0xFF) << 8) |
							(binaryData[i + 1] & 0xFF));

					if (polygons[poly].vertexIndices[j] < 0)
					{
						polygons[poly].vertexIndices[j] = 0;
					}

					i += 2;
				}

				for (int j = 0; j < polygons[poly].vertexCount; j++)
				{
					polygons[poly].texCoordIndices[j] = (short)(((binaryData[i + 0] & 0xFF) << 8) |
							(binaryData[i + 1] & 0xFF));

					if (polygons[poly].texCoordIndices[j] < 0)
					{
						polygons[poly].texCoordIndices[j] = 0;
					}

					i += 2;
				}
			}

			int indices[] = new int[indexCount];
			texCoordData = new short[vertexCount << 1];
			int offset = 0;

			for (int n = 0; n < polygons.length; n++)
			{
				for (int j = 0; j < polygons[n].vertexCount; j++)
				{
					indices[offset + j] = polygons[n].vertexIndices[j];
					// As in the other parser, a shared vertex ends up with the texture coordinate
					// of the last corner written to it.
					texCoordData[(indices[offset + j]) << 1] = (short)(texTmp[(polygons[n].texCoordIndices[j]) << 1] * 4096f);
					texCoordData[((indices[offset + j]) << 1) + 1] = (short)(texTmp[((polygons[n].texCoordIndices[j]) << 1) + 1] * 4096f);
				}

				offset += polygons[n].vertexCount;
			}

			// render buffer
			vertexBuffer = new VertexBuffer();
			vertexPositions = new VertexArray(positionData.length / 3, 3, 2);
			vertexPositions.set(0, positionData.length / 3, positionData);
			vertexBuffer.setPositions(vertexPositions, positionScale, null);
			vertexNormals = new VertexArray(normalData.length / 3, 3, 2);
			vertexNormals.set(0, normalData.length / 3, normalData);
			vertexBuffer.setNormals(vertexNormals);
			texCoordArray = new VertexArray(texCoordData.length >> 1, 2, 2);
			texCoordArray.set(0, texCoordData.length >> 1, texCoordData);
			vertexBuffer.setTexCoords(0, texCoordArray, 1.0f / 4096.0f, null);
			indexBuffers = new IndexBuffer[stripHeaders.length];
			int srcOffset = 0;
			int strip = 0;

			// One TriangleStripArray is built per strip from the next count indices, so
			// indexBuffers lines up with stripHeaders for render.
			for (int remaining = stripHeaders.length - 1; remaining >= 0; remaining--)
			{
				int count = (stripSizes[strip] & 0xFFFF) * ((stripHeaders[strip] >> 6 & 0x3) + 3);
				int stripLengths[] = new int[count / 3];

				for (int n = stripLengths.length - 1; n >= 0; n--)
				{
					stripLengths[n] = 3;
				}

				int stripIndices[] = new int[count];
				System.arraycopy(indices, srcOffset, stripIndices, 0, count);
				indexBuffers[strip] = new TriangleStripArray(stripIndices, stripLengths);
				srcOffset += count;
				strip++;
			}

			normalBackup = new short[normalData.length];
			System.arraycopy(normalData, 0, normalBackup, 0, normalData.length);
			positionBackup = new short[positionData.length];
			System.arraycopy(positionData, 0, positionBackup, 0, positionData.length);

			// finish
			loaded = true;
			lightsOverridden = false;

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Release all resources of this binary model
	 */
	void reset()
	{
		// check
		if (!loaded)
		{
			// An unloaded model has nothing to release. Because reset also runs before a
			// successful parse, it always starts the new model from an empty state.
			return;
		}

		// release
		normalBackup = null;
		positionBackup = null;
		texCoordData = null;
		normalData = null;
		positionData = null;
		vertexPositions = null;
		vertexNormals = null;
		texCoordArray = null;
		vertexBuffer = null;
		indexBuffers = null;
		groups = null;
		colors = null;
		textures = null;
		texRanges = null;
		materials = null;
		stripHeaders = null;
		stripSizes = null;
		transforms = null;

		// clean up
		version = -1;
		vertexCount = 0;
		// Clearing overrideBlend means a newly parsed model uses each material's own blend kind
		// until overrideBlend is set again.
		overrideBlend = 0;
		loaded = false;
		lightsOverridden = false;
	}

	/**
	 * Apply lights
	 * 
	 * @param flag If set true, then use custom light
	 */
	void setLightsOverridden(boolean flag)
	{
		// check
		if (!loaded)
		{
			// Calls made before a successful parse are dropped, and the next parse clears the flag
			// anyway.
			return;
		}

		// apply
		lightsOverridden = flag;
	}

	/**
	 * Textures are null after parsing and are supplied here, using the same index as a material's
	 * textureIndex.
	 */
	void setTexture(int index, Texture2D texture)
	{
		// check
		if (!loaded)
		{
			return;
		}

		if (textures == null)
		{
			return;
		}

		// Indexes at or past the array length are ignored without any error being reported.
		if (index >= textures.length)
		{
			return;
		}

		// change texture
		textures[index] = texture;
	}

	/** Render binary model */
	void render(Graphics3D graphics3D, Transform transform)
	{
		// check
		if (stripHeaders == null || !loaded)
		{
			return;
		}

		// prepare
		Transform drawTransform = new Transform();
		// A fresh identity transform is used each call. A null transform draws the model in its
		// own model space, and otherwise the given transform is copied in.
		drawTransform.setIdentity();

		if (transform != null)
		{
			drawTransform.postMultiply(transform);
		}

		// -2 matches no textureIndex (0–255), so the first strip always takes the texture branch.
		short lastTextureIndex = -2;

		// strips
		int stripIdx = 0;
		// The loop counts j down only to run once per strip; stripIdx is what walks forward
		// through stripHeaders, indexBuffers and stripSizes in file order.
		for (int j = stripHeaders.length - 1; j >= 0; j--)
		{
			// material
			Actor material = materials[stripHeaders[stripIdx] & 0x3F];

			// Alpha-tested materials write alpha and use a 0.4 threshold. Others only switch alpha
			// writes off and leave the threshold at whatever value it last had.
			if (material.alphaTested)
			{
				Renderer.compositing.setAlphaWriteEnable(true);
				Renderer.compositing.setAlphaThreshold(0.4f);
			}
			else
			{
				Renderer.compositing.setAlphaWriteEnable(false);
			}

			byte blendType = material.kind;

			// blend
			if (overrideBlend != 0)
			{
				blendType = overrideBlend;
			}

			// Kinds 0 and 2 both replace, 1 adds with alpha, and 3 blends with alpha. An
			// out-of-range override keeps the previous strip's blending.
			switch (blendType)
			{
				case 0:
				case 2:
					Renderer.compositing.setBlending(CompositingMode.REPLACE);
					break;

				case 1:
					Renderer.compositing.setBlending(CompositingMode.ALPHA_ADD);
					break;

				case 3:
					Renderer.compositing.setBlending(CompositingMode.ALPHA);
					break;

				default:
					break;
			}

			Renderer.material.setShininess(material.shininess);

			// The specular threshold chooses which material color the palette entry goes to. Only
			// that one color is set, so the other colors keep their earlier values.
			if (material.colorIndex != 255)
			{
				if (material.specular >= 0.25f)
				{
					Renderer.material.setColor(Material.SPECULAR, colors[material.colorIndex]);
				}
				else
				{
					Renderer.material.setColor(Material.AMBIENT, colors[material.colorIndex]);
				}
			}
			else
			{
				Renderer.material.setColor(Material.AMBIENT, defaultColor);
			}

			// lighting
			graphics3D.resetLights();

			if (material.twoLights || lightsOverridden)
			{
				graphics3D.addLight(Renderer.ambientLight, null);
				graphics3D.addLight(Renderer.directionalLight, null);
			}
			else
			{
				graphics3D.addLight(Renderer.fillLight, null);
			}

			// culling
			if (material.twoSided)
			{
				Renderer.polygonMode.setCulling(PolygonMode.CULL_NONE);
			}
			else
			{
				// Culling front faces when the material is one-sided, and not back faces, is this
				// model's winding convention; changing it would hide the visible side.
				Renderer.polygonMode.setCulling(PolygonMode.CULL_FRONT);
			}

			// apply texture
			if (material.textureIndex != lastTextureIndex)
			{
				Renderer.appearance.setTexture(0, null);

				if (material.textureIndex != 255)
				{
					Renderer.appearance.setTexture(0, textures[material.textureIndex]);
				}

				lastTextureIndex = material.textureIndex;
			}

			// The shared appearance is re-pointed at the shared material, polygon mode and
			// compositing mode for every strip, before the strip is drawn.
			Renderer.appearance.setMaterial(Renderer.material);
			Renderer.appearance.setPolygonMode(Renderer.polygonMode);
			Renderer.appearance.setCompositingMode(Renderer.compositing);

			// render
			graphics3D.render(vertexBuffer, indexBuffers[stripIdx], Renderer.appearance, drawTransform);
			// Counts this strip's triangles as polygons × vertices-per-polygon / 3 in integer
			// arithmetic. For example, 10 quads give 40 / 3 = 13.
			Renderer.counter += (stripSizes[stripIdx] & 0xFFFF) * ((stripHeaders[stripIdx] >> 6 & 0x3) + 3) / 3;
			stripIdx++;
		}

		// cleanup
		graphics3D.resetLights();
		Renderer.appearance.setTexture(0, null);
		Renderer.polygonMode.setCulling(PolygonMode.CULL_NONE);
		Renderer.material.setColor(Material.DIFFUSE, 0xFFFFFFFF);
		Renderer.material.setColor(Material.SPECULAR, 0xFFFFFFFF);
		Renderer.material.setShininess(100.0f);
		Renderer.compositing.setAlphaWriteEnable(true);
		Renderer.compositing.setBlending(CompositingMode.REPLACE);
	}
}
