// Stand-in for Blaze3D's PoseStack (not the real game code): a stack of pose and normal matrices (JOML).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class PoseStack {
	private final Deque<Pose> stack = new ArrayDeque<>();

	public PoseStack() { stack.push(new Pose(new Matrix4f(), new Matrix3f())); }

	public void pushPose() {
		Pose top = last();
		stack.push(new Pose(new Matrix4f(top.pose()), new Matrix3f(top.normal())));
	}

	public void popPose() {
		if (stack.size() == 1) throw new IllegalStateException("PoseStack vide");
		stack.pop();
	}

	public Pose last() { return stack.peek(); }

	public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }

	public void translate(float x, float y, float z) { last().pose().translate(x, y, z); }

	public void scale(float x, float y, float z) {
		Pose top = last();
		top.pose().scale(x, y, z);
		// Uniform scaling leaves normals alone; otherwise the normal matrix takes the inverse scale, kept unit length.
		if (x != y || y != z) {
			top.normal().scale(1f / x, 1f / y, 1f / z);
			float det = top.normal().determinant();
			if (det != 0f) top.normal().scale((float) (1.0 / Math.cbrt(Math.abs(det))));
		}
	}

	public void mulPose(Quaternionfc rotation) {
		Pose top = last();
		top.pose().rotate(rotation);
		top.normal().rotate(rotation);
	}

	/** One level of the stack: the position matrix and the normal matrix. */
	public static final class Pose {
		private final Matrix4f pose;
		private final Matrix3f normal;

		Pose(Matrix4f pose, Matrix3f normal) {
			this.pose = pose;
			this.normal = normal;
		}

		public Matrix4f pose() { return pose; }
		public Matrix3f normal() { return normal; }
	}
}
