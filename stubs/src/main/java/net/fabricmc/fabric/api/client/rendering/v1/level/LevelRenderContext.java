// Stand-in for Fabric API's LevelRenderContext (not the real library code): what a world-render listener gets for the frame.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public interface LevelRenderContext {
	LevelRenderState levelState();

	PoseStack poseStack();

	SubmitNodeCollector submitNodeCollector();

	// host: a context for one frame.
	static LevelRenderContext of(LevelRenderState levelState, PoseStack poseStack, SubmitNodeCollector collector) {
		return new LevelRenderContext() {
			public LevelRenderState levelState() { return levelState; }
			public PoseStack poseStack() { return poseStack; }
			public SubmitNodeCollector submitNodeCollector() { return collector; }
		};
	}
}
