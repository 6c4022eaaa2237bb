// Stand-in for Minecraft's DynamicTexture (not the real game code): a texture made at run time from an image, with a label.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
	private final String label;
	private final NativeImage pixels;

	public DynamicTexture(Supplier<String> label, NativeImage pixels) {
		this.label = label.get();
		this.pixels = pixels;
	}

	// host:
	public String label() { return label; }
	public NativeImage getPixels() { return pixels; }
}
