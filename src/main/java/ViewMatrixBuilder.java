/*
 * Builds a look-at view Transform. forward is the normalised eye-to-target vector, right is the
 * normalised cross of forward and up, and the recomputed up is right crossed with forward. These
 * fill the rows of a row-major matrix with forward negated, and each row's translation is minus
 * that axis dotted with the eye.
 */
import javax.microedition.m3g.Transform;

class ViewMatrixBuilder
{

    static Transform lookAt(Vec3 eye, Vec3 target, Vec3 up)
    {
        Vec3 right = new Vec3();
        Vec3 trueUp = new Vec3();
        Vec3 forward = new Vec3(target.x - eye.x, target.y - eye.y, target.z - eye.z);
        float matrix[] = new float[16];
        forward.normalize();
        right.cross(forward, up);
        right.normalize();
        trueUp.cross(right, forward);
        matrix[0] = right.x;
        matrix[1] = right.y;
        matrix[2] = right.z;
        matrix[3] = -right.dot(eye);
        matrix[4] = trueUp.x;
        matrix[5] = trueUp.y;
        matrix[6] = trueUp.z;
        matrix[7] = -trueUp.dot(eye);
        matrix[8] = -forward.x;
        matrix[9] = -forward.y;
        matrix[10] = -forward.z;
        matrix[11] = forward.dot(eye);
        matrix[14] = 0.0F;
        matrix[13] = 0.0F;
        matrix[12] = 0.0F;
        matrix[15] = 1.0F;
        Transform transform = new Transform();
        transform.set(matrix);
        return transform;
    }
}
