// Stand-in for Minecraft's GameRenderer (not the real game code): holds the camera; the host draws a world frame through it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public class GameRenderer {
	private final Camera mainCamera = new Camera();

	public Camera mainCamera() { return mainCamera; }

	// host: one world frame: fires LevelRenderEvents.COLLECT_SUBMITS and returns what was submitted.
	public SubmitNodeCollector renderLevel() {
		LevelRenderState state = new LevelRenderState();
		state.cameraRenderState.pos = mainCamera.position();
		PoseStack poseStack = new PoseStack();
		SubmitNodeCollector collector = new SubmitNodeCollector();
		LevelRenderContext context = LevelRenderContext.of(state, poseStack, collector);
		for (LevelRenderEvents.CollectSubmits listener : LevelRenderEvents.COLLECT_SUBMITS.listeners()) listener.collectSubmits(context);
		return collector;
	}
}
