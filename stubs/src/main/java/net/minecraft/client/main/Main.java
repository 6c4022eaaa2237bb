// Stand-in for Minecraft's client main class (not the real game code): starts the stand-in client on console lines.
// Each run gets a fresh game class loader (fresh static state, the mod's mixins applied) and plays the lines there.
package net.minecraft.client.main;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import net.fabricmc.loader.impl.launch.Launcher;

public final class Main {
	private Main() {}

	/** Console lines from standard input (see the README's Start section). */
	public static void main(String[] args) throws Exception {
		// Unlike Minecraft's Main, which parses these arguments, this stub ignores them.
		run(new InputStreamReader(System.in, StandardCharsets.UTF_8));
	}

	/** One run of the client: starts it, plays the lines until their end or "quit", then stops it. */
	public static void run(Reader lines) throws Exception {
		ClassLoader loader = Launcher.newGameLoader();
		Thread thread = Thread.currentThread();
		ClassLoader before = thread.getContextClassLoader();
		thread.setContextClassLoader(loader);
		try {
			loader.loadClass("net.minecraft.client.main.Console").getMethod("run", Reader.class).invoke(null, lines);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception cause) throw cause;
			throw (Error) e.getCause();
		} finally {
			thread.setContextClassLoader(before);
		}
	}
}
