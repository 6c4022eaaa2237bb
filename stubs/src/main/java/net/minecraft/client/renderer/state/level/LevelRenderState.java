// Stand-in for Minecraft's LevelRenderState (not the real game code): the state of the world for this frame (the camera).
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
	public CameraRenderState cameraRenderState = new CameraRenderState();
}
