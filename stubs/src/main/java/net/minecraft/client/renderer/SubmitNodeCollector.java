// Stand-in for Minecraft's SubmitNodeCollector (not the real game code): records what is submitted for the world frame; custom geometry is run into a vertex counter.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.joml.Vector3f;

public class SubmitNodeCollector {
	// host: what was submitted, as printable lines.
	public final List<String> submitted = new ArrayList<>();

	/** Runs the renderer now with the current pose and counts its vertices. */
	public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
		int[] vertices = {0};
		VertexConsumer counter = new VertexConsumer() {
			public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { vertices[0]++; return this; }
			public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
			public VertexConsumer setUv(float u, float v) { return this; }
			public VertexConsumer setOverlay(int overlay) { return this; }
			public VertexConsumer setLight(int light) { return this; }
			public VertexConsumer setNormal(float x, float y, float z) { return this; }
		};
		// Minecraft defers this renderer until the frame is drawn; this stub calls it at once,
		// only counting vertices.
		renderer.render(poseStack.last(), counter);
		submitted.add("geometry " + renderType + " at " + origin(poseStack) + ", " + vertices[0] + " vertices");
	}

	/**
	 * Shape, line width and see-through are ignored; nothing is drawn.
	 */
	public void submitShapeOutline(PoseStack poseStack, VoxelShape shape, RenderType renderType, int color, float lineWidth, boolean seeThrough) {
		submitted.add(String.format("outline %s at %s #%08X", renderType, origin(poseStack), color));
	}

	public void submitNameTag(PoseStack poseStack, Vec3 offset, int yOffset, Component text, boolean seeThrough, int light, CameraRenderState camera) {
		submitted.add("name tag \"" + text.getString() + "\" at " + origin(poseStack));
	}

	private static String origin(PoseStack poseStack) {
		Vector3f at = poseStack.last().pose().transformPosition(new Vector3f());
		return String.format("%.2f,%.2f,%.2f", at.x, at.y, at.z);
	}

	@FunctionalInterface
	public interface CustomGeometryRenderer {
		void render(PoseStack.Pose pose, VertexConsumer consumer);
	}
}
