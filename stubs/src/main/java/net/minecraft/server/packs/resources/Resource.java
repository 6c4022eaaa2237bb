// Stand-in for Minecraft's Resource (not the real game code): a file found in the loaded assets.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Resource {
	private final URL url;

	Resource(URL url) {
		this.url = url;
	}

	// host: reads the file.
	public InputStream open() throws IOException {
		return url.openStream();
	}
}
