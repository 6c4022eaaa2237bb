// Stand-in for Minecraft's GuiGraphicsExtractor (not the real game code): no pixels, it records what is drawn (text, fills, items, textures) at GUI positions.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.rendering.v1.ClientTooltipComponentCallback;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemLore;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Turns each draw call into a Drawn record whose corners go through the pose matrix, and drops it
 * when it lies wholly outside the innermost scissor box, itself cut down to the boxes enclosing
 * it. Unlike Minecraft, nothing is rasterised, so a blit's pipeline and its u, v region have no
 * effect.
 */
public class GuiGraphicsExtractor {
	private final int guiWidth;
	private final int guiHeight;
	private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
	private final Deque<int[]> scissors = new ArrayDeque<>();
	private final List<Drawn> drawn = new ArrayList<>();

	// host: a frame of the given GUI size.
	public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
		this.guiWidth = guiWidth;
		this.guiHeight = guiHeight;
	}

	/** One recorded element: kind (text, fill, outline, item, texture, tooltip...), box on screen, ARGB colour, text or id. */
	public record Drawn(String kind, int x, int y, int width, int height, int color, String text) {
		@Override
		public String toString() {
			return String.format("%s %d,%d %dx%d #%08X %s", kind, x, y, width, height, color, text);
		}
	}

	// host: what was drawn, in order.
	public List<Drawn> elements() { return drawn; }

	// host: the same as printable lines.
	public List<String> drawn() { return drawn.stream().map(Drawn::toString).toList(); }

	public int guiWidth() { return guiWidth; }
	public int guiHeight() { return guiHeight; }
	public Matrix3x2fStack pose() { return pose; }

	public void enableScissor(int x1, int y1, int x2, int y2) {
		Vector2f a = pose.transformPosition(new Vector2f(x1, y1));
		Vector2f b = pose.transformPosition(new Vector2f(x2, y2));
		int[] box = {Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)), Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y))};
		int[] outer = scissors.peek();
		if (outer != null) {
			box = new int[] {Math.max(box[0], outer[0]), Math.max(box[1], outer[1]), Math.min(box[2], outer[2]), Math.min(box[3], outer[3])};
		}
		scissors.push(box);
	}

	public void disableScissor() {
		scissors.poll();
	}

	// host: records an element given in local (pose) coordinates, unless it is outside the scissor box (also for what the stand-in draws itself: entities, faces).
	public void record(String kind, float x1, float y1, float x2, float y2, int color, String text) {
		Vector2f a = pose.transformPosition(new Vector2f(x1, y1));
		Vector2f b = pose.transformPosition(new Vector2f(x2, y2));
		int left = Math.round(Math.min(a.x, b.x)), top = Math.round(Math.min(a.y, b.y));
		int right = Math.round(Math.max(a.x, b.x)), bottom = Math.round(Math.max(a.y, b.y));
		int[] box = scissors.peek();
		if (box != null && (right <= box[0] || left >= box[2] || bottom <= box[1] || top >= box[3])) return;
		drawn.add(new Drawn(kind, left, top, right - left, bottom - top, color, text));
	}

	public void fill(int x1, int y1, int x2, int y2, int color) {
		if (color >>> 24 != 0) record("fill", x1, y1, x2, y2, color, "");
	}

	public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
		if ((colorFrom >>> 24 | colorTo >>> 24) != 0) record("gradient", x1, y1, x2, y2, colorFrom, String.format("→ #%08X", colorTo));
	}

	public void outline(int x, int y, int width, int height, int color) {
		if (color >>> 24 != 0) record("outline", x, y, x + width, y + height, color, "");
	}

	public void text(Font font, String text, int x, int y, int color, boolean shadow) {
		// The shadow flag is ignored here, whereas Minecraft also draws a darker copy of the text
		// offset by one pixel.
		if (text != null && color >>> 24 != 0) record("text", x, y, x + font.width(text), y + font.lineHeight, color, text);
	}

	public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
		if (text != null) text(font, text.getString(), x, y, color, shadow);
	}

	public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
		if (text != null) text(font, Font.plain(text), x, y, color, shadow);
	}

	public void centeredText(Font font, Component text, int x, int y, int color) {
		String s = text.getString();
		text(font, s, x - font.width(s) / 2, y, color, true);
	}

	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
		blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, -1);
	}

	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight, int color) {
		blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, color);
	}

	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight) {
		blit(pipeline, texture, x, y, u, v, width, height, uWidth, vHeight, textureWidth, textureHeight, -1);
	}

	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
		if (color >>> 24 != 0) record("texture", x, y, x + width, y + height, color, String.valueOf(texture));
	}

	public void item(ItemStack stack, int x, int y) {
		if (stack != null && !stack.isEmpty()) record("item", x, y, x + 16, y + 16, -1, stack.getCount() + " " + stack.getHoverName().getString());
	}

	/** The stack size drawn over an item when it is not 1. */
	public void itemDecorations(Font font, ItemStack stack, int x, int y) {
		if (stack == null || stack.isEmpty() || stack.getCount() == 1) return;
		String count = String.valueOf(stack.getCount());
		text(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, -1, true);
	}

	public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
		// Recorded at once, in call order, whereas Minecraft holds a tooltip back and draws it
		// after the rest of the frame.
		record("tooltip", x, y, x + font.width(text), y + font.lineHeight, -1, text.getString());
	}

	// host: an item's tooltip: name and lore, the lines ItemTooltipCallback adds, then the image part from ClientTooltipComponentCallback.
	public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
		List<Component> lines = new ArrayList<>();
		lines.add(stack.getHoverName());
		ItemLore lore = stack.get(DataComponents.LORE);
		if (lore != null) lines.addAll(lore.lines());
		for (ItemTooltipCallback listener : ItemTooltipCallback.EVENT.listeners()) listener.getTooltip(stack, Item.TooltipContext.EMPTY, TooltipFlag.NORMAL, lines);
		List<FormattedCharSequence> text = new ArrayList<>();
		for (Component line : lines) text.add(line.getVisualOrderText());
		setTooltipForNextFrame(font, text, x, y);
		stack.getTooltipImage().ifPresent(data -> {
			for (ClientTooltipComponentCallback listener : ClientTooltipComponentCallback.EVENT.listeners()) {
				ClientTooltipComponent image = listener.getComponent(data);
				if (image == null) continue;
				image.extractImage(font, x, y + lines.size() * font.lineHeight + 2, image.getWidth(font), image.getHeight(font), this);
				return;
			}
		});
	}

	public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
		StringBuilder text = new StringBuilder();
		for (FormattedCharSequence line : lines) text.append(text.isEmpty() ? "" : " | ").append(Font.plain(line));
		record("tooltip", x, y, x + font.width(text.toString()), y + lines.size() * font.lineHeight, -1, text.toString());
	}
}
