// Stand-in for Minecraft's LanguageManager (not the real game code): the selected language code.
package net.minecraft.client.resources.language;

public class LanguageManager {
	private String selected = "en_us";

	public String getSelected() { return selected; }

	// host:
	public void setSelected(String code) { this.selected = code; }
}
