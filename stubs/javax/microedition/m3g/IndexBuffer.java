// Plain stand-in for the JSR 184 class IndexBuffer, written for this project (no rendering).
package javax.microedition.m3g;

public abstract class IndexBuffer {
}
