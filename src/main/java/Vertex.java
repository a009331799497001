/**
 * Holds one vertex owned by a Car: a position scaled down by 4096, a normal that starts at (0, 0,
 * -1), an index narrowed to short, and a visibility flag.
 */
final class Vertex
{

    public final Vec3 position;
    public final short index;
    public final boolean visible;
    public Vec3 normal;
    public int tag;
    final Car owner;

    public Vertex(Car car, int x, int y, int z, int indexValue, boolean isVisible)
    {
        owner = car;
        // coordinates are 20.12 fixed point
        position = new Vec3(x / 4096F, y / 4096F, z / 4096F);
        normal = new Vec3(0.0F, 0.0F, -1F);
        index = (short)indexValue;
        visible = isVisible;
    }
}
