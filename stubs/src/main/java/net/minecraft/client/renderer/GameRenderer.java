// Stand-in for Minecraft's GameRenderer (not the real game code): holds the camera; the host draws a world frame through it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;

public class GameRenderer {
	private final Camera mainCamera = new Camera();
	private float fov = 70.0F;
	// host: the entities drawn in the last world frame (not the player's own, seen in first person).
	public final List<Entity> renderedEntities = new ArrayList<>();

	public Camera mainCamera() { return mainCamera; }

	/** The field of view in degrees: the "Normal" FOV option (70) for the world and the hand alike. */
	public float getFov(Camera camera, float partialTick, boolean useFovSetting) {
		// Always 70 here, whatever the arguments; Minecraft reads the FOV option and applies
		// effects such as sprinting.
		return 70.0F;
	}

	// host: the field of view of the last world frame.
	public float fov() { return fov; }

	// host: one world frame: the FOV, the entities that pass Entity.shouldRender, then LevelRenderEvents.COLLECT_SUBMITS; returns what was submitted.
	public SubmitNodeCollector renderLevel() {
		fov = getFov(mainCamera, 1.0F, true);
		Minecraft minecraft = Minecraft.getInstance();
		renderedEntities.clear();
		if (minecraft.level != null) {
			for (Entity entity : minecraft.level.entitiesForRendering()) {
				if (entity != minecraft.player && entity.shouldRender(mainCamera.position().x, mainCamera.position().y, mainCamera.position().z)) renderedEntities.add(entity);
			}
		}
		LevelRenderState state = new LevelRenderState();
		state.cameraRenderState.pos = mainCamera.position();
		PoseStack poseStack = new PoseStack();
		SubmitNodeCollector collector = new SubmitNodeCollector();
		LevelRenderContext context = LevelRenderContext.of(state, poseStack, collector);
		for (LevelRenderEvents.CollectSubmits listener : LevelRenderEvents.COLLECT_SUBMITS.listeners()) listener.collectSubmits(context);
		return collector;
	}
}
