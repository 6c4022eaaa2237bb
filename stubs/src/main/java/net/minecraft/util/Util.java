// Stand-in for Minecraft's Util (not the real game code): the platform, which opens links (the stand-in prints them).
package net.minecraft.util;

public final class Util {
	private Util() {
	}

	public static OS getPlatform() {
		return OS.CURRENT;
	}

	public enum OS {
		CURRENT;

		/** The stand-in opens no browser: it prints the link on standard output. */
		public void openUri(String uri) {
			System.out.println("[lien ouvert] " + uri);
		}
	}
}
