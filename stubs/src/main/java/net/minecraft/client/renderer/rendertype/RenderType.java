// Stand-in for Minecraft's RenderType (not the real game code): a named way of drawing, no GPU state.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
	private final String name;

	// host: made by RenderTypes.
	public RenderType(String name) {
		this.name = name;
	}

	@Override
	public String toString() { return name; }
}
