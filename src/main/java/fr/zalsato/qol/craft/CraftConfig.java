package fr.zalsato.qol.craft;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.zalsato.qol.FileIo;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Réglages et mémoire du calculateur de pioche : panneau, noms et chances appris,
 * recettes apprises, ender chests relevés et tailles de pile.
 * Persistés dans {@code <config>/zalsato_qolcraft.json}.
 */
public class CraftConfig {

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	public boolean hudVisible = true;
	/** Position du panneau ; x négatif = ancré à droite. */
	public int hudX = -1;
	public int hudY = 60;
	public float hudScale = 1.0f;
	/** Transparence du panneau (0 … 255). */
	public int hudAlpha = 140;

	/** Plan affiché à côté de la table dans /craft. */
	public boolean showInCraft = true;

	/** Clé d'item → nom en jeu. */
	public Map<String, String> names = new LinkedHashMap<>();
	/** Marqueur de palier → « 1 bloc sur N ». */
	public Map<String, Long> chances = new LinkedHashMap<>();
	/** Recettes apprises, par clé du résultat. */
	public Map<String, Recipe> recipes = new LinkedHashMap<>();
	/** Ender chest relevé, par pseudo du joueur. */
	public Map<String, EnderChest> enderChests = new LinkedHashMap<>();
	/** Taille de pile apprise par clé d'item. */
	public Map<String, Integer> stackSizes = new LinkedHashMap<>();

	public static final float MIN_SCALE = 0.5f;
	public static final float MAX_SCALE = 2.0f;

	/** Une recette : résultat, quantité produite (au moins 1) et ingrédients par case. */
	public static class Recipe {
		public String result;
		public int count = 1;
		public List<Ingredient> ingredients = new ArrayList<>();

		public Recipe() {
		}
	}

	/** Un ingrédient dans la grille 3×3 (ligne, colonne) et sa clé d'item. */
	public static class Ingredient {
		public int row, col;
		public String key;

		public Ingredient() {
		}

		public Ingredient(int row, int col, String key) {
			this.row = row;
			this.col = col;
			this.key = key;
		}
	}

	/** Contenu relevé d'un ender chest : titre de page → (clé → quantité), et moment du relevé. */
	public static class EnderChest {
		public Map<String, Map<String, Integer>> pages = new LinkedHashMap<>();
		public long seen;
	}

	private static Path configPath() {
		return FabricLoader.getInstance().getConfigDir().resolve("zalsato_qolcraft.json");
	}

	public static CraftConfig load() {
		try {
			Path path = configPath();
			if (Files.exists(path)) {
				try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
					// Gson keeps field defaults for absent keys, so only an explicit null in the
					// file reaches the checks below. An empty file gives null and falls through to
					// fresh defaults.
					CraftConfig config = GSON.fromJson(reader, CraftConfig.class);
					if (config != null) {
						if (config.names == null) config.names = new LinkedHashMap<>();
						if (config.chances == null) config.chances = new LinkedHashMap<>();
						if (config.recipes == null) config.recipes = new LinkedHashMap<>();
						if (config.enderChests == null) config.enderChests = new LinkedHashMap<>();
						if (config.stackSizes == null) config.stackSizes = new LinkedHashMap<>();
						// A hand-edited count of 0 or less would divide by zero in CraftPlanner.
						config.recipes.values().removeIf(r -> r == null || r.result == null);
						for (Recipe recipe : config.recipes.values()) {
							recipe.count = Math.max(1, recipe.count);
							if (recipe.ingredients == null) recipe.ingredients = new ArrayList<>();
						}
						// Every chest kept here has a pages map.
						config.enderChests.values().removeIf(chest -> chest == null || chest.pages == null);
						// Pulls a hand-edited scale back into 0.5…2 and alpha back into 0…255.
						config.hudScale = Math.clamp(config.hudScale, MIN_SCALE, MAX_SCALE);
						config.hudAlpha = Math.clamp(config.hudAlpha, 0, 255);
						// A file that was read successfully is not rewritten here.
						return config;
					}
				}
			}
		} catch (Exception e) {
			System.err.println("[QoLCraft] Config illisible, valeurs par défaut utilisées : " + e);
			// The unreadable file is backed up before save() below overwrites it with defaults; in
			// the other order it would be lost.
			FileIo.keepBackup(configPath());
		}
		CraftConfig config = new CraftConfig();
		config.save();
		return config;
	}

	public void save() {
		try {
			// Creates the config folder first in case it does not exist yet.
			Files.createDirectories(configPath().getParent());
			FileIo.writeString(configPath(), GSON.toJson(this));
		} catch (Exception e) {
			System.err.println("[QoLCraft] Impossible de sauvegarder la config : " + e);
		}
	}
}
