package fr.zalsato.qol.visee;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.zalsato.qol.FileIo;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Préférence de vue : le mode choisi, la version du schéma de choix de mode,
 * les angles enregistrés et l'affichage du HUD. Persistés dans
 * {@code <config>/zalsato_visee.json}.
 *
 * <p>Une config dont {@code modeVersion} est inférieur à 2 repasse au mode
 * {@code actuelle} et est réenregistrée aussitôt.
 */
public class ViseeConfig {

	/** Modes de vue : identifiant et libellé. */
	public enum Mode {
		ACTUELLE ("actuelle", "vue actuelle"),
		FIXE     ("fixe",     "angle enregistré"),
		CENTRE   ("centre",   "centré tout droit");

		public final String id;
		public final String label;

		Mode(String id, String label) {
			this.id = id;
			this.label = label;
		}

		/** Mode suivant, en boucle dans l'ordre de {@link #values()}. */
		public Mode next() {
			Mode[] values = values();
			// Wraps around: the last mode, CENTRE, is followed by ACTUELLE.
			return values[(ordinal() + 1) % values.length];
		}

		/** Mode connu pour cet identifiant, ou {@code null}. */
		public static Mode fromId(String id) {
			if (id == null) return null;
			for (Mode mode : values()) {
				// Surrounding spaces and case are ignored, so " FIXE " gives FIXE.
				if (mode.id.equalsIgnoreCase(id.strip())) return mode;
			}
			return null;
		}
	}

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/** Mode choisi ; tout identifiant inconnu se relit comme {@link Mode#ACTUELLE}. */
	public String mode = Mode.ACTUELLE.id;

	/** Version du schéma du choix de mode (voir la javadoc de la classe). */
	public int modeVersion = 2;

	/** Angles enregistrés ; le pitch est borné à ±90° au chargement. */
	public float savedYaw = 0f;
	public float savedPitch = 0f;

	public boolean hudVisible = true;

	private static Path configPath() {
		return FabricLoader.getInstance().getConfigDir().resolve("zalsato_visee.json");
	}

	public static ViseeConfig load() {
		try {
			Path path = configPath();
			if (Files.exists(path)) {
				try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
					ViseeConfig config = GSON.fromJson(reader, ViseeConfig.class);
					if (config != null) {
						// Identifiant inconnu : mode par défaut ; schéma antérieur : migration
						// vers le mode par défaut, enregistrée tout de suite.
						if (Mode.fromId(config.mode) == null) config.mode = Mode.ACTUELLE.id;
						// Runs even when the stored mode is valid: an older schema always ends up
						// on ACTUELLE, and the file is rewritten at once so the reset happens only
						// once.
						if (config.modeVersion < 2) {
							config.mode = Mode.ACTUELLE.id;
							config.modeVersion = 2;
							config.save();
						}
						// Keeps the stored pitch within straight down and straight up, e.g. 120
						// becomes 90.
						config.savedPitch = Math.clamp(config.savedPitch, -90f, 90f);
						return config;
					}
				}
			}
		} catch (Exception e) {
			System.err.println("[ZalsatoVisee] Config illisible : " + e);
			FileIo.keepBackup(configPath());
		}

		// A missing, empty or unreadable file is replaced by the defaults; a broken one was kept as
		// .bak above.
		ViseeConfig config = new ViseeConfig();
		config.save();
		return config;
	}

	public void save() {
		try {
			// Failures are only logged; the caller keeps its in-memory values.
			Files.createDirectories(configPath().getParent());
			FileIo.writeString(configPath(), GSON.toJson(this));
		} catch (Exception e) {
			System.err.println("[ZalsatoVisee] Impossible de sauvegarder la config : " + e);
		}
	}

	/** Le mode effectif : tout identifiant inconnu vaut {@link Mode#ACTUELLE}. */
	public Mode resolveMode() {
		// The mode field is public and may be changed after loading, so it is checked again here.
		Mode resolved = Mode.fromId(mode);
		return resolved != null ? resolved : Mode.ACTUELLE;
	}
}
