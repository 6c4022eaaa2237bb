/*
 * Builds the text lines for two info panels. The first shows the local player's block coordinates,
 * plus a facing line and a camera-angles line, each toggled by its own config flag. The second
 * shows the current frame rate, colored by threshold.
 */
package fr.zalsato.qol;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import fr.zalsato.qol.core.QolConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Contenu des panneaux d'information : coordonnées et compteur d'images par seconde. */
public final class HudInfo {
	private HudInfo() {}

	/** Panneau « Coordonnées » : position exacte, direction cardinale et angles caméra. */
	public static List<InfoPanel.Line> coordinateLines(boolean editorSample) {
		List<InfoPanel.Line> lines = new ArrayList<>();
		LocalPlayer player = Minecraft.getInstance().player;
		// With no local player, for example outside a world, the panel gets an empty list.
		if (player == null) return lines;

		lines.add(InfoPanel.Line.of(
				Component.literal("XYZ ").withStyle(ChatFormatting.GOLD)
						.append(Component.literal(player.getBlockX() + "  " + player.getBlockY() + "  " + player.getBlockZ())
								.withStyle(ChatFormatting.WHITE))));

		QolConfig config = ModuleRegistry.config;
		if (config.coordsDirection) {
			Direction facing = player.getDirection();
			// The axis shows which coordinate grows in the direction the player faces: north is
			// −Z, east is +X. Any other direction gets an empty axis.
			String axis = switch (facing) {
				case NORTH -> "−Z";
				case SOUTH -> "+Z";
				case EAST -> "+X";
				case WEST -> "−X";
				default -> "";
			};
			lines.add(InfoPanel.Line.of(
					Component.literal("Direction ").withStyle(ChatFormatting.GRAY)
							.append(Component.literal(directionName(facing) + " (" + axis + ")")
									.withStyle(ChatFormatting.WHITE))));
		}
		if (config.coordsAngles) {
			// Yaw is wrapped into −180..180, while pitch is used as is. Formatting uses
			// Locale.ROOT and then swaps the dot for a comma, so 12.34 becomes "12,3°".
			float yaw = Mth.wrapDegrees(player.getYRot());
			float pitch = player.getXRot();
			lines.add(InfoPanel.Line.of(
					Component.literal("Angles ").withStyle(ChatFormatting.GRAY)
							.append(Component.literal(String.format(Locale.ROOT,
											"%.1f° / %.1f°", yaw, pitch).replace('.', ','))
									.withStyle(ChatFormatting.WHITE))));
		}
		return lines;
	}

	/** Panneau FPS : colore selon seuils vert / jaune / rouge. */
	public static List<InfoPanel.Line> fpsLines(boolean editorSample) {
		int fps = Minecraft.getInstance().getFps();
		// 60 fps and above shows green, 30–59 shows yellow, and anything lower shows red; 45 fps
		// is yellow.
		ChatFormatting color = fps >= 60 ? ChatFormatting.GREEN
				: (fps >= 30 ? ChatFormatting.YELLOW : ChatFormatting.RED);
		return List.of(InfoPanel.Line.of(Component.literal(fps + " FPS").withStyle(color)));
	}

	/**
	 * Horizontal directions get French names; any other direction falls back to its Minecraft
	 * name.
	 */
	private static String directionName(Direction direction) {
		return switch (direction) {
			case NORTH -> "Nord";
			case SOUTH -> "Sud";
			case EAST -> "Est";
			case WEST -> "Ouest";
			default -> direction.getName();
		};
	}
}
