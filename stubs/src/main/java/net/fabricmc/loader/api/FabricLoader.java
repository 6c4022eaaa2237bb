// Stand-in for Fabric Loader's FabricLoader (not the real library code): config folder and the mods found on the classpath.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();
	private Map<String, ModContainer> mods;

	private FabricLoader() {}

	public static FabricLoader getInstance() { return INSTANCE; }

	/** {@code run/config} under the working directory, or the system property {@code zalsato_qol.configDir}; created on demand. */
	public Path getConfigDir() {
		String override = System.getProperty("zalsato_qol.configDir");
		Path dir = (override != null && !override.isBlank() ? Path.of(override) : Path.of("run", "config")).toAbsolutePath();
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return dir;
	}

	/**
	 * minecraft and java give false here; Fabric Loader reports them loaded.
	 */
	public boolean isModLoaded(String id) { return mods().containsKey(id); }

	public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods().get(id)); }

	/** Every fabric.mod.json on the classpath, read once with Gson: its id and version. */
	private synchronized Map<String, ModContainer> mods() {
		if (mods != null) return mods;
		Map<String, ModContainer> found = new LinkedHashMap<>();
		try {
			ClassLoader loader = FabricLoader.class.getClassLoader();
			// An unreadable file ends the whole scan here; Fabric Loader refuses to start.
			for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
				try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
					JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
					if (!json.has("id")) continue;
					String id = json.get("id").getAsString();
					String version = json.has("version") ? json.get("version").getAsString() : "";
					ModMetadata metadata = new Metadata(id, () -> version);
					found.putIfAbsent(id, () -> metadata);
				}
			}
		} catch (IOException | RuntimeException e) {
			System.err.println("[FabricLoader] fabric.mod.json illisible : " + e);
		}
		mods = found;
		return mods;
	}

	private record Metadata(String getId, Version getVersion) implements ModMetadata {
	}
}
