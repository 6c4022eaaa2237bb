// Stand-in for Minecraft's CameraRenderState (not the real game code): where the camera is for this frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
	public Vec3 pos = Vec3.ZERO;
}
