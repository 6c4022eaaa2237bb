// Stand-in for Minecraft's DyeColor (not the real game code): the 16 dyes with an ARGB colour.
package net.minecraft.world.item;

public enum DyeColor {
	/**
	 * These colours differ from Minecraft's dye colours.
	 */
	WHITE("white", 0xFFF0F0F0), ORANGE("orange", 0xFFF08020), MAGENTA("magenta", 0xFFC050C0), LIGHT_BLUE("light_blue", 0xFF40B0E0),
	YELLOW("yellow", 0xFFF0D040), LIME("lime", 0xFF80C020), PINK("pink", 0xFFF090B0), GRAY("gray", 0xFF505050),
	LIGHT_GRAY("light_gray", 0xFFA0A0A0), CYAN("cyan", 0xFF20A0A0), PURPLE("purple", 0xFF8030B0), BLUE("blue", 0xFF4040B0),
	BROWN("brown", 0xFF805030), GREEN("green", 0xFF608020), RED("red", 0xFFB03030), BLACK("black", 0xFF202020);

	private final String name;
	private final int color;

	DyeColor(String name, int color) {
		this.name = name;
		this.color = color;
	}

	public int getTextureDiffuseColor() { return color; }

	// host:
	public String getName() { return name; }
}
