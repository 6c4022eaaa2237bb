// Stand-in for Blaze3D's NativeImage (not the real game code): keeps the PNG's width and height, no pixels.
package com.mojang.blaze3d.platform;

import java.io.IOException;

public class NativeImage implements AutoCloseable {
	private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
	private final int width;
	private final int height;

	private NativeImage(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** Reads the size from the PNG header (IHDR chunk); anything that is not a PNG throws. */
	public static NativeImage read(byte[] bytes) throws IOException {
		if (bytes == null || bytes.length < 24) throw new IOException("Image trop courte");
		for (int i = 0; i < PNG_SIGNATURE.length; i++) {
			if (bytes[i] != PNG_SIGNATURE[i]) throw new IOException("Pas une image PNG");
		}
		if (bytes[12] != 'I' || bytes[13] != 'H' || bytes[14] != 'D' || bytes[15] != 'R') throw new IOException("En-tête PNG sans IHDR");
		return new NativeImage(readInt(bytes, 16), readInt(bytes, 20));
	}

	private static int readInt(byte[] b, int at) {
		return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
	}

	// host: the size kept from the header.
	public int getWidth() { return width; }
	public int getHeight() { return height; }

	/**
	 * Nothing to free here; the game's NativeImage frees native pixel memory.
	 */
	@Override
	public void close() {}
}
