// Stand-in for Minecraft's ChatFormatting (not the real game code): the legacy colour and format codes.
package net.minecraft;

public enum ChatFormatting {
	BLACK('0', 0x000000), DARK_BLUE('1', 0x0000AA), DARK_GREEN('2', 0x00AA00), DARK_AQUA('3', 0x00AAAA),
	DARK_RED('4', 0xAA0000), DARK_PURPLE('5', 0xAA00AA), GOLD('6', 0xFFAA00), GRAY('7', 0xAAAAAA),
	DARK_GRAY('8', 0x555555), BLUE('9', 0x5555FF), GREEN('a', 0x55FF55), AQUA('b', 0x55FFFF),
	RED('c', 0xFF5555), LIGHT_PURPLE('d', 0xFF55FF), YELLOW('e', 0xFFFF55), WHITE('f', 0xFFFFFF),
	OBFUSCATED('k', null), BOLD('l', null), STRIKETHROUGH('m', null), UNDERLINE('n', null),
	ITALIC('o', null), RESET('r', null);

	private final char code;
	private final Integer color;

	ChatFormatting(char code, Integer color) {
		this.code = code;
		this.color = color;
	}

	/** RGB of a colour code, null for the format codes. */
	public Integer getColor() {
		return color;
	}

	/** host: the legacy code character after '§' (e.g. 'c' for RED). */
	public char getChar() {
		return code;
	}

	@Override
	public String toString() {
		return "§" + code;
	}
}
