// Stand-in for Minecraft's RenderTypes (not the real game code): the render types the mod asks for, named after their texture.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public class RenderTypes {
	private static final RenderType LINES = new RenderType("lines");

	public static RenderType entityCutout(Identifier texture) { return new RenderType("entity_cutout " + texture); }
	public static RenderType entityTranslucent(Identifier texture) { return new RenderType("entity_translucent " + texture); }
	public static RenderType lines() { return LINES; }
}
