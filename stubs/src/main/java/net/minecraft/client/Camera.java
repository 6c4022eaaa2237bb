// Stand-in for Minecraft's Camera (not the real game code): a position and the view-projection matrix the host sets.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public class Camera {
	private Vec3 position = Vec3.ZERO;
	private final Matrix4f viewRotationProjection = new Matrix4f();

	public Vec3 position() { return position; }

	/** Copies the view rotation and projection into dest and returns it. */
	public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) {
		return dest.set(viewRotationProjection);
	}

	// host: moves the camera and sets its matrix.
	public void setPosition(Vec3 position) { this.position = position; }
	public void setViewRotationProjection(Matrix4f matrix) { viewRotationProjection.set(matrix); }
}
