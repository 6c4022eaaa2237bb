package fr.zalsato.qol.quetes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.zalsato.qol.FileIo;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Préférences locales du HUD : visibilité, position, échelle, transparence et
 * notification de fin. Persistées dans {@code <config>/zalsato_quetes.json}.
 */
public class QuetesConfig {

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	public boolean hudVisible = true;

	/** Position du HUD. */
	public int hudX = -1;
	public int hudY = 140;

	/** Facteur d'échelle du HUD, borné entre {@link #MIN_SCALE} et {@link #MAX_SCALE} au chargement. */
	public float hudScale = 1.0f;

	/** Transparence du HUD (0 … 255). */
	public int hudAlpha = 140;

	/** Notifier le joueur quand tout est terminé. */
	public boolean notifyDone = true;

	public static final float MIN_SCALE = 0.5f;
	public static final float MAX_SCALE = 2.0f;

	private static Path configPath() {
		return FabricLoader.getInstance().getConfigDir().resolve("zalsato_quetes.json");
	}

	public static QuetesConfig load() {
		try {
			Path path = configPath();
			if (Files.exists(path)) {
				try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
					QuetesConfig config = GSON.fromJson(reader, QuetesConfig.class);
					if (config != null) {
						// Out-of-range values from a hand-edited file are pulled back in memory
						// only; the file keeps them until the next save.
						config.hudScale = Math.clamp(config.hudScale, MIN_SCALE, MAX_SCALE);
						config.hudAlpha = Math.clamp(config.hudAlpha, 0, 255);
						return config;
					}
				}
			}
		} catch (Exception e) {
			// Any read or parse failure falls through to the defaults below.
			System.err.println("[ZalsatoQuetes] Config illisible, valeurs par défaut utilisées : " + e);
			FileIo.keepBackup(configPath());
		}

		// A missing, empty or unreadable file is replaced by the defaults; a broken one was kept as
		// .bak above.
		QuetesConfig config = new QuetesConfig();
		config.save();
		return config;
	}

	public void save() {
		try {
			// Failures are only logged; the caller keeps its in-memory values.
			Files.createDirectories(configPath().getParent());
			FileIo.writeString(configPath(), GSON.toJson(this));
		} catch (Exception e) {
			System.err.println("[ZalsatoQuetes] Impossible de sauvegarder la config : " + e);
		}
	}
}
