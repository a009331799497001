import javax.microedition.m3g.Transform;

/**
 * Follows a position and a direction and derives the view transform. It also derives pitch,
 * heading and smoothed angular and lateral velocities in units of 1/4096.
 */
class HeadingTracker
{

    HeadingTracker() {
	// 360 / 4096 degrees per step, so 4096 steps make a full turn. For example, an angle of 1024
	// is 90 degrees.
	this.angleStep = 0.087890625F;
    }

    /**
     * Initializes the heading tracker to default values
     * @return true
     */
    public boolean initialize()
    {
        up = new Vec3(0.00f, 1.00f, 0.00f);
        transform = new Transform();
        transform.setIdentity();
        position = new Vec3();
        direction = new Vec3();
        pitch = 0;
        heading = 0;
        delta = new Vec3();
        angularVelocity = 0;
        lateralVelocity = 0;
        rotation = new Transform();
        rotation.setIdentity();
        // Starts slightly above and behind the origin, looking at the origin.
        setSegment(0.00f, 0.024414062f, -0.12207031f, 0.00f, 0.00f, 0.00f);
        return true;
    }

    /**
     * Stores the origin
     */
    void setOrigin(float x, float y, float z)
    {
        originX = x;
        originY = y;
        originZ = z;
    }

    /**
     * Performs a reset of state variables
     */
    public void resetState()
    {
        // The next updateState() zeroes both velocities instead of differencing against old last
        // values.
        reset = true;
        angularVelocity = 0;
        lateralVelocity = 0;
    }

    /**
     * Returns true if <i>position</i> lies in front of the current direction
     * @param position The position to test
     */
    public boolean isFacing(Vec3 position)
    {
        delta.x = position.x - this.position.x;
        delta.y = position.y - this.position.y;
        delta.z = position.z - this.position.z;
        // A positive dot product means the point lies within 90 degrees of the direction. Dots
        // below 1/4096 truncate to 0 and count as not facing.
        if ((int)((direction.dot(delta) * 4096.00f)) > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Sets the position and the point looked at
     */
    public void setSegment(float x0, float y0, float z0, float x1, float y1, float z1)
    {
        position = new Vec3(x0, y0, z0);
        // Holds the full segment here. updateState() normalizes it later.
        direction = new Vec3(x1 - x0, y1 - y0, z1 - z0);
        updateState();
    }

    /**
     * Sets the position and the point looked at, turning the direction
     * around the Y axis by <i>angle</i> steps
     */
    public void setSegmentRotated(float x0, float y0, float z0, float x1, float y1, float z1, int angle)
    {
        if (angle != 0)
        {
            yawRotation = new Transform();
            yawRotation.setIdentity();
            yawRotation.postRotate(angle * angleStep, 0.0f, 1.0f, 0.0f);
        }
        direction = new Vec3(x1 - x0, y1 - y0, z1 - z0);
        if (angle != 0)
        {
            float vector[] = new float[4];
            vector[0] = direction.x;
            vector[1] = direction.y;
            vector[2] = direction.z;
            vector[3] = 1.0F;
            yawRotation.transform(vector);
            direction.set(vector[0], vector[1], vector[2]);
            // Keeps the end point fixed and swings the start around it. position must already
            // exist, for example from initialize().
            position.x = x1 - direction.x;
            position.y = y1 - direction.y;
            position.z = z1 - direction.z;
        }
        else
        {
            position = new Vec3(x0, y0, z0);
        }
        updateState();
    }

    /**
     * Rebuilds the view transform and updates pitch, heading and velocities
    */
    private void updateState()
    {
        // Must run before normalize(), because the target is the full segment end.
        transform = ViewMatrixBuilder.lookAt(
            position, new Vec3(position.x + direction.x, position.y + direction.y, position.z + direction.z), up);

        // Update pitch and heading
        direction.normalize();
        // This is the up component times 4096. For example, straight up gives 4096.
        pitch = (int)(direction.dot(up) * 4096.00f);
        heading = computeHeading(
            (int)(direction.x * 4096.00f),
            (int)(direction.z * 4096.00f));

        // Update angular velocity
        if (reset)
        {
            angularVelocity = 0;
        }
        else
        {
            // Wraps the change into -2048..2048. For example, going from 100 to 4000 gives 3900,
            // which becomes -196.
            int angVel = (heading - lastHeading) % 4096;
            if (angVel > 2048)
            {
                angVel -= 4096;
            }
            else if (angVel < -2048)
            {
                angVel += 4096;
            }
            // Adds a sixth of the change, then halves. For example, starting from 0, a change of
            // 600 gives 100, then 50.
            angularVelocity += (angVel / 6);
            angularVelocity >>= 1;
        }

        // Update lateral velocity
        if (reset)
        {
            lateralVelocity = 0;
        }
        else
        {
            int relX = (int)(position.x * 4096.00f) - lastX;
            int relZ = (int)(position.z * 4096.00f) - lastZ;
            int along = (int)(relX * direction.x + relZ * direction.z) >> 1;
            lateralVelocity -= (along / 3);
            lateralVelocity >>= 1;
        }
        reset = false;

        // Set up last spatial values
        lastHeading = heading;
        // Stored in 1/4096 units so that the next call differences in the same units.
        lastX = (int)(position.x * 4096.00f);
        lastY = (int)(position.y * 4096.00f);
        lastZ = (int)(position.z * 4096.00f);
    }

    /**
     * Approximates the angle within one quadrant
     * @param a The first side
     * @param b The second side
     */
    private static int angleFromRatio(int a, int b)
    {
        // Inputs are non-negative components scaled by 4096. For example, a = 2950 and b = 4096
        // give 2048.
        if (a > b)
        {
            a = 5900 - b;
        }

        return ((a * 4096) / 5900);
    }

    /**
     * Computes a heading from the x and z parts of a direction
     *
     * @param x
     * @param z
     * @return The heading, 4096 per quadrant
     */
    public static int computeHeading(int x, int z)
    {
        // Adds 0, 4096, 8192 or 12288 for the quadrant given by the signs of x and z.
        if (x >= 0)
        {
            if (z < 0)
            {
                return (4096 + angleFromRatio(-z, x));
            }
            return angleFromRatio(x, z);
        }
        else if (z < 0)
        {
            return (8192 + angleFromRatio(-x, -z));
        }
        return (12288 + angleFromRatio(z, -x));
    }

    public Transform transform;
    public Vec3 position;
    public Vec3 direction;
    public int pitch;
    public int heading;
    public Vec3 up;        // camera up
    private int lastHeading;
    private int lastX, lastY, lastZ;
    private boolean reset;
    public Transform rotation;
    public int angularVelocity;
    public int lateralVelocity;
    float originX;
    float originY;
    float originZ;
    public Transform yawRotation;
    final float angleStep;
    Vec3 delta;        // scratch vector for isFacing

}
