/*
 * Holds the 3D rendering setup as static state shared across the program. initialize computes a
 * viewport rounded up to multiples of 8 by 16, plus centring offsets. It then creates the camera,
 * fixed pools of 50 sprites, 70 meshes and 50 textures, the view vectors, lights, fog and a shared
 * Appearance, and sets ready only after all of that succeeds. release sets ready false and drops
 * everything, releasing or resetting each pooled object; GameCanvas.switchScene calls it when
 * ready is set. setViewVectors updates the eye and look vectors and marks them dirty, and
 * createTexture turns an Image into a Texture2D.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public class Renderer {

    static int counter = 0;
    static Vec3 cameraPosition = null;
    static Vec3 cameraTarget = null;
    static Vec3 cameraUp = null;
    static Vec3 eyePosition = null;
    static Vec3 lookDirection = null;
    static Vec3 lightDirection = null;
    static float zoom;
    static byte dirty = 0;
    static Transform worldTransform = null;
    static Light ambientLight = null;
    static Light fillLight = null;
    static Light directionalLight = null;
    static Light rimLight = null;
    static Light backLight = null;
    static Fog fog = null;
    static BinaryModel meshes[] = null;
    static Texture2D textures[] = null;
    static PolygonMode polygonMode = null;
    static Material material = null;
    static Appearance appearance = null;
    static CompositingMode compositing = null;
    static Camera camera = null;
    static SpriteMesh sprites[] = null;
    static int offsetX = 0;
    static int offsetY = 0;
    static Graphics graphics = null;
    static Graphics3D graphics3D = null;
    static boolean ready = false;

    static void initialize(int width, int height) {
        // ready goes false first, so a setup that returns early is not reported as usable.
        ready = false;
        offsetX = width;
        offsetY = height;
        // round the viewport up to multiples of 8 and 16
        int alignedWidth = (width >> 3) + ((width & 7) != 0 ? 1 : 0) << 3;
        int alignedHeight = (height >> 4) + ((height & 0xf) != 0 ? 1 : 0) << 4;
        // Likewise this is (offsetX - alignedWidth) >> 1: half the overhang, zero or negative,
        // which centres the larger aligned viewport. A height of 300 gives (300 - 304) >> 1 = -2.
        offsetX = offsetX - alignedWidth >> 1;
        offsetY = offsetY - alignedHeight >> 1;
        graphics3D = Graphics3D.getInstance();
        // Without a Graphics3D, the state is cleared and ready stays false.
        if (graphics3D == null) {
            release();
            return;
        }
        camera = new Camera();
        camera.setPerspective(90F, (float) alignedWidth / alignedHeight, 0.07324219F, 1.953125F);
        // These pool sizes must match the fixed loop starts, 49 and 69, in release.
        sprites = new SpriteMesh[50];
        meshes = new BinaryModel[70];
        textures = new Texture2D[50];
        zoom = 2.0F;
        eyePosition = new Vec3(0.0F, 0.0F, 0.0F);
        lookDirection = new Vec3(0.0F, 0.0F, 0.0F);
        dirty = 0;
        cameraTarget = new Vec3(0.0F, 0.0F, 0.0F);
        cameraPosition = new Vec3(0.0F, 0.0F, 0.0F);
        cameraUp = new Vec3(0.0F, 1.0F, 0.0F);
        lightDirection = new Vec3(0.0F, 0.0F, -1F);
        worldTransform = new Transform();
        fog = new Fog();
        ambientLight = new Light();
        fillLight = new Light();
        directionalLight = new Light();
        rimLight = new Light();
        backLight = new Light();
        fog.setColor(0xffffff);
        fog.setMode(81);
        fog.setLinear(5.5F, 150F);
        ambientLight.setMode(128);
        ambientLight.setIntensity(0.8F);
        ambientLight.setColor(0xffffff);
        directionalLight.setMode(129);
        directionalLight.setIntensity(0.66F);
        // The light is positioned from lightDirection, which was just set to (0, 0, -1).
        directionalLight.setTranslation(lightDirection.x, lightDirection.y, lightDirection.z);
        fillLight.setMode(128);
        fillLight.setIntensity(2.0F);
        fillLight.setColor(0xffffff);
        polygonMode = new PolygonMode();
        // 168 is WINDING_CCW and 164 is SHADE_FLAT.
        polygonMode.setCulling(PolygonMode.CULL_NONE);
        polygonMode.setWinding(168);
        polygonMode.setShading(164);
        polygonMode.setPerspectiveCorrectionEnable(false);
        material = new Material();
        material.setColor(Material.DIFFUSE, 0xffffffff);
        material.setColor(Material.SPECULAR, 0xffffffff);
        material.setShininess(100F);
        compositing = new CompositingMode();
        compositing.setAlphaWriteEnable(true);
        // Fragments with alpha below 0.4 are dropped, so textures
        // cut out instead of blending.
        compositing.setBlending(CompositingMode.REPLACE);
        compositing.setAlphaThreshold(0.4F);
        appearance = new Appearance();
        appearance.setFog(null);
        appearance.setMaterial(material);
        appearance.setPolygonMode(polygonMode);
        appearance.setCompositingMode(compositing);
        ready = true;
    }

    static void release() {
        // Cleared first, so ready is already false while the tear-down runs.
        ready = false;
        graphics3D = null;
        graphics = null;
        camera = null;
        if (sprites != null) {
            // Sprites get release() and meshes get reset() before their slots are nulled; textures
            // are only nulled.
            for (int i = 49; i >= 0; i--) {
                if (sprites[i] != null) {
                    sprites[i].release();
                    sprites[i] = null;
                }
            }

            sprites = null;
        }
        if (meshes != null) {
            for (int j = 69; j >= 0; j--) {
                if (meshes[j] != null) {
                    meshes[j].reset();
                }
                meshes[j] = null;
            }

        }
        meshes = null;
        if (textures != null) {
            for (int k = 49; k >= 0; k--) {
                textures[k] = null;
            }

        }
        textures = null;
        worldTransform = null;
        cameraPosition = null;
        cameraTarget = null;
        cameraUp = null;
        eyePosition = null;
        lookDirection = null;
        lightDirection = null;
        ambientLight = null;
        fillLight = null;
        directionalLight = null;
        rimLight = null;
        backLight = null;
        fog = null;
        polygonMode = null;
        material = null;
        appearance = null;
        compositing = null;
    }

    static void setViewVectors(Vec3 eye, Vec3 direction) {
        // A null argument keeps the current vector, and dirty is set either way. initialize must
        // have run first, because eyePosition and lookDirection are null otherwise and copyFrom
        // would throw a NullPointerException.
        if (eye != null) {
            eyePosition.copyFrom(eye);
        }
        if (direction != null) {
            lookDirection.copyFrom(direction);
        }
        dirty = 1;
    }

    static Texture2D createTexture(Image image) {
        // A null image gives a null texture rather than an exception.
        if (image == null) {
            return null;
        }
        Image2D image2d = new Image2D(100, image);
        Texture2D texture = new Texture2D(image2d);
        texture.setFiltering(208, 210);
        texture.setWrapping(240, 240);
        texture.setBlending(227);
        return texture;
    }
}
