/*
 * Runs the client side of a card game whose card catalogue ships as a local text resource and
 * whose packs, collection, market, trades and duels live on the mod's site. The catalogue is
 * parsed lazily into Card records. Helpers turn each card id, by its prefix, into an item stack,
 * entity, texture, display name or sound. Site replies arrive as JSON through request() and are
 * stored in volatile static fields that screens poll, including one-shot results taken with the
 * take* methods. Reads go through runTask, guarded by the loading flag, and collection gestures go
 * through runAction, guarded by the busy flag, each on its own daemon thread. init registers the
 * module and starts pingLoop, which keeps state, events and notes current every ten to sixty
 * seconds.
 */
package fr.zalsato.qol.features;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.zalsato.qol.ErrorReporter;
import fr.zalsato.qol.Module;
import fr.zalsato.qol.Notifications;
import fr.zalsato.qol.ModuleRegistry;
import fr.zalsato.qol.FileIo;
import fr.zalsato.qol.ModInfo;
import fr.zalsato.qol.IdleOnline;
import fr.zalsato.qol.TcgRenderer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Zalsato TCG : jeu de cartes à collectionner. Le catalogue est local (cards.txt) ; packs,
 * collection, marché, échanges et duels passent par le site du mod.
 */
public final class Tcg {

	/**
	 * Used as the module registry key, in the config file name zalsato_qol_tcg.json and in the
	 * ping thread's name.
	 */
	public static final String ID = "tcg";
	public static final String TITLE = "Zalsato TCG";

	// ==================================================================================
	// Raretés, variantes, catégories
	// ==================================================================================

	public static final String[] RARITY_NAMES = {"Commune", "Rare", "Épique", "Légendaire", "Mythique", "Astral", "Void", "Primordial"};

	/** Couleur d'une raret\u00e9 (Primordial : arc-en-ciel qui tourne toutes les 3 s). */
	public static int rarityColor(int rarity) {
		// Rarity 7 has no fixed color: the hue cycles with the wall clock over three seconds, so
		// at a millisecond count of 1500 modulo 3000 the hue is 0.5.
		if (rarity == 7) {
			var hue = (System.currentTimeMillis() % 3000L) / 3000f;
			return 0xFF000000 | java.awt.Color.HSBtoRGB(hue, 0.55f, 1f);
		}
		// Clamping makes out-of-range values fall back to an edge color instead of throwing: -1
		// reads entry 0, and 9 reads entry 7.
		return RARITY_COLORS[Math.clamp(rarity, 0, 7)];
	}
	/**
	 * Indexed by a copy's fin value, 0 to 2; formatNotes clamps before indexing.
	 */
	public static final String[] VARIANT_NAMES = {"Normale", "Full Art", "Secrète dorée"};
	/**
	 * One entry per rarity index 0 to 7. Since rarityColor returns early for 7, the last entry is
	 * only reached by clamped values above 7.
	 */
	private static final int[] RARITY_COLORS = {0xFFA8AEB5, 0xFF4FA3FF, 0xFFB45CFF, 0xFFFFC23D, 0xFFFF4FD8, 0xFF5CF2FF, 0xFF8A3CFF, 0xFFFFFFFF};
	/** Valeur de poussière d'un exemplaire, par raret\u00e9 (Commune 1 \u2192 Primordial 800). */
	public static final int[] RARITY_VALUES = {1, 3, 8, 20, 50, 120, 300, 800};
	/** Multiplicateurs de poussière par variante (Full Art x3, Secrète x10). */
	public static final int[] VARIANT_MULTIPLIERS = {1, 3, 10};
	/** Délai fixe avant qu'une mise en vente à durée fixe quitte le marché. */
	public static final int FIXED_SALE_DAYS = 3;
	/** Durée d'une enchère. */
	public static final int AUCTION_HOURS = 24;
	public static final String[] SCARCITY_LABELS = {"", "Très courante", "Courante", "Peu courante", "Rare", "Très rare", "Introuvable"};
	/**
	 * A LinkedHashMap so iteration follows the insertion order of the static block below, unlike
	 * WORLD_NAMES, whose Map.of order is unspecified.
	 */
	public static final Map<String, String> CATEGORIES = new LinkedHashMap<>();
	/**
	 * Immutable; the keys are the world strings that nextWorld cycles through, plus "special".
	 */
	public static final Map<String, String> WORLD_NAMES = Map.of(
			"overworld", "Overworld", "nether", "Nether", "end", "End", "heavens", "Heavens", "special", "Spéciale");
	static {
		// Insertion order here is the order any iteration over CATEGORIES yields.
		CATEGORIES.put("blocs", "Blocs");
		CATEGORIES.put("objets", "Objets");
		CATEGORIES.put("creatures", "Créatures");
		CATEGORIES.put("zalsato", "Zalsato");
		CATEGORIES.put("effets", "Effets");
		CATEGORIES.put("tableaux", "Tableaux");
		CATEGORIES.put("lieux", "Lieux");
		CATEGORIES.put("evenements", "Événements");
		CATEGORIES.put("special", "Spéciale");
	}

	/**
	 * All members are static, so the class is never instantiated.
	 */
	private Tcg() {
	}

	/** Clé d'indexation d'un exemplaire (8 raretés \u00d7 3 variantes). */
	public static int slotKey(int rarity, int variant) {
		// Returns exactly the slotIndex value, so keys and array indices are interchangeable.
		return slotIndex(rarity, variant);
	}

	/** Case d'un exemplaire dans le tableau de 24 d'une carte (8 raretés \u00d7 3 variantes). */
	public static int slotIndex(int rarity, int variant) {
		// Each rarity owns three consecutive cells, so rarity 3 with variant 1 gives 3 * 3 + 1 =
		// 10, and the range is 0 to 23. Both inputs are clamped, so rarity 9 with variant 5 lands
		// in cell 23 rather than throwing.
		return Math.clamp(rarity, 0, 7) * 3 + Math.clamp(variant, 0, 2);
	}

	// ==================================================================================
	// Catalogue (cards.txt)
	// ==================================================================================

	public record Card(String id, int stars, String collection, String fixedName, String tex,
					   int texW, int texH, String world, int index) {
	}

	/**
	 * Null until the first cards() call; loadCards publishes an unmodifiable list once and never
	 * replaces it.
	 */
	private static List<Card> cardList;
	/**
	 * Filled in the same pass as the list. If two lines share an id, both stay in the list but the
	 * later one wins here.
	 */
	private static final Map<String, Card> cardsById = new HashMap<>();

	/**
	 * The unsynchronized null check makes later calls cheap. The second check inside synchronized
	 * loadCards keeps two racing first callers from loading twice.
	 */
	public static List<Card> cards() {
		if (cardList == null) {
			loadCards();
		}
		return cardList;
	}

	/**
	 * Forces the catalogue to load first, so a lookup made before any screen opened still finds
	 * the card; unknown ids give null.
	 */
	public static Card cardById(String id) {
		cards();
		return cardsById.get(id);
	}

	/**
	 * Each kept line must have at least seven ';' fields: id, stars, collection, fixed name,
	 * texture, size and world.
	 */
	private static synchronized void loadCards() {
		if (cardList != null) {
			return;
		}
		var out = new ArrayList<Card>();
		// If the resource is absent the stream is null and the catalogue ends up empty rather than
		// failing.
		try (var in = Tcg.class.getResourceAsStream("/assets/zalsato_qol/tcg/cards.txt")) {
			if (in != null) {
				var reader = new java.io.BufferedReader(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
				String line;
				while ((line = reader.readLine()) != null) {
					// The -1 limit keeps trailing empty fields, so a line ending in ';' still
					// counts all its columns. Shorter lines are skipped silently.
					var f = line.split(";", -1);
					if (f.length < 7) {
						continue;
					}
					int texW = 16, texH = 16;
					// A size field such as "32x16" sets texW 32 and texH 16. A field without an x
					// keeps the 16x16 default, and a malformed number throws into the catch below.
					if (f[5].contains("x")) {
						var dims = f[5].split("x");
						texW = Integer.parseInt(dims[0]);
						texH = Integer.parseInt(dims[1]);
					}
					// The card's index is its position in the list, so cards().get(card.index())
					// returns the card itself.
					var card = new Card(f[0], Integer.parseInt(f[1]), f[2], f[3], f[4], texW, texH, f[6], out.size());
					out.add(card);
					cardsById.put(card.id(), card);
				}
			}
		} catch (Exception e) {
			// Any exception stops reading, but the cards parsed before it are kept, because the
			// list is still published below.
			ErrorReporter.report("Tcg.load", e);
		}
		// Published last and unmodifiable, so callers can share it but never add to it.
		cardList = Collections.unmodifiableList(out);
	}

	/** Noms affichés, vidés quand la langue change. */
	private static final Map<String, String> nameCache = new HashMap<>();
	/**
	 * Starts empty, so the first call records the current language. Each later change empties
	 * nameCache, so names are translated again.
	 */
	private static String lastLanguage = "";

	/** Nom affiché d'une carte (repli sur l'identifiant si la traduction est introuvable). */
	public static String displayName(Card card) {
		// A non-empty fixed name from the catalogue is returned directly and never cached.
		if (!card.fixedName().isEmpty()) {
			return card.fixedName();
		}
		var manager = Minecraft.getInstance().getLanguageManager();
		var language = manager.getSelected();
		// Comparing against the selected language on every call is what invalidates cached names
		// after the player switches language.
		if (!language.equals(lastLanguage)) {
			nameCache.clear();
			lastLanguage = language;
		}
		// Prefixes are tried in order: "fx:" reads an effect translation key, "pt:" a painting
		// title key, "mob:" the entity type's description, and anything else the hover name of
		// stackOf(card).
		return nameCache.computeIfAbsent(card.id(), id -> {
			try {
				if (card.id().startsWith("fx:")) {
					return Component.translatable("effect.minecraft." + card.tex()).getString();
				}
				if (card.id().startsWith("pt:")) {
					return Component.translatable("painting.minecraft." + card.tex() + ".title").getString();
				}
				if (card.id().startsWith("mob:")) {
					return entityTypeOf(card).getDescription().getString();
				}
				return stackOf(card).getHoverName().getString();
			} catch (Exception e) {
				// Any failure in the lookup caches the raw id as the name, so the failure is not
				// retried until the language changes.
				return card.id();
			}
		});
	}

	public static Item itemOf(Card card) {
		// Resolves the whole id in the default namespace, so it only suits plain item ids such as
		// "diamond".
		return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(card.id()));
	}

	/** Type d'entité d'une carte de créature ({@code mob:id} ou variante {@code mv:type_variante}). */
	public static EntityType<?> entityTypeOf(Card card) {
		// Ids starting with "mv:" resolve through mobKind. Others drop their first four
		// characters, so "mob:zombie" becomes "zombie".
		if (card.id().startsWith("mv:")) {
			return BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace(mobKind(card)));
		}
		return BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace(card.id().substring(4)));
	}

	/** Type de créature d'une carte ({@code mv:wolf_pale} → {@code wolf}). */
	public static String mobKind(Card card) {
		// Drops the three-character "mv:" prefix and keeps the text before the first underscore.
		// The body must contain an underscore, otherwise substring receives -1 and throws.
		var body = card.id().substring(3);
		return body.substring(0, body.indexOf('_'));
	}

	public static String mobVariant(Card card) {
		// Keeps everything after the first underscore: "mv:wolf_pale" gives "pale", and
		// "mv:villager_armorer" gives "armorer".
		var body = card.id().substring(3);
		return body.substring(body.indexOf('_') + 1);
	}

	/** Applique la variante d'une carte à une entité fraîche : profession de villageois, pelage… */
	private static void applyVariant(Card card, LivingEntity entity, Minecraft minecraft) {
		// Needs minecraft.level to be non-null; the only caller, livingEntityOf, checks this
		// first.
		var variant = mobVariant(card);
		var access = minecraft.level.registryAccess();
		switch (mobKind(card)) {
			case "villager" -> {
				// The profession is looked up in the current level's registry, so it matches what
				// the world knows. The villager is also set to level 5.
				var profession = access.lookupOrThrow(net.minecraft.core.registries.Registries.VILLAGER_PROFESSION)
						.get(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.VILLAGER_PROFESSION,
								Identifier.withDefaultNamespace(variant)));
				// An unknown profession name, or an entity that is not a Villager, leaves the
				// entity unchanged.
				if (profession.isPresent() && entity instanceof net.minecraft.world.entity.npc.villager.Villager villager) {
					villager.setVillagerData(villager.getVillagerData().withProfession(profession.get()).withLevel(5));
				}
			}
			// Les variantes de ces mobs passent par les données d'un spawn egg.
			case "wolf" -> {
				// A variant key missing from the registry leaves the wolf at its default look.
				var variantKey = access.lookupOrThrow(net.minecraft.core.registries.Registries.WOLF_VARIANT)
						.get(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.WOLF_VARIANT,
								Identifier.withDefaultNamespace(variant)));
				if (variantKey.isPresent()) {
					var egg = new ItemStack(net.minecraft.world.item.Items.WOLF_SPAWN_EGG);
					egg.set(net.minecraft.core.component.DataComponents.WOLF_VARIANT, variantKey.get());
					entity.applyComponentsFromItemStack(egg);
				}
			}
			case "cat" -> {
				// Same spawn-egg route as the wolf, through the cat variant registry.
				var variantKey = access.lookupOrThrow(net.minecraft.core.registries.Registries.CAT_VARIANT)
						.get(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.CAT_VARIANT,
								Identifier.withDefaultNamespace(variant)));
				if (variantKey.isPresent()) {
					var egg = new ItemStack(net.minecraft.world.item.Items.CAT_SPAWN_EGG);
					egg.set(net.minecraft.core.component.DataComponents.CAT_VARIANT, variantKey.get());
					entity.applyComponentsFromItemStack(egg);
				}
			}
			case "axolotl" -> {
				// valueOf throws for an unknown name. livingEntityOf catches that, and because it
				// assigned the entity before calling here, the plain axolotl is cached without the
				// variant.
				var egg = new ItemStack(net.minecraft.world.item.Items.AXOLOTL_SPAWN_EGG);
				egg.set(net.minecraft.core.component.DataComponents.AXOLOTL_VARIANT,
						net.minecraft.world.entity.animal.axolotl.Axolotl.Variant.valueOf(variant.toUpperCase(java.util.Locale.ROOT)));
				entity.applyComponentsFromItemStack(egg);
			}
			// Other kinds get no variant applied.
			default -> {
			}
		}
	}

	/**
	 * Keeps both true and false answers. Nothing in this class clears it, so the answer lasts for
	 * the session.
	 */
	private static final Map<String, Boolean> nexoItemCache = new HashMap<>();

	/** Le pack de ressources fournit-il le modèle {@code nexo:items/<model>.json} ? (mis en cache) */
	private static boolean hasNexoItem(String model) {
		// Checks for the resource nexo:items/<model>.json. Any exception from the resource manager
		// counts as absent.
		return nexoItemCache.computeIfAbsent(model, id -> {
			try {
				return Minecraft.getInstance().getResourceManager()
						.getResource(Identifier.fromNamespaceAndPath("nexo", "items/" + id + ".json")).isPresent();
			} catch (Exception e) {
				return false;
			}
		});
	}

	/**
	 * Keyed by card id, including the paper fallback after a failure. Nothing in this class clears
	 * it.
	 */
	private static final Map<String, ItemStack> stackCache = new HashMap<>();

	/** ItemStack représentant une carte (mis en cache). */
	public static ItemStack stackOf(Card card) {
		return stackCache.computeIfAbsent(card.id(), id -> {
			try {
				// "special:" cards show a player head whose profile is built, unresolved, from the
				// card's fixed name.
				if (id.startsWith("special:")) {
					// Carte spéciale : la tête du joueur nommé.
					var stack = new ItemStack(net.minecraft.world.item.Items.PLAYER_HEAD);
					stack.set(net.minecraft.core.component.DataComponents.PROFILE,
							net.minecraft.world.item.component.ResolvableProfile.createUnresolved(card.fixedName()));
					return stack;
				}
				if (id.startsWith("mob:")) {
					// "mob:zombie" maps to the item "zombie_spawn_egg".
					return new ItemStack(BuiltInRegistries.ITEM.getValue(
							Identifier.withDefaultNamespace(id.substring(4) + "_spawn_egg")));
				}
				// Variant cards reuse their kind's egg, so "mv:wolf_pale" shows "wolf_spawn_egg".
				if (id.startsWith("mv:")) {
					return new ItemStack(BuiltInRegistries.ITEM.getValue(
							Identifier.withDefaultNamespace(mobKind(card) + "_spawn_egg")));
				}
				// These specific "mr:" prefixes must be tested before the generic "mr:" branch
				// below, or they would become amethyst shards.
				if (id.startsWith("mr:pk_") || id.startsWith("mr:skin_")) {
					// Pioches et skins : modèle Nexo s'il est présent.
					var stack = new ItemStack(net.minecraft.world.item.Items.NETHERITE_PICKAXE);
					// The Nexo model is applied only when hasNexoItem finds it; otherwise a plain
					// netherite pickaxe is shown.
					if (hasNexoItem(card.tex())) {
						stack.set(net.minecraft.core.component.DataComponents.ITEM_MODEL,
								Identifier.fromNamespaceAndPath("nexo", card.tex()));
					}
					return stack;
				}
				// Effets, tableaux et lieux : objet de repli.
				if (id.startsWith("fx:")) {
					return new ItemStack(Items.POTION);
				}
				if (id.startsWith("pt:")) {
					return new ItemStack(Items.PAINTING);
				}
				if (id.startsWith("lx:")) {
					return new ItemStack(Items.FILLED_MAP);
				}
				if (id.startsWith("mr:")) {
					return new ItemStack(Items.AMETHYST_SHARD);
				}
				// Any other id is treated as a vanilla item id. Exceptions anywhere above yield,
				// and cache, a paper stack.
				return new ItemStack(itemOf(card));
			} catch (Exception e) {
				return new ItemStack(Items.PAPER);
			}
		});
	}

	/** Entités des cartes de créature, vidées quand on quitte le monde. */
	private static final Map<String, LivingEntity> entityCache = new HashMap<>();

	/**
	 * Entité vivante d'une carte de créature, créée une fois par carte et mise en cache ; null hors
	 * d'un monde, pour une autre carte, ou si la création échoue.
	 */
	public static LivingEntity livingEntityOf(Card card) {
		// Returns null without caching when no level is loaded or when the id is neither "mob:"
		// nor "mv:".
		var minecraft = Minecraft.getInstance();
		if (minecraft.level == null || (!card.id().startsWith("mob:") && !card.id().startsWith("mv:"))) {
			return null;
		}
		// containsKey rather than a null test, so a creation that failed and cached null is not
		// retried on every frame.
		if (entityCache.containsKey(card.id())) {
			return entityCache.get(card.id());
		}
		LivingEntity entity = null;
		try {
			// Types that do not create a LivingEntity leave entity null. Throwable is caught so
			// errors from the game's entity code cannot escape to the renderer.
			if (entityTypeOf(card).create(minecraft.level, net.minecraft.world.entity.EntitySpawnReason.LOAD) instanceof LivingEntity living) {
				entity = living;
				if (card.id().startsWith("mv:")) {
					applyVariant(card, living, minecraft);
				}
			}
		} catch (Throwable e) {
			ErrorReporter.report("Tcg.livingEntity", e);
		}
		// Cached even when null. The tick handler in init empties the cache once the level is
		// gone, because the entities belong to that world.
		entityCache.put(card.id(), entity);
		return entity;
	}

	/** Textures de cartes Zalsato présentes dans les ressources (mis en cache). */
	private static final Map<String, Boolean> textureCache = new HashMap<>();

	/**
	 * Texture propre à une carte, ou null (la carte se dessine alors avec son item). Pour les
	 * cartes Zalsato, seulement si la ressource existe.
	 */
	public static Identifier textureOf(Card card) {
		// "ev:" and "lx:" cards use textures under this mod's namespace. They are not checked for
		// existence, unlike "mr:" cards below.
		if (card.id().startsWith("ev:")) {
			return Identifier.fromNamespaceAndPath("zalsato_qol", "textures/tcg/ev/" + card.tex() + ".png");
		}
		if (card.id().startsWith("lx:")) {
			return Identifier.fromNamespaceAndPath("zalsato_qol", "textures/tcg/lx/" + card.tex() + ".png");
		}
		if (card.id().startsWith("fx:")) {
			// "fx:" and "pt:" cards point at the game's own mob effect and painting textures,
			// named by the card's tex field.
			return Identifier.withDefaultNamespace("textures/mob_effect/" + card.tex() + ".png");
		}
		if (card.id().startsWith("pt:")) {
			return Identifier.withDefaultNamespace("textures/painting/" + card.tex() + ".png");
		}
		// "mr:" cards with a non-empty tex get a texture under the "zalsato" namespace only if the
		// resource manager finds it. Otherwise null tells the caller to draw the card's item.
		if (card.id().startsWith("mr:") && !card.tex().isEmpty()) {
			var id = Identifier.fromNamespaceAndPath("zalsato", "textures/items/" + card.tex() + ".png");
			// Cached by tex name rather than card id, so cards sharing a texture share one lookup.
			return textureCache.computeIfAbsent(card.tex(), t -> {
				try {
					return Minecraft.getInstance().getResourceManager().getResource(id).isPresent();
				} catch (Exception e) {
					return false;
				}
			}) ? id : null;
		}
		return null;
	}

	/**
	 * One SoundEvent per short name, created on first use and reused afterwards.
	 */
	private static final Map<String, SoundEvent> soundCache = new HashMap<>();

	public static void playSound(String sound, float volume, float pitch) {
		// The sounds setting in Save silences every call made through here, including pull, bid
		// and trade sounds.
		if (!isSoundsEnabled()) {
			return;
		}
		try {
			// A short name such as "epic" becomes the sound id zalsato_qol:tcg.epic.
			var event = soundCache.computeIfAbsent(sound,
					key -> SoundEvent.createVariableRangeEvent(
							Identifier.fromNamespaceAndPath("zalsato_qol", "tcg." + key)));
			Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, volume, pitch));
		} catch (Exception e) {
			// A failure is only reported; the sound is skipped and the caller continues.
			ErrorReporter.report("Tcg.play", e);
		}
	}

	/**
	 * Son d'une carte obtenue : « creator » pour une carte à 6 étoiles ou plus, sinon selon la
	 * raret\u00e9 (Commune muette).
	 */
	public static void playPullSound(Card card, int rar) {
		// Cards of six stars or more always get "creator", whatever their rarity. Otherwise rarity
		// picks the sound: for example, rar 5 plays "mythic" at volume 1.12. Rarity 0 and values
		// outside 1 to 7 play nothing.
		if (card != null && card.stars() >= 6) {
			playSound("creator", 1f, 1f);
		} else if (rar == 7) {
			playSound("primordial", 1f, 1f);
		} else if (rar == 6) {
			playSound("mythic", 0.8f, 1f);
		} else if (rar == 5) {
			playSound("mythic", 1.12f, 1f);
		} else if (rar == 4) {
			playSound("mythic", 1f, 0.9f);
		} else if (rar == 3) {
			playSound("legend", 1f, 0.9f);
		} else if (rar == 2) {
			playSound("epic", 1f, 0.8f);
		} else if (rar == 1) {
			playSound("rare", 1f, 0.8f);
		}
	}

	// ==================================================================================
	// Profil joueur et collection (site)
	// ==================================================================================

	public record PlayerState(int stock, int max, long nextMs, long at, int blocks, int blocksPer,
							  int golden, int pity, int dust, int opened, int gold, int jetons) {
	}

	/**
	 * fin is the variant index 0 to 2, and isNew comes from the site's reply.
	 */
	public record Pull(Card card, int rar, int fin, boolean isNew) {
	}

	/** Un exemplaire possédé (carte + raret\u00e9 + variante). */
	public record CardCopy(Card card, int rar, int fin) {
	}

	/** Profil consulté : cartes trouvées, vitrine, dos et titre équipés. */
	public record Profile(String name, int found, List<CardCopy> showcase, String back, String title, int rating) {
	}

	/** Échange entre deux joueurs. status : 0 en attente, 1 accepté. */
	public record Trade(long id, String from, String to, boolean mine,
						List<CardCopy> give, List<CardCopy> want, int status, long expires, long done) {
	}

	/**
	 * value is the board's metric for that row, read from the site's "v" field.
	 */
	public record RankRow(String name, long value) {
	}

	/**
	 * place and mine are 0 when the site sends them null or omits them. players falls back to the
	 * row count.
	 */
	public record Leaderboard(List<RankRow> rows, int place, long mine, int players) {
	}

	/** Un pack en attente sur l'étagère. */
	public record Pack(long id, String name, List<CardCopy> cards, int best, long leftMs, long at, String back) {
	}

	/**
	 * at is the local time of receipt, used like Pack.at to count nextMs down locally.
	 */
	public record Board(int energy, int max, long nextMs, long at, List<Pack> packs) {
	}

	/** Résultat d'un pick : cartes du pack + carte gagnée. */
	public record PickResult(List<CardCopy> cards, CardCopy got, boolean isNew, String back) {
	}

	/** Une quête. */
	public record Quest(String kind, String text, int goal, int prog, int reward, boolean done) {
	}

	/** Un succès, avec ce qu'il débloque (dos, titre). */
	public record Achievement(String id, String name, String desc, boolean done, int prog, int goal,
							  String back, String title, String sub) {
	}

	/** Quêtes, cosmétiques, succès et saison en cours. */
	public record Season(List<Quest> quests, boolean bonus, long resetMs, long at,
						 String back, String title, List<String> backs, List<String> titles,
						 List<Achievement> ach, String seasonName, int seasonPts, long seasonEndsMs) {
	}

	/** Une mise en vente : prix fixe ou enchère (meilleure offre + mise minimale). */
	public record Listing(long id, CardCopy slot, boolean auction, int price,
						  int bid, int bids, String seller, boolean mine, boolean lead,
						  long leftMs, long at, long created) {

		/** Mise minimale pour d\u00e9passer l'offre actuelle (+5 %). */
		public int need() {
			// A fixed-price listing needs exactly its price. An auction without bids needs its
			// starting price. Otherwise it needs the bid plus 5 % rounded up, at least 1: a bid of
			// 100 needs 105, and a bid of 10 needs 11.
			if (!auction) {
				return price;
			}
			return bids == 0 ? price : bid + Math.max(1, (int) Math.ceil(bid * 0.05));
		}

		/** Temps restant \u00e0 l'horloge locale (sans attendre un re-sondage). */
		public long left() {
			// Subtracts the time elapsed since the snapshot: with leftMs 60000 received 15 s ago,
			// 45000 remains. The result is floored at 0 once it has expired.
			return Math.max(0, leftMs - (System.currentTimeMillis() - at));
		}
	}

	/**
	 * avg is the average price and n the count behind it, stored per marketAverageKey.
	 */
	public record Average(int avg, int n) {
	}

	/**
	 * hot and hotN, and big, bigPrice and bigBuyer, are parallel lists filled together in
	 * loadMarket, so equal indices describe the same entry.
	 */
	public record Market(List<Listing> listings, Map<String, Average> avg, List<CardCopy> hot,
						 List<Integer> hotN, List<CardCopy> big, List<Integer> bigPrice,
						 List<String> bigBuyer, int max, List<Want> wants, int wantMax) {
	}

	/** Une demande d'achat : une carte recherchée, au prix proposé (les jetons sont bloqués). */
	public record Want(long id, CardCopy slot, int price, String name, boolean mine, long leftMs, long at) {

		/**
		 * Same local countdown as Listing.left, floored at 0.
		 */
		public long left() {
			return Math.max(0, leftMs - (System.currentTimeMillis() - at));
		}
	}

	/** Statistiques de prix d'un exemplaire au marché. */
	public record PriceStats(CardCopy slot, int n, int avg, int lo, int hi, int lowest, int cap, List<long[]> sales) {
	}

	/**
	 * status and sold are kept as the site sends them. at is a site timestamp, not a local receipt
	 * time.
	 */
	public record HistoryEntry(CardCopy slot, int price, int status, boolean sold, String other, boolean auction, long at) {
	}

	/**
	 * Built only by loadMine.
	 */
	public record MyListings(List<Listing> active, List<HistoryEntry> history) {
	}

	/** Une carte d'un camp dans une manche de duel. */
	public record DuelSide(CardCopy slot, int base, int power, int adv, boolean miss) {
	}

	/**
	 * winner is kept as the site's integer "w" value.
	 */
	public record DuelRound(String terrain, String terrainDesc, DuelSide a, DuelSide b, int winner) {
	}

	/** Résultat d'un duel pour l'écran de combat : les manches, l'enjeu, et le décor du camp adverse. */
	public record FightResult(boolean won, List<DuelRound> rounds, int sa, int sb,
							  String rule, int dust, int delta, int rating,
							  String opp, String oppBack, String oppTitle) {
	}

	/** Un duel de l'historique. */
	public record DuelRecord(String vs, boolean attack, boolean won, String score, int delta, long at) {
	}

	/** État des duels : deck, classement, règle du jour et historique. */
	public record DuelInfo(List<CardCopy> deck, int rating, int wins, int duels, int today, int max,
						   String ruleName, String ruleDesc, int pool, int avail, long nextMs, long at,
						   List<DuelRecord> history, String ruleId) {
	}

	// ==================================================================================
	// État du jeu, synchronisé avec le site
	// ==================================================================================

	private static volatile PlayerState playerState;
	/**
	 * Maps a card id to its 24 counts indexed by slotIndex. Every update in this class builds a
	 * new map, with new or cloned arrays, before assigning it, so a reader holding the old map
	 * never sees it change.
	 */
	private static volatile Map<String, int[]> collection = Map.of();
	/**
	 * Set once the first state carrying "cards" has been parsed; it stays false until then, even
	 * though collection is an empty map.
	 */
	private static volatile boolean collectionLoaded;
	private static volatile String lastError = "";
	/**
	 * Set by runAction while a collection gesture runs; further gestures are dropped until it
	 * clears.
	 */
	private static volatile boolean busy;
	/**
	 * pingLoop skips its work until the wall clock passes this value.
	 */
	private static volatile long nextPingAt;
	/** Dernière synchronisation du profil. */
	private static volatile long meFetchedAt;
	/** Cartes du dernier pack, lues par l'écran. */
	private static volatile List<Pull> pendingPulls;
	/**
	 * Taken from the "golden" flag of the last openPacks reply.
	 */
	private static volatile boolean goldenPending;
	/** Message court affiché dans les écrans du hub («+320 poussière», erreurs). */
	private static volatile String message = "";
	/**
	 * getMessage hides the message four seconds after this time.
	 */
	private static volatile long messageAt;
	public static volatile Runnable onPackOpened;
	public static volatile Runnable onStateChanged;

	/**
	 * -1 means not yet known, which keeps applyState from announcing a full-energy notification on
	 * the very first reading.
	 */
	private static volatile int energy = -1;
	/**
	 * Mirrors the number of packs on the board, from a state's "board" field or a full board
	 * reload.
	 */
	private static volatile int packCount;
	/** Demandes d'achat qu'on peut honorer avec ce qu'on possède. */
	private static volatile int wants;
	/** Événement en cours (vide s'il n'y en a pas). */
	private static volatile String eventName = "";
	/**
	 * Updated only together with eventName, and kept when no event is present.
	 */
	private static volatile String eventTo = "";

	public static PlayerState getPlayerState() {
		return playerState;
	}

	public static Map<String, int[]> getCollection() {
		return collection;
	}

	public static boolean isCollectionLoaded() {
		return collectionLoaded;
	}

	public static String error() {
		return lastError;
	}

	public static boolean isBusy() {
		return busy;
	}

	public static List<Pull> takePendingPulls() {
		// One-shot hand-off: the first caller gets the list, and later calls get null until
		// openPacks publishes another.
		var pulls = pendingPulls;
		pendingPulls = null;
		return pulls;
	}

	public static boolean isGoldenPending() {
		return goldenPending;
	}

	public static String getMessage() {
		// A message set at time t is returned until t + 3999 ms, then reads as empty.
		return System.currentTimeMillis() - messageAt < 4000 ? message : "";
	}

	public static void setMessage(String text) {
		message = text;
		messageAt = System.currentTimeMillis();
	}

	/** Nombre total de cartes possédé pour un id (toutes raretés/variantes). */
	public static int totalIn(Map<String, int[]> data, String id) {
		// Works on any collection-shaped map, including the visited and partner maps. It sums all
		// 24 cells, so it counts copies, not distinct slots.
		var slots = data.get(id);
		if (slots == null) {
			return 0;
		}
		int total = 0;
		for (int v : slots) {
			total += v;
		}
		return total;
	}

	/** Nombre d'exemplaires possédés à une raret\u00e9/variante précise. */
	public static int countAt(Map<String, int[]> data, String id, int rarity, int variant) {
		var slots = data.get(id);
		// A missing id counts as 0. The cell is chosen by the clamped slotIndex.
		return slots == null ? 0 : slots[slotIndex(rarity, variant)];
	}

	/** Raret\u00e9 la plus haute possédée pour un id, ou -1. */
	public static int highestRarity(Map<String, int[]> data, String id) {
		var slots = data.get(id);
		if (slots == null) {
			return -1;
		}
		// Scans from rarity 7 downward and returns at the first rarity with any variant owned. A
		// card owned only as a rarity 2 Full Art gives 2.
		for (int r = 7; r >= 0; r--) {
			for (int f = 0; f < 3; f++) {
				if (slots[slotIndex(r, f)] > 0) {
					return r;
				}
			}
		}
		return -1;
	}

	/** Meilleure variante possédée pour un id (0 normale, 1 Full Art, 2 Secrète). */
	public static int highestVariant(Map<String, int[]> data, String id) {
		var slots = data.get(id);
		if (slots == null) {
			return 0;
		}
		// Tests variant 2 first, then variant 1, across every rarity. A result of 0 is also
		// returned for an id not owned at all, so it does not prove ownership.
		for (int f = 2; f >= 1; f--) {
			for (int r = 0; r < 8; r++) {
				if (slots[slotIndex(r, f)] > 0) {
					return f;
				}
			}
		}
		return 0;
	}

	public static int totalOwned(String id) {
		// Same sum as totalIn, but always on the player's own collection.
		var slots = collection.get(id);
		if (slots == null) {
			return 0;
		}
		int total = 0;
		for (int c : slots) {
			total += c;
		}
		return total;
	}

	public static int ownedAt(String id, int rarity, int variant) {
		var slots = collection.get(id);
		// Same as countAt on the player's own collection.
		return slots == null ? 0 : slots[slotIndex(rarity, variant)];
	}

	public static int highestRarityOwned(String id) {
		var slots = collection.get(id);
		if (slots == null) {
			return -1;
		}
		// Same downward scan as highestRarity on the player's own collection; -1 when nothing is
		// owned.
		for (int r = 7; r >= 0; r--) {
			for (int f = 0; f < 3; f++) {
				if (slots[slotIndex(r, f)] > 0) {
					return r;
				}
			}
		}
		return -1;
	}

	public static int highestVariantOwned(String id) {
		var slots = collection.get(id);
		if (slots == null) {
			return 0;
		}
		// Same as highestVariant on the player's own collection.
		for (int f = 2; f >= 1; f--) {
			for (int r = 0; r < 8; r++) {
				if (slots[slotIndex(r, f)] > 0) {
					return f;
				}
			}
		}
		return 0;
	}

	/** Au moins un exemplaire à chacune des 8 raretés ? */
	public static boolean hasAllRarities(String id) {
		var slots = collection.get(id);
		if (slots == null) {
			return false;
		}
		for (int r = 0; r < 8; r++) {
			// A rarity counts as present when any of its three variant cells is non-zero.
			if (slots[slotIndex(r, 0)] + slots[slotIndex(r, 1)] + slots[slotIndex(r, 2)] == 0) {
				return false;
			}
		}
		return true;
	}

	/** Nombre de cases Full Art et Secrète possédées. */
	public static int ownedSpecialVariantSlots(String id) {
		var slots = collection.get(id);
		if (slots == null) {
			return 0;
		}
		int n = 0;
		for (int r = 0; r < 8; r++) {
			// Counts distinct Full Art and Secret cells, not copies, so the result is between 0
			// and 16.
			for (int f = 1; f < 3; f++) {
				if (slots[slotIndex(r, f)] > 0) {
					n++;
				}
			}
		}
		return n;
	}

	/** Poussière rendue par un exemplaire recyclé. */
	public static int dustValue(Card card, int rarity, int variant) {
		// The rarity index is not clamped, so a value outside 0 to 7 throws. A 2-star Légendaire
		// Full Art gives 20 * 2 * 3 = 120.
		return RARITY_VALUES[rarity] * card.stars() * VARIANT_MULTIPLIERS[Math.clamp(variant, 0, 2)];
	}

	/** Coût en poussière pour fabriquer une carte à la raret\u00e9 visée. */
	public static int craftCost(Card card, int rarity) {
		// Five times the normal-variant dust value: a 2-star Légendaire costs 20 * 2 * 5 = 200.
		return RARITY_VALUES[rarity] * card.stars() * 5;
	}

	/** Valeur totale de tous les doublons recyclables. */
	public static int totalDustValue() {
		// Keeps one copy per cell and values the rest, skipping unknown ids and cards of six stars
		// or more. Four normal Rare copies of a 2-star card add 3 * 3 * 2 * 1 = 18.
		int total = 0;
		for (var entry : collection.entrySet()) {
			var card = cardById(entry.getKey());
			if (card != null && card.stars() < 6) {
				for (int r = 0; r < 8; r++) {
					for (int f = 0; f < 3; f++) {
						int count = entry.getValue()[slotIndex(r, f)];
						if (count > 1) {
							total += (count - 1) * dustValue(card, r, f);
						}
					}
				}
			}
		}
		return total;
	}

	// ==================================================================================
	// Requêtes au site
	// ==================================================================================

	private static String apiVersion() {
		// Version string sent with every request to the site.
		return ModInfo.getCurrentVersion();
	}

	/** {@code GET} : la version du mod va en paramètre. {@code POST} : dans le corps. */
	private static JsonObject request(String method, String path, JsonObject body) throws Exception {
		// The token is read before the call. On a 401 it is cleared below, so the next request
		// starts without it.
		var token = IdleOnline.getToken();
		if (body != null) {
			body.addProperty("v", apiVersion());
		}
		// GET requests carry the version in the query: "/tcg/board" becomes "/tcg/board?v=…", and
		// "/tcg/top?by=x" gets "&v=…" instead. POST bodies received it as the "v" property just
		// above.
		var response = IdleOnline.request(method,
				method.equals("GET") ? path + (path.contains("?") ? "&" : "?")
						+ "v=" + java.net.URLEncoder.encode(apiVersion(), StandardCharsets.UTF_8) : path,
				body == null ? null : body.toString(), token);
		// The exception text is French because runTask and runAction show it to the player as is.
		if (response.statusCode() == 401) {
			IdleOnline.clearToken();
			throw new IllegalStateException("connexion au site à refaire, réessaie dans un instant");
		}
		// The body is parsed before the status check so an error reply's "error" field can be
		// shown. A body that is not a JSON object throws from Gson instead.
		var data = JsonParser.parseString(response.body()).getAsJsonObject();
		if (response.statusCode() != 200) {
			throw new IllegalStateException(data.has("error") ? data.get("error").getAsString()
					: "site indisponible (" + response.statusCode() + ")");
		}
		return data;
	}

	public static int energy() {
		return energy;
	}

	public static int getPackCount() {
		return packCount;
	}

	/** Un pack est-il prêt à être ouvert ? */
	public static boolean hasPacks() {
		// True only when both energy and the board's pack count are positive. An unknown energy of
		// -1 reads as false.
		return energy > 0 && packCount > 0;
	}

	public static int getWants() {
		return wants;
	}

	public static String getEventName() {
		return eventName;
	}

	public static String getEventTo() {
		return eventTo;
	}

	/** Met à jour l'état (pings, ouverture, fusion, poussière). */
	public static void applyState(JsonObject state) {
		// The "wp" field carries the energy value. Energy and packCount are written only when it
		// is present.
		if (state.has("wp")) {
			int wp = state.get("wp").getAsInt();
			// When "board" is absent, the current packCount is kept so the comparison below uses
			// the last known value.
			int boardPacks = state.has("board") ? state.get("board").getAsInt() : packCount;
			// L'énergie vient d'atteindre 3 alors que des packs attendent : on prévient.
			if (energy >= 0 && energy < 3 && wp >= 3 && boardPacks > 0 && getSave().notify) {
				// This runs on worker or ping threads, so the toast is posted to the client
				// thread. It fires only on a rise from below 3 to 3 or more with packs waiting,
				// and the test energy >= 0 rules out the very first reading.
				Minecraft.getInstance().execute(() -> Notifications.show(Notifications.NotifyCategory.AUTRE,
						null, IdleMine.textureFor("mod_tcg"), "Pioche miracle", 0xB070FF,
						"Énergie pleine : " + boardPacks + " pack" + (boardPacks > 1 ? "s" : "")
								+ " à piocher (hub > Zalsato TCG)", false));
			}
			energy = wp;
			packCount = boardPacks;
		}
		if (state.has("wants")) {
			// Overrides the count; loadMarket later replaces it with its own tally of fillable
			// wants.
			wants = state.get("wants").getAsInt();
		}
		// The event fields change only on replies carrying "now" (ping replies). When no event
		// object is present, eventName is cleared but eventTo keeps its last value.
		if (state.has("now")) {
			if (state.has("event") && state.get("event").isJsonObject()) {
				eventName = stringOr(state.getAsJsonObject("event"), "name", "");
				eventTo = stringOr(state.getAsJsonObject("event"), "to", "");
			} else {
				eventName = "";
			}
		}
		// stock, max, nextMs, blocks, blocksPer, golden, pity, dust and opened are required, and a
		// reply missing one throws. gold and jetons default to 0. at records local receipt time
		// for countdowns.
		playerState = new PlayerState(
				state.get("stock").getAsInt(), state.get("max").getAsInt(),
				state.get("nextMs").getAsLong(), System.currentTimeMillis(),
				state.get("blocks").getAsInt(), state.get("blocksPer").getAsInt(),
				state.get("golden").getAsInt(), state.get("pity").getAsInt(),
				state.get("dust").getAsInt(), state.get("opened").getAsInt(),
				state.has("gold") ? state.get("gold").getAsInt() : 0,
				state.has("jetons") ? state.get("jetons").getAsInt() : 0);
		// Expects "id:rar:fin:n" entries joined by commas. Searching colons from the end lets ids
		// contain colons: "mob:zombie:2:0:1" gives id "mob:zombie", rar 2, fin 0 and one copy in
		// cell 6.
		if (state.has("cards")) {
			var parsed = new HashMap<String, int[]>();
			var flat = state.get("cards").getAsString();
			if (!flat.isEmpty()) {
				for (var part : flat.split(",")) {
					var i3 = part.lastIndexOf(':');
					var i2 = part.lastIndexOf(':', i3 - 1);
					var i1 = part.lastIndexOf(':', i2 - 1);
					// Requires three colons with a non-empty id before them. Other entries are
					// skipped, and a non-numeric field throws out of applyState.
					if (i1 > 0) {
						var id = part.substring(0, i1);
						int rar = Integer.parseInt(part.substring(i1 + 1, i2));
						int fin = Integer.parseInt(part.substring(i2 + 1, i3));
						int n = Integer.parseInt(part.substring(i3 + 1));
						int[] arr = parsed.computeIfAbsent(id, k -> new int[24]);
						// Repeated entries for the same cell add up instead of overwriting.
						arr[slotIndex(rar, fin)] += n;
					}
				}
			}
			// Replaces the whole map, so a copy-count change the site no longer reports disappears
			// locally too.
			collection = parsed;
			collectionLoaded = true;
			// The showcase is only re-read alongside a card list.
			if (state.has("showcase")) {
				showcaseCards = parseShowcase(state.get("showcase").getAsString());
			}
		}
		if (state.has("back")) {
			// Keeps backId in step whenever a state carries it.
			backId = state.get("back").getAsString();
		}
		// Échanges entrants : on ne prévient que quand il y en a plus qu'à l'instant d'avant.
		if (state.has("incoming")) {
			int incoming = state.get("incoming").getAsInt();
			// Only a rise triggers the reload and toast: 2 to 3 notifies, while 3 to 2 or 3 to 3
			// does not.
			if (incoming > incomingTrades) {
				// Zeroing the timestamp defeats the 20 s throttle, so the next refreshTrades
				// reloads.
				tradesFetchedAt = 0; // la liste se recharge
				if (getSave().notify) {
					Minecraft.getInstance().execute(() -> TcgRenderer.showTradeOffersToast(incoming));
				}
			}
			incomingTrades = incoming;
		}
		// Échanges proposés et réglés depuis la dernière fois : on annonce le plus récent.
		if (state.has("outDone")) {
			long seen = state.get("outDone").getAsLong();
			var save = getSave();
			// Zero means nothing has been stored yet: the first value is only recorded, so trades
			// settled before this install are never announced.
			if (save.outDone == 0) {
				save.outDone = seen; // 1re mesure : on n'annonce pas le passé
				saveSave();
			} else if (seen > save.outDone) {
				long last = save.outDone;
				save.outDone = seen;
				saveSave();
				// Runs on its own daemon thread instead of through runTask, so it is not dropped
				// while another read holds the loading flag.
				var resolver = new Thread(() -> {
					try {
						loadTrades();
						for (var trade : trades) {
							// Only the player's own proposals settled after the saved mark count;
							// status 1 is accepted and 2 is another outcome. Only the first match
							// in list order is announced.
							if (trade.mine() && trade.done() > last && (trade.status() == 1 || trade.status() == 2)) {
								boolean accepted = trade.status() == 1;
								String other = trade.to();
								Minecraft.getInstance().execute(() -> TcgRenderer.showTradeResult(other, accepted));
								if (accepted) {
									// An accepted trade changed the collection, so the profile
									// throttle is reset.
									meFetchedAt = 0; // le profil se recharge
								}
								break;
							}
						}
					} catch (Exception e) {
						ErrorReporter.report("Tcg.readState", e);
					}
				}, "ZalsatoQoL-tcg-answer");
				resolver.setDaemon(true);
				resolver.start();
			}
		}
	}

	// ==================================================================================
	// Pages communautaires (/tcg/profiles, /tcg/top, /tcg/collection)
	// ==================================================================================

	private static volatile String visitName;
	/**
	 * Filled by visit(); an empty map while no visit is shown.
	 */
	private static volatile Map<String, int[]> visitCollection = Map.of();
	private static volatile List<CardCopy> visitShowcase = List.of();
	/**
	 * Defaults to "base", the same fallback stringOr uses for a missing back.
	 */
	private static volatile String visitBack = "base";
	private static volatile String visitTitle = "";

	/** La vitrine du compte. */
	private static volatile List<CardCopy> showcaseCards = List.of();

	/**
	 * Only meaningful while getVisitName() is non-null.
	 */
	public static String getVisitBack() {
		return visitBack;
	}

	public static String getVisitTitle() {
		return visitTitle;
	}

	/** La vitrine du compte. */
	public static List<CardCopy> showcase() {
		return showcaseCards;
	}

	// ==================================================================================
	// Échanges entre joueurs
	// ==================================================================================

	private static volatile int incomingTrades;
	private static volatile List<Trade> trades = List.of();
	private static volatile long tradesFetchedAt;

	public static int getIncomingTrades() {
		return incomingTrades;
	}

	public static List<Trade> getTrades() {
		return trades;
	}

	private static volatile List<Profile> ranking = List.of();
	private static volatile long playersFetchedAt;

	/** Profils des joueurs en ligne, triés par cartes trouvées. */
	public static List<Profile> getRanking() {
		return ranking;
	}

	/** Nom du joueur dont la collection a été consultée (null = pas de visite). */
	public static String getVisitName() {
		return visitName;
	}

	public static Map<String, int[]> getVisitCollection() {
		return visitCollection;
	}

	public static List<CardCopy> getVisitShowcase() {
		return visitShowcase;
	}

	/** Quitte une visite. */
	public static void clearVisit() {
		// Only the name and the map are reset. The showcase, back and title keep their last values
		// until the next visit overwrites them before setting the name.
		visitName = null;
		visitCollection = Map.of();
	}

	/** "id:rar:fin,..." -> vitrine (cartes encore connues du catalogue seulement). */
	public static List<CardCopy> parseShowcase(String value) {
		// Parses "id:rar:fin" entries, searching colons from the end so ids may contain colons.
		// Entries with fewer than two colons or unknown ids are dropped; a non-numeric number
		// throws.
		var out = new ArrayList<CardCopy>();
		if (value == null || value.isEmpty()) {
			return out;
		}
		for (var part : value.split(",")) {
			var i3 = part.lastIndexOf(':');
			var i2 = part.lastIndexOf(':', i3 - 1);
			if (i2 > 0) {
				var card = cardById(part.substring(0, i2));
				if (card != null) {
					out.add(new CardCopy(card, Integer.parseInt(part.substring(i2 + 1, i3)),
							Integer.parseInt(part.substring(i3 + 1))));
				}
			}
		}
		return out;
	}

	/**
	 * Same "id:rar:fin:n" format and summing as the parse inside applyState, but returned instead
	 * of stored.
	 */
	private static Map<String, int[]> parseCollection(String flat) {
		var parsed = new HashMap<String, int[]>();
		if (flat == null || flat.isEmpty()) {
			return parsed;
		}
		for (var part : flat.split(",")) {
			var i3 = part.lastIndexOf(':');
			var i2 = part.lastIndexOf(':', i3 - 1);
			var i1 = part.lastIndexOf(':', i2 - 1);
			if (i1 > 0) {
				int[] arr = parsed.computeIfAbsent(part.substring(0, i1), k -> new int[24]);
				arr[slotIndex(Integer.parseInt(part.substring(i1 + 1, i2)),
						Integer.parseInt(part.substring(i2 + 1, i3)))] += Integer.parseInt(part.substring(i3 + 1));
			}
		}
		return parsed;
	}

	/**
	 * Produces objects with "card", "rar" and "fin" keys, the shape sent for decks, showcases and
	 * trades.
	 */
	private static JsonArray cardsToJson(List<CardCopy> cards) {
		var array = new JsonArray();
		for (var copy : cards) {
			var entry = new JsonObject();
			entry.addProperty("card", copy.card().id());
			entry.addProperty("rar", copy.rar());
			entry.addProperty("fin", copy.fin());
			array.add(entry);
		}
		return array;
	}

	/**
	 * Reads the same shape as cardsToJson writes. Copies of cards missing from the local catalogue
	 * are dropped.
	 */
	private static List<CardCopy> cardsFromJson(JsonArray array) {
		var out = new ArrayList<CardCopy>();
		for (var element : array) {
			var entry = element.getAsJsonObject();
			var card = cardById(entry.get("card").getAsString());
			if (card != null) {
				out.add(new CardCopy(card, entry.get("rar").getAsInt(), entry.get("fin").getAsInt()));
			}
		}
		return out;
	}

	/**
	 * Kept apart from the general message because the profiles task writes it and refreshProfiles
	 * clears it on success.
	 */
	private static volatile String profilesError = "";

	public static String getProfilesError() {
		return profilesError;
	}

	// ==================================================================================
	// Lectures au site sur un fil de travail, une à la fois
	// ==================================================================================

	private static volatile boolean loading;

	public static boolean isLoading() {
		return loading;
	}

	/** Un travail à la fois ; une erreur s'affiche en message. */
	private static void runTask(String name, ThrowingTask task) {
		// A task asked for while another read runs is dropped, not queued; callers rely on their
		// throttle timestamps to try again later.
		if (loading) {
			return;
		}
		loading = true;
		var worker = new Thread(() -> {
			try {
				task.run();
			} catch (Exception e) {
				// Exceptions without a message show their simple class name instead.
				var error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
				if (name.equals("profiles")) {
					profilesError = error;
				}
				setMessage(error);
			} finally {
				// Cleared in finally, so a failing task never blocks later reads.
				loading = false;
			}
		}, "ZalsatoQoL-tcg-" + name);
		worker.setDaemon(true);
		worker.start();
	}

	/** Recharge les profils des joueurs en ligne. Throttlé 30 s. */
	public static void refreshProfiles(boolean force) {
		// The timestamp is set before the connection check, so a call made with no connection
		// still waits 30 s before the next try.
		if (!force && System.currentTimeMillis() - playersFetchedAt < 30_000) {
			return;
		}
		if (loading) {
			return;
		}
		playersFetchedAt = System.currentTimeMillis();
		var connection = Minecraft.getInstance().getConnection();
		if (connection == null) {
			return;
		}
		var names = new ArrayList<String>();
		for (var player : connection.getOnlinePlayers()) {
			var name = player.getProfile().name();
			// Only names of 2 to 16 letters, digits or underscores are sent, each only once.
			if (name != null && name.matches("[A-Za-z0-9_]{2,16}") && !names.contains(name)) {
				names.add(name);
			}
		}
		if (names.isEmpty()) {
			// With nobody visible the previous ranking stays on screen.
			return; // personne de visible : la liste reste, on retentera
		}
		runTask("profiles", () -> {
			var out = new ArrayList<Profile>();
			// Par lots de 100 noms.
			for (int offset = 0; offset < names.size(); offset += 100) {
				var chunk = names.subList(offset, Math.min(names.size(), offset + 100));
				var data = request("GET", "/tcg/profiles?names="
						+ java.net.URLEncoder.encode(String.join(",", chunk), StandardCharsets.UTF_8), null);
				for (var element : data.getAsJsonArray("players")) {
					var entry = element.getAsJsonObject();
					out.add(new Profile(entry.get("name").getAsString(), entry.get("found").getAsInt(),
							parseShowcase(entry.get("showcase").getAsString()),
							stringOr(entry, "back", "base"), stringOr(entry, "title", ""),
							entry.has("rating") ? entry.get("rating").getAsInt() : 0));
				}
			}
			// Highest found count first.
			out.sort((first, second) -> Integer.compare(second.found(), first.found()));
			ranking = out;
			profilesError = "";
		});
	}

	// ==================================================================================
	// Événements reçus avec le ping
	// ==================================================================================

	/** Curseur d'événements : 0 = jamais synchronisé (le premier passage n'annonce rien). */
	private static volatile long lastEventTime;
	/** Classements du site mis en cache (60 s). */
	private static final Map<String, Leaderboard> topCache = new ConcurrentHashMap<>();
	private static final Map<String, Long> topFetchedAt = new ConcurrentHashMap<>();

	/**
	 * Returns without changes when the reply has no "now" field, so the cursor only advances on
	 * replies that carry a time.
	 */
	private static void handleEvents(JsonObject data) {
		if (!data.has("now")) {
			return;
		}
		long until = data.get("now").getAsLong();
		// Le premier passage synchronise sans annoncer.
		boolean first = lastEventTime == 0;
		// The cursor is stored before anything is announced, so events from before the first sync
		// are skipped, and pingLoop sends it back as "evSince" next time.
		lastEventTime = until;
		if (first || !data.has("events")) {
			return;
		}
		// Compared case-insensitively below, so the player's own pulls never raise a toast.
		var me = Minecraft.getInstance().getUser() == null ? "" : Minecraft.getInstance().getUser().getName();
		// Un seul événement annoncé par passage : le premier d'un autre joueur.
		for (var element : data.getAsJsonArray("events")) {
			var entry = element.getAsJsonObject();
			var name = entry.get("name").getAsString();
			if (name.equalsIgnoreCase(me)) {
				continue;
			}
			// Events for cards missing from the catalogue are skipped and do not use up the one
			// announcement.
			var card = cardById(entry.get("card").getAsString());
			if (card == null) {
				continue;
			}
			int rar = entry.get("rar").getAsInt();
			int fin = entry.get("fin").getAsInt();
			if (getSave().notify) {
				Minecraft.getInstance().execute(() -> TcgRenderer.showRareCardToast(name, card, rar, fin));
			}
			// At most one toast per ping, even when several events qualify.
			return;
		}
	}

	/** Classement (cache 60 s, recharge en arrière-plan ; l'ancien reste en cas d'échec). */
	public static Leaderboard fetchTop(String board, boolean force) {
		// Returns whatever is cached now: null on the very first call, possibly stale data
		// otherwise. The request runs in the background and fills the cache for a later call.
		var cached = topFetchedAt.get(board);
		// The timestamp is stored before the task starts, so a failed request also waits 60 s.
		// While another read runs, nothing is started, even with force.
		if ((force || cached == null || System.currentTimeMillis() - cached > 60_000) && !loading) {
			topFetchedAt.put(board, System.currentTimeMillis());
			var mine = Minecraft.getInstance().getUser() == null ? "" : Minecraft.getInstance().getUser().getName();
			runTask("top", () -> {
				var data = request("GET", "/tcg/top?by=" + board
						+ "&name=" + java.net.URLEncoder.encode(mine, StandardCharsets.UTF_8), null);
				var rows = new ArrayList<RankRow>();
				for (var element : data.getAsJsonArray("top")) {
					rows.add(new RankRow(element.getAsJsonObject().get("name").getAsString(),
							element.getAsJsonObject().get("v").getAsLong()));
				}
				// place and mine fall back to 0 when the site sends null or omits them.
				int place = data.has("place") && !data.get("place").isJsonNull() ? data.get("place").getAsInt() : 0;
				long myValue = data.has("mine") && !data.get("mine").isJsonNull() ? data.get("mine").getAsLong() : 0;
				topCache.put(board, new Leaderboard(rows, place, myValue,
						data.has("players") ? data.get("players").getAsInt() : rows.size()));
			});
		}
		return topCache.get(board);
	}

	/** Dernier état de l'étagère (null tant qu'on ne l'a pas reçu). */
	private static volatile Board board;
	private static volatile long boardFetchedAt;
	/** Résultat d'un pick en attente, lu par l'écran (comme pendingPulls pour l'ouverture). */
	private static volatile PickResult pendingResult;
	/** Dos de cartes équipé. */
	private static volatile String backId = "base";
	/** Quêtes, succès et saison (null tant que le chargement n'a pas abouti). */
	private static volatile Season season;
	private static volatile long extraFetchedAt;
	private static volatile Market market;
	private static volatile long marketFetchedAt;
	private static volatile long mineFetchedAt;
	/** Les annonces du joueur et leur historique. */
	private static volatile MyListings myListings;
	/** Statistiques de prix pour l'écran (null tant qu'elles ne sont pas arrivées). */
	private static volatile PriceStats priceStats;
	private static volatile DuelInfo duelInfo;
	private static volatile long duelFetchedAt;
	/** Résultat du dernier duel, lu une fois par l'écran de combat. */
	private static volatile FightResult fightResult;
	/** Réponse du dernier duel, dont les notes s'affichent après le combat. */
	private static volatile JsonObject lastFightJson;
	/** Collection du partenaire d'échange consulté. */
	private static volatile String partnerName;
	private static volatile Map<String, int[]> partnerCollection = Map.of();
	private static Save save;

	/**
	 * Reads the card id from key "id", unlike cardCopyFromJson, which reads "card". Unknown cards
	 * give null, and callers drop those copies.
	 */
	private static CardCopy slotFromJsonObject(JsonObject o) {
		var card = cardById(o.get("id").getAsString());
		return card == null ? null : new CardCopy(card, o.get("rar").getAsInt(), o.get("fin").getAsInt());
	}

	public static Board getBoard() {
		return board;
	}

	/** Dernier résultat de pick (lu une fois par l'écran). */
	public static PickResult takePendingResult() {
		// One-shot like takePendingPulls: later calls return null until the next pick.
		var result = pendingResult;
		pendingResult = null;
		return result;
	}

	/** Recharge l'étagère des packs. Throttlé 30 s. */
	public static void refreshBoard(boolean force) {
		// At most one board reload every 30 s unless forced, and none while another read runs.
		if (!force && System.currentTimeMillis() - boardFetchedAt < 30_000) {
			return;
		}
		if (loading) {
			return;
		}
		boardFetchedAt = System.currentTimeMillis();
		runTask("board", () -> {
			var data = request("GET", "/tcg/board", null);
			var packs = new ArrayList<Pack>();
			long now = System.currentTimeMillis();
			for (var element : data.getAsJsonArray("packs")) {
				var entry = element.getAsJsonObject();
				var cards = new ArrayList<CardCopy>();
				for (var cardElement : entry.getAsJsonArray("cards")) {
					var copy = slotFromJsonObject(cardElement.getAsJsonObject());
					if (copy != null) {
						cards.add(copy);
					}
				}
				// Each pack stores local time now, so leftMs can be counted down on screen.
				packs.add(new Pack(entry.get("id").getAsLong(), entry.get("name").getAsString(), cards,
						entry.get("best").getAsInt(), entry.get("leftMs").getAsLong(), now,
						stringOr(entry, "back", "base")));
			}
			board = new Board(data.get("energy").getAsInt(), data.get("max").getAsInt(),
					data.get("nextMs").getAsLong(), now, packs);
			// energy and packCount follow the fresh board, keeping hasPacks in step.
			energy = board.energy();
			packCount = packs.size();
		});
	}

	/** Choisit une carte dans un pack de l'étagère. */
	public static void pick(long packId) {
		// The pack's card back is looked up on the calling thread, from the board already shown,
		// before the task starts; a pack that is not found keeps "base".
		String back = "base";
		if (board != null) {
			for (var pack : board.packs()) {
				if (pack.id() == packId) {
					back = pack.back();
				}
			}
		}
		final String packBack = back;
		runTask("pick", () -> {
			var body = new JsonObject();
			// The pick is sent by pack id only; the site decides which card is gained.
			body.addProperty("id", packId);
			var data = request("POST", "/tcg/pick", body);
			var cardJson = data.getAsJsonObject("card");
			var got = slotFromJsonObject(cardJson);
			var cards = new ArrayList<CardCopy>();
			for (var element : data.getAsJsonArray("cards")) {
				var copy = slotFromJsonObject(element.getAsJsonObject());
				if (copy != null) {
					cards.add(copy);
				}
			}
			// State is optional in this reply.
			if (data.has("state")) {
				applyState(data.getAsJsonObject("state"));
			}
			// No result is published when the gained card is unknown locally, so the screen gets
			// nothing to show.
			if (got != null) {
				pendingResult = new PickResult(cards, got,
						cardJson.has("isNew") && cardJson.get("isNew").getAsBoolean(), packBack);
			}
			handleNotes(data);
			// The board is reloaded directly on this worker, because loading is still true and
			// refreshBoard would return without doing anything.
			boardFetchedAt = 0;
			loadBoardNow();
		});
	}

	/** Recharge l'étagère sur le fil courant (erreurs seulement consignées). */
	private static void loadBoardNow() {
		// Same parsing as refreshBoard, but synchronous and without the loading flag. Failures are
		// only reported, since the pick itself has already succeeded.
		try {
			var data = request("GET", "/tcg/board", null);
			var packs = new ArrayList<Pack>();
			long now = System.currentTimeMillis();
			for (var element : data.getAsJsonArray("packs")) {
				var entry = element.getAsJsonObject();
				var cards = new ArrayList<CardCopy>();
				for (var cardElement : entry.getAsJsonArray("cards")) {
					var copy = slotFromJsonObject(cardElement.getAsJsonObject());
					if (copy != null) {
						cards.add(copy);
					}
				}
				packs.add(new Pack(entry.get("id").getAsLong(), entry.get("name").getAsString(), cards,
						entry.get("best").getAsInt(), entry.get("leftMs").getAsLong(), now,
						stringOr(entry, "back", "base")));
			}
			board = new Board(data.get("energy").getAsInt(), data.get("max").getAsInt(),
					data.get("nextMs").getAsLong(), now, packs);
			energy = board.energy();
			packCount = packs.size();
			boardFetchedAt = now;
		} catch (Exception e) {
			ErrorReporter.report("Tcg.loadBoardNow", e);
		}
	}

	public static String getBackId() {
		return backId;
	}

	/** Valeur de la clé si elle existe et n'est pas nulle, défaut sinon. */
	public static String stringOr(JsonObject o, String key, String fallback) {
		// Treats an absent key and a JSON null alike, returning the fallback for both.
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
	}

	/** Affiche les notes renvoyées par le site et invalide ce qu'elles touchent. */
	private static void handleNotes(JsonObject data) {
		// Replies without "notes" change nothing, including the freshness of quests and
		// achievements.
		if (!data.has("notes")) {
			return;
		}
		boolean hadNotes = false;
		for (var element : data.getAsJsonArray("notes")) {
			// Each note is formatted on this thread, then queued for display on the client thread.
			var text = formatNotes(element.getAsString());
			Minecraft.getInstance().execute(() -> TcgRenderer.queueNotification(text));
			// Any note mentioning "jetons" resets the market and own-listing timestamps, so the
			// next refresh calls reload them.
			if (text.contains("jetons")) {
				marketFetchedAt = 0; // un gain de jetons revalide le solde et l'historique
				mineFetchedAt = 0;
			}
			hadNotes = true;
		}
		if (hadNotes) {
			// Any note at all marks quests and achievements stale.
			extraFetchedAt = 0; // quêtes et succès à recharger
		}
	}

	/** Quêtes, succès, cosmétiques et saison. */
	public static Season getSeason() {
		return season;
	}

	public static void refreshExtra(boolean force) {
		// At most one reload every 30 s unless forced, and none while another read runs.
		if (!force && System.currentTimeMillis() - extraFetchedAt < 30_000) {
			return;
		}
		if (loading) {
			return;
		}
		extraFetchedAt = System.currentTimeMillis();
		runTask("extra", () -> {
			var data = request("GET", "/tcg/extra", null);
			parseExtra(data);
			handleNotes(data);
			// Set again after success, so the 30 s wait counts from the finished reload.
			extraFetchedAt = System.currentTimeMillis();
		});
	}

	/**
	 * Requires quests.list, quests.bonus, quests.resetMs, ach, backs, titles and season; a missing
	 * one throws and the task shows the error. The optional fields use stringOr.
	 */
	private static void parseExtra(JsonObject data) {
		var quests = new ArrayList<Quest>();
		var questsData = data.getAsJsonObject("quests");
		for (var element : questsData.getAsJsonArray("list")) {
			var q = element.getAsJsonObject();
			quests.add(new Quest(stringOr(q, "k", ""), q.get("d").getAsString(), q.get("n").getAsInt(),
					q.get("prog").getAsInt(), q.get("r").getAsInt(), q.get("done").getAsBoolean()));
		}
		var achievements = new ArrayList<Achievement>();
		for (var element : data.getAsJsonArray("ach")) {
			var a = element.getAsJsonObject();
			achievements.add(new Achievement(a.get("id").getAsString(), a.get("t").getAsString(),
					a.get("d").getAsString(), a.get("done").getAsBoolean(), a.get("prog").getAsInt(),
					a.get("goal").getAsInt(), stringOr(a, "back", ""), stringOr(a, "title", ""), stringOr(a, "sub", "")));
		}
		var backs = new ArrayList<String>();
		var titles = new ArrayList<String>();
		for (var element : data.getAsJsonArray("backs")) {
			backs.add(element.getAsString());
		}
		for (var element : data.getAsJsonArray("titles")) {
			titles.add(element.getAsString());
		}
		var seasonObj = data.getAsJsonObject("season");
		// The equipped back comes from this reply, defaulting to "base".
		backId = stringOr(data, "back", "base");
		season = new Season(quests, questsData.get("bonus").getAsBoolean(), questsData.get("resetMs").getAsLong(),
				System.currentTimeMillis(), backId, stringOr(data, "title", ""), backs, titles, achievements,
				seasonObj.get("name").getAsString(), seasonObj.get("pts").getAsInt(), seasonObj.get("endsMs").getAsLong());
	}

	/** Change le dos des cartes du compte et/ou son titre. */
	public static void setCosmetic(String backOrNull, String titleOrNull) {
		// Only the non-null argument is sent, so one cosmetic can change without touching the
		// other; the reply's back and title are always applied.
		runTask("cosmetic", () -> {
			var body = new JsonObject();
			if (backOrNull != null) {
				body.addProperty("back", backOrNull);
			}
			if (titleOrNull != null) {
				body.addProperty("title", titleOrNull);
			}
			var data = request("POST", "/tcg/cosmetic", body);
			backId = data.get("back").getAsString();
			var current = season;
			// Season is an immutable record, so it is rebuilt with the new back and title. Before
			// the first extra load there is no season to update.
			if (current != null) {
				season = new Season(current.quests(), current.bonus(), current.resetMs(), current.at(), backId,
						data.get("title").getAsString(), current.backs(), current.titles(), current.ach(),
						current.seasonName(), current.seasonPts(), current.seasonEndsMs());
			}
			setMessage(backOrNull != null ? "Dos de cartes : " + TcgRenderer.packLabel(backId) : "Titre mis à jour");
		});
	}

	public static void fuse(Card card, int rar, int fin) {
		// Runs as a collection gesture: it uses the busy flag, and errors go to lastError rather
		// than the message line.
		runAction("fuse", () -> {
			var body = new JsonObject();
			body.addProperty("card", card.id());
			body.addProperty("rar", rar);
			body.addProperty("fin", fin);
			var data = request("POST", "/tcg/fuse", body);
			applyState(data.getAsJsonObject("state"));
			// The message and the sound use the rarity one step above the fused copies.
			setMessage("Fusion réussie : " + displayName(card) + " (" + RARITY_NAMES[rar + 1] + ")");
			handleNotes(data);
			Minecraft.getInstance().execute(() -> playPullSound(card, rar + 1));
		});
	}

	// ==================================================================================
	// Marché et jetons
	// ==================================================================================

	public static Market getMarket() {
		return market;
	}

	public static MyListings getMyListings() {
		return myListings;
	}

	public static PriceStats getPriceStats() {
		return priceStats;
	}

	/**
	 * Builds the key that loadMarket uses for averages: card "stone", rar 2, fin 0 gives
	 * "stone|2|0".
	 */
	public static String marketAverageKey(Card card, int rar, int fin) {
		return card.id() + "|" + rar + "|" + fin;
	}

	/**
	 * Reads the id from key "card"; a missing key or an unknown card yields null.
	 */
	private static CardCopy cardCopyFromJson(JsonObject json) {
		var card = cardById(stringOr(json, "card", ""));
		return card == null ? null : new CardCopy(card, json.get("rar").getAsInt(), json.get("fin").getAsInt());
	}

	/**
	 * Returns null for unknown cards, so callers skip those listings. A missing "created" becomes
	 * 0, and a missing seller shows "?".
	 */
	private static Listing listingFromJson(JsonObject json, long now) {
		var slot = cardCopyFromJson(json);
		if (slot == null) {
			return null;
		}
		return new Listing(json.get("id").getAsLong(), slot, json.get("auction").getAsBoolean(),
				json.get("price").getAsInt(), json.get("bid").getAsInt(), json.get("bids").getAsInt(),
				stringOr(json, "seller", "?"), json.get("mine").getAsBoolean(),
				json.get("lead").getAsBoolean(), json.get("leftMs").getAsLong(), now,
				json.has("created") ? json.get("created").getAsLong() : 0);
	}

	public static void refreshMarket(boolean force) {
		// At most one market reload every 20 s unless forced, and none while another read runs.
		if (!force && System.currentTimeMillis() - marketFetchedAt < 20_000) {
			return;
		}
		if (loading) {
			return;
		}
		marketFetchedAt = System.currentTimeMillis();
		runTask("market", Tcg::loadMarket);
	}

	/**
	 * Also called directly from action tasks that already hold the loading flag, which is why it
	 * is separate from refreshMarket.
	 */
	private static void loadMarket() throws Exception {
		var data = request("GET", "/tcg/market", null);
		long now = System.currentTimeMillis();
		var listings = new ArrayList<Listing>();
		for (var element : data.getAsJsonArray("listings")) {
			var listing = listingFromJson(element.getAsJsonObject(), now);
			if (listing != null) {
				listings.add(listing);
			}
		}
		var avg = new HashMap<String, Average>();
		for (var element : data.getAsJsonArray("avg")) {
			var row = element.getAsJsonObject();
			// Built the same way as marketAverageKey, so screens can look averages up from a
			// CardCopy.
			avg.put(stringOr(row, "card", "") + "|" + row.get("rar").getAsInt() + "|" + row.get("fin").getAsInt(),
					new Average(row.get("a").getAsInt(), row.get("n").getAsInt()));
		}
		var hot = new ArrayList<CardCopy>();
		var hotN = new ArrayList<Integer>();
		var big = new ArrayList<CardCopy>();
		var bigPrice = new ArrayList<Integer>();
		var bigBuyer = new ArrayList<String>();
		for (var element : data.getAsJsonArray("hot")) {
			var copy = cardCopyFromJson(element.getAsJsonObject());
			if (copy != null) {
				hot.add(copy);
				// Appended only when the copy is known, keeping hotN aligned with hot.
				hotN.add(element.getAsJsonObject().get("n").getAsInt());
			}
		}
		for (var element : data.getAsJsonArray("big")) {
			var copy = cardCopyFromJson(element.getAsJsonObject());
			if (copy != null) {
				big.add(copy);
				// Price and buyer are added together with the copy, keeping the three lists
				// aligned.
				bigPrice.add(element.getAsJsonObject().get("price").getAsInt());
				bigBuyer.add(stringOr(element.getAsJsonObject(), "buyer", "?"));
			}
		}
		var wantList = new ArrayList<Want>();
		if (data.has("wants")) {
			for (var element : data.getAsJsonArray("wants")) {
				var want = element.getAsJsonObject();
				var slot = cardCopyFromJson(want);
				if (slot != null) {
					wantList.add(new Want(want.get("id").getAsLong(), slot, want.get("price").getAsInt(),
							stringOr(want, "name", "?"), want.get("mine").getAsBoolean(),
							want.get("leftMs").getAsLong(), now));
				}
			}
		}
		// Demandes des autres qu'on peut satisfaire avec ce qu'on possède.
		int wanted = 0;
		// Counts other players' wants for an exact cell the player owns at least once; this
		// replaces the value applyState took from "wants".
		for (var want : wantList) {
			if (!want.mine() && ownedAt(want.slot().card().id(), want.slot().rar(), want.slot().fin()) > 0) {
				wanted++;
			}
		}
		wants = wanted;
		market = new Market(listings, avg, hot, hotN, big, bigPrice, bigBuyer, data.get("max").getAsInt(),
				wantList, data.has("wmax") ? data.get("wmax").getAsInt() : 5);
		// Only the token balance is refreshed, and only once a full state exists to copy from.
		if (playerState != null && data.has("jetons")) {
			withJetons(data.get("jetons").getAsInt());
		}
		marketFetchedAt = System.currentTimeMillis();
	}

	/**
	 * Same 20 s throttle and loading rule as refreshMarket.
	 */
	public static void refreshMine(boolean force) {
		if (!force && System.currentTimeMillis() - mineFetchedAt < 20_000) {
			return;
		}
		if (loading) {
			return;
		}
		mineFetchedAt = System.currentTimeMillis();
		runTask("mine", Tcg::loadMine);
	}

	/**
	 * Like loadMarket, callable from action tasks that already hold the loading flag.
	 */
	private static void loadMine() throws Exception {
		var data = request("GET", "/tcg/market/mine", null);
		long now = System.currentTimeMillis();
		var active = new ArrayList<Listing>();
		for (var element : data.getAsJsonArray("active")) {
			var listing = listingFromJson(element.getAsJsonObject(), now);
			if (listing != null) {
				active.add(listing);
			}
		}
		var history = new ArrayList<HistoryEntry>();
		for (var element : data.getAsJsonArray("history")) {
			var entry = element.getAsJsonObject();
			var slot = cardCopyFromJson(entry);
			if (slot != null) {
				history.add(new HistoryEntry(slot, entry.get("price").getAsInt(), entry.get("status").getAsInt(),
						entry.get("sold").getAsBoolean(), stringOr(entry, "other", ""),
						entry.get("auction").getAsBoolean(), entry.get("at").getAsLong()));
			}
		}
		myListings = new MyListings(active, history);
		if (playerState != null && data.has("jetons")) {
			withJetons(data.get("jetons").getAsInt());
		}
		mineFetchedAt = System.currentTimeMillis();
	}

	/** Remplace seulement le solde de jetons de l'état local. */
	private static void withJetons(int jetons) {
		var state = playerState;
		if (state != null) {
			playerState = new PlayerState(state.stock(), state.max(), state.nextMs(), state.at(), state.blocks(),
					state.blocksPer(), state.golden(), state.pity(), state.dust(), state.opened(), state.gold(), jetons);
		}
	}

	/** Charge les statistiques de prix d'un exemplaire. */
	public static void loadPrice(CardCopy copy) {
		// Cleared first so the screen never shows another card's figures. If another read is
		// running, the task is dropped and priceStats stays null.
		priceStats = null;
		runTask("price", () -> {
			var data = request("GET", "/tcg/market/price?card="
					+ java.net.URLEncoder.encode(copy.card().id(), StandardCharsets.UTF_8)
					+ "&rar=" + copy.rar() + "&fin=" + copy.fin(), null);
			var sales = new ArrayList<long[]>();
			// Each sale is a two-element JSON array, read as two longs.
			for (var element : data.getAsJsonArray("sales")) {
				sales.add(new long[]{element.getAsJsonArray().get(0).getAsLong(),
						element.getAsJsonArray().get(1).getAsLong()});
			}
			priceStats = new PriceStats(copy, data.get("n").getAsInt(), data.get("avg").getAsInt(),
					data.get("lo").getAsInt(), data.get("hi").getAsInt(), data.get("lowest").getAsInt(),
					data.get("cap").getAsInt(), sales);
		});
	}

	/** Met un exemplaire en vente, à prix fixe ou aux enchères. */
	public static void sell(CardCopy copy, int price, boolean auction, Runnable onDone) {
		// After the site accepts, the callback runs on the client thread, then the market and the
		// player's listings reload on this worker, bypassing the throttles.
		runTask("sell", () -> {
			var body = new JsonObject();
			body.addProperty("card", copy.card().id());
			body.addProperty("rar", copy.rar());
			body.addProperty("fin", copy.fin());
			body.addProperty("price", price);
			body.addProperty("auction", auction);
			applyState(request("POST", "/tcg/market/sell", body).getAsJsonObject("state"));
			setMessage(auction ? "Enchère lancée (24 h)" : "Carte mise en vente (3 jours)");
			Minecraft.getInstance().execute(onDone);
			loadMarket();
			loadMine();
		});
	}

	public static void buy(Listing listing) {
		runTask("buy", () -> {
			var body = new JsonObject();
			body.addProperty("id", listing.id());
			applyState(request("POST", "/tcg/market/buy", body).getAsJsonObject("state"));
			// The price shown is the listing's price field.
			setMessage("Achetée : " + displayName(listing.slot().card()) + " (" + listing.price() + " jetons)");
			Minecraft.getInstance().execute(() -> playPullSound(listing.slot().card(), listing.slot().rar()));
			loadMarket();
		});
	}

	/**
	 * onDone runs on the client thread together with the sound. The market reload follows on this
	 * worker.
	 */
	public static void bid(Listing listing, int amount, Runnable onDone) {
		runTask("bid", () -> {
			var body = new JsonObject();
			body.addProperty("id", listing.id());
			body.addProperty("amount", amount);
			applyState(request("POST", "/tcg/market/bid", body).getAsJsonObject("state"));
			setMessage("Offre de " + amount + " jetons : tu es en tête !");
			Minecraft.getInstance().execute(() -> {
				playSound("rare", 1.1f, 0.8f);
				onDone.run();
			});
			loadMarket();
		});
	}

	public static void cancelListing(Listing listing) {
		// The player's listings reload now; the market is only marked stale for the next
		// refreshMarket.
		runTask("cancel", () -> {
			var body = new JsonObject();
			body.addProperty("id", listing.id());
			applyState(request("POST", "/tcg/market/cancel", body).getAsJsonObject("state"));
			setMessage("Annonce retirée : la carte est revenue");
			loadMine();
			marketFetchedAt = 0;
		});
	}

	/** Publie une demande d'achat. */
	public static void postWant(CardCopy copy, int price, Runnable onDone) {
		// The callback runs before the market reload, so the screen can close while the list
		// refreshes.
		runTask("want", () -> {
			var body = new JsonObject();
			body.addProperty("card", copy.card().id());
			body.addProperty("rar", copy.rar());
			body.addProperty("fin", copy.fin());
			body.addProperty("price", price);
			applyState(request("POST", "/tcg/market/want", body).getAsJsonObject("state"));
			setMessage("Demande publiée : " + price + " jetons mis de côté");
			Minecraft.getInstance().execute(onDone);
			loadMarket();
		});
	}

	public static void cancelWant(Want want) {
		runTask("unwant", () -> {
			var body = new JsonObject();
			body.addProperty("id", want.id());
			applyState(request("POST", "/tcg/market/want/cancel", body).getAsJsonObject("state"));
			setMessage("Demande retirée : tes jetons sont revenus");
			loadMarket();
		});
	}

	/** Vend un exemplaire à l'auteur d'une demande d'achat. */
	public static void fillWant(Want want) {
		// Notes are handled before the reload, so a note mentioning tokens has already reset the
		// market timestamp.
		runTask("fill", () -> {
			var body = new JsonObject();
			body.addProperty("id", want.id());
			var data = request("POST", "/tcg/market/fill", body);
			applyState(data.getAsJsonObject("state"));
			setMessage("Vendue à " + want.name() + " : +" + want.price() + " jetons");
			handleNotes(data);
			Minecraft.getInstance().execute(() -> playSound("rare", 1.2f, 0.8f));
			loadMarket();
		});
	}

	/** Nombre d'annonces des autres joueurs pour une carte. */
	public static int listingCount(String id) {
		// Counts only other players' listings for the id across all rarities; before the first
		// market load it is 0.
		var current = market;
		if (current == null) {
			return 0;
		}
		int count = 0;
		for (var listing : current.listings()) {
			if (!listing.mine() && listing.slot().card().id().equals(id)) {
				count++;
			}
		}
		return count;
	}

	/** Remplace les marqueurs {@code {c:id:rar:fin}} d'une note par « nom rareté variante ». */
	public static String formatNotes(String text) {
		// Replaces markers such as "{c:mob:zombie:3:0}". The lazy id group stops at the last
		// ":d:d}", so ids may contain colons. rar and fin must be single digits. An unknown id is
		// shown raw, and fin 0 adds no variant name.
		Matcher matcher = Pattern.compile("\\{c:(.+?):(\\d):(\\d)\\}").matcher(text);
		var builder = new StringBuilder();
		while (matcher.find()) {
			var card = cardById(matcher.group(1));
			int rar = Integer.parseInt(matcher.group(2));
			int fin = Integer.parseInt(matcher.group(3));
			var label = (card == null ? matcher.group(1) : displayName(card)) + " " + RARITY_NAMES[Math.clamp(rar, 0, 7)]
					+ (fin > 0 ? " " + VARIANT_NAMES[Math.clamp(fin, 0, 2)] : "");
			// quoteReplacement keeps a '$' or '\\' inside a card name from being read as a group
			// reference.
			matcher.appendReplacement(builder, Matcher.quoteReplacement("« " + label + " »"));
		}
		matcher.appendTail(builder);
		return builder.toString();
	}

	// ==================================================================================
	// Duels
	// ==================================================================================

	/** Puissance d'une carte en duel : étoiles, rareté, variante, et un écart fixe propre à la carte. */
	public static int duelPower(Card card, int rar, int fin) {
		// Hachage FNV-1a de l'identifiant.
		int hash = 0x811C9DC5;
		for (int i = 0; i < card.id().length(); i++) {
			// The hash depends only on the id's characters, so a card keeps the same offset on
			// every client.
			hash = (hash ^ card.id().charAt(i)) * 16777619;
		}
		// Maps the hash into a multiplier from 0.9 up to 0.9 + 0.999 * 0.2 ≈ 1.1.
		double jitter = 0.9 + Integer.remainderUnsigned(hash, 1000) / 1000.0 * 0.2;
		double[] rarityFactors = {1.0, 1.3, 1.7, 2.2, 2.9, 3.8, 5.0, 6.5};
		double[] variantFactors = {1.0, 1.1, 1.25};
		// Stars are clamped to 1 to 5, so cards above five stars share the five-star base of 40. A
		// 3-star Épique Full Art with jitter 1.0 gives 28 * 1.7 * 1.1 = 52.36, rounded to 52.
		return (int) Math.round((10 + 6 * Math.clamp(card.stars(), 1, 5)) * jitter
				* rarityFactors[Math.clamp(rar, 0, 7)] * variantFactors[Math.clamp(fin, 0, 2)]);
	}

	/** Monde suivant dans le cycle overworld → nether → end → heavens ; vide pour les autres. */
	public static String nextWorld(String world) {
		// "special" and any unknown world give an empty string.
		return switch (world) {
			case "overworld" -> "nether";
			case "nether" -> "end";
			case "end" -> "heavens";
			case "heavens" -> "overworld";
			default -> "";
		};
	}

	public static DuelInfo getDuelInfo() {
		return duelInfo;
	}

	/** Dernier résultat de duel (lu une fois par l'écran). */
	public static FightResult takeFightResult() {
		// One-shot: the fight screen reads it once, and later calls return null.
		var result = fightResult;
		fightResult = null;
		return result;
	}

	public static void refreshDuel(boolean force) {
		// At most one reload every 30 s unless forced, and none while another read runs.
		if (!force && System.currentTimeMillis() - duelFetchedAt < 30_000) {
			return;
		}
		if (loading) {
			return;
		}
		duelFetchedAt = System.currentTimeMillis();
		runTask("duel", Tcg::loadDuel);
	}

	private static void loadDuel() throws Exception {
		var data = request("GET", "/tcg/duel/info", null);
		var history = new ArrayList<DuelRecord>();
		for (var element : data.getAsJsonArray("history")) {
			var entry = element.getAsJsonObject();
			history.add(new DuelRecord(entry.get("vs").getAsString(), entry.get("attack").getAsBoolean(),
					entry.get("won").getAsBoolean(), entry.get("s").getAsString(),
					entry.get("delta").getAsInt(), entry.get("at").getAsLong()));
		}
		var rule = data.getAsJsonObject("rule");
		// The deck comes as an "id:rar:fin" string and goes through parseShowcase, so unknown
		// cards drop out. A rule without an id reads "aucune".
		duelInfo = new DuelInfo(parseShowcase(data.get("deck").getAsString()), data.get("rating").getAsInt(),
				data.get("wins").getAsInt(), data.get("duels").getAsInt(), data.get("today").getAsInt(),
				data.get("max").getAsInt(), rule.get("n").getAsString(), rule.get("d").getAsString(),
				data.get("pool").getAsInt(), data.get("avail").getAsInt(), data.get("nextMs").getAsLong(),
				System.currentTimeMillis(), history, stringOr(rule, "id", "aucune"));
		duelFetchedAt = System.currentTimeMillis();
	}

	/**
	 * After saving, duel info reloads on the same worker so the screen shows the deck as the site
	 * stored it.
	 */
	public static void saveDeck(List<CardCopy> deck) {
		runTask("deck", () -> {
			var body = new JsonObject();
			body.add("cards", cardsToJson(deck));
			request("POST", "/tcg/deck", body);
			setMessage("Deck enregistré");
			loadDuel();
		});
	}

	/**
	 * Unlike the other parsers, this keeps a side even when its card is unknown; slot is then
	 * null, and callers must handle that.
	 */
	private static DuelSide duelSideFromJson(JsonObject json) {
		var card = cardById(stringOr(json, "id", ""));
		var slot = card == null ? null : new CardCopy(card, json.get("rar").getAsInt(), json.get("fin").getAsInt());
		return new DuelSide(slot, json.get("base").getAsInt(), json.get("p").getAsInt(),
				json.has("adv") ? json.get("adv").getAsInt() : 0,
				json.has("miss") && json.get("miss").getAsBoolean());
	}

	public static void fight() {
		runTask("fight", () -> {
			// An empty body still receives the version property in request().
			var data = request("POST", "/tcg/duel", new JsonObject());
			var rounds = new ArrayList<DuelRound>();
			for (var element : data.getAsJsonArray("rounds")) {
				var entry = element.getAsJsonObject();
				rounds.add(new DuelRound(entry.get("t").getAsString(), entry.get("td").getAsString(),
						duelSideFromJson(entry.getAsJsonObject("a")), duelSideFromJson(entry.getAsJsonObject("b")),
						entry.get("w").getAsInt()));
			}
			var opponent = data.getAsJsonObject("opp");
			if (data.has("state")) {
				applyState(data.getAsJsonObject("state"));
			}
			// The raw reply is kept so its notes appear after the fight animation, through
			// handleFightNotes, not now.
			lastFightJson = data;
			fightResult = new FightResult(data.get("won").getAsBoolean(), rounds, data.get("sa").getAsInt(),
					data.get("sb").getAsInt(), data.getAsJsonObject("rule").get("n").getAsString(),
					data.get("dust").getAsInt(), data.get("delta").getAsInt(), data.get("rating").getAsInt(),
					opponent.get("name").getAsString(), stringOr(opponent, "back", "base"),
					stringOr(opponent, "title", ""));
			// The duel info reloads so the rating, daily count and history reflect this fight.
			loadDuel();
		});
	}

	/** Affiche les notes du dernier duel, une seule fois. */
	public static void handleFightNotes() {
		// Taking the reply and nulling it makes the notes appear only once.
		var data = lastFightJson;
		lastFightJson = null;
		if (data != null) {
			handleNotes(data);
		}
	}

	// ==================================================================================
	// Collections des autres joueurs, vitrine, échanges
	// ==================================================================================

	public static String getPartnerName() {
		return partnerName;
	}

	public static Map<String, int[]> getPartnerCollection() {
		return partnerCollection;
	}

	/** Charge la collection du partenaire d'un échange. */
	public static void loadPartner(String name) {
		// Both fields are reset before the request, so the screen never shows a previous partner
		// while waiting.
		partnerName = null; // en attendant la réponse, jamais l'ancienne
		partnerCollection = Map.of();
		runTask("partner", () -> {
			var data = request("GET", "/tcg/collection?name=" + java.net.URLEncoder.encode(name, StandardCharsets.UTF_8), null);
			partnerCollection = parseCollection(data.get("cards").getAsString());
			// The name is set last, so a non-null name means the map is already filled.
			partnerName = data.get("name").getAsString();
		});
	}

	/** Ouvre la collection d'un autre joueur. */
	public static void visit(String name) {
		// Each field is overwritten, with defaults when the site omits back or title.
		runTask("visit", () -> {
			var data = request("GET", "/tcg/collection?name=" + java.net.URLEncoder.encode(name, StandardCharsets.UTF_8), null);
			visitCollection = parseCollection(data.get("cards").getAsString());
			visitShowcase = parseShowcase(data.get("showcase").getAsString());
			visitBack = stringOr(data, "back", "base");
			visitTitle = stringOr(data, "title", "");
			// The name is set last, so getVisitName() turns non-null only once the rest is ready.
			visitName = data.get("name").getAsString();
		});
	}

	public static void saveShowcase(List<CardCopy> cards) {
		runTask("showcase", () -> {
			var body = new JsonObject();
			body.add("cards", cardsToJson(cards));
			// The local showcase is taken from the site's reply rather than the list sent, so
			// anything the site refused is not shown.
			showcaseCards = parseShowcase(request("POST", "/tcg/showcase", body).get("showcase").getAsString());
			setMessage("Vitrine mise à jour");
		});
	}

	/**
	 * At most one reload every 20 s unless forced, and none while another read runs.
	 */
	public static void refreshTrades(boolean force) {
		if (!force && System.currentTimeMillis() - tradesFetchedAt < 20_000) {
			return;
		}
		if (loading) {
			return;
		}
		tradesFetchedAt = System.currentTimeMillis();
		runTask("trades", () -> {
			var data = request("GET", "/tcg/trades", null);
			var out = new ArrayList<Trade>();
			int incoming = 0;
			for (var element : data.getAsJsonArray("trades")) {
				var entry = element.getAsJsonObject();
				var trade = new Trade(entry.get("id").getAsLong(), entry.get("from").getAsString(),
						entry.get("to").getAsString(), entry.get("mine").getAsBoolean(),
						cardsFromJson(entry.getAsJsonArray("give")), cardsFromJson(entry.getAsJsonArray("want")),
						entry.get("status").getAsInt(), entry.get("expires").getAsLong(),
						entry.has("done") ? entry.get("done").getAsLong() : 0);
				out.add(trade);
				// Pending trades from other players are counted here too, so the badge matches the
				// freshly loaded list.
				if (!trade.mine() && trade.status() == 0) {
					incoming++;
				}
			}
			trades = out;
			incomingTrades = incoming;
		});
	}

	/** Propose un échange à un joueur. */
	public static void proposeTrade(String to, List<CardCopy> give, List<CardCopy> want, Runnable onDone) {
		// onDone runs on the client thread before the profile and the trade list reload on this
		// worker.
		runTask("trade", () -> {
			var body = new JsonObject();
			body.addProperty("to", to);
			body.add("give", cardsToJson(give));
			body.add("want", cardsToJson(want));
			request("POST", "/tcg/trade/new", body);
			setMessage("Proposition envoyée à " + to);
			tradesFetchedAt = 0;
			meFetchedAt = 0;
			Minecraft.getInstance().execute(onDone);
			// The /tcg/me reply is applied as a state object, the same shape pings return.
			applyState(request("GET", "/tcg/me", null));
			loadTrades();
		});
	}

	/**
	 * Refreshes the list and its timestamp but not incomingTrades; callers that need the count
	 * recompute it themselves.
	 */
	private static void loadTrades() throws Exception {
		var data = request("GET", "/tcg/trades", null);
		var out = new ArrayList<Trade>();
		for (var element : data.getAsJsonArray("trades")) {
			var entry = element.getAsJsonObject();
			out.add(new Trade(entry.get("id").getAsLong(), entry.get("from").getAsString(),
					entry.get("to").getAsString(), entry.get("mine").getAsBoolean(),
					cardsFromJson(entry.getAsJsonArray("give")), cardsFromJson(entry.getAsJsonArray("want")),
					entry.get("status").getAsInt(), entry.get("expires").getAsLong(),
					entry.has("done") ? entry.get("done").getAsLong() : 0));
		}
		trades = out;
		tradesFetchedAt = System.currentTimeMillis();
	}

	/** Accepte ou annule un échange. */
	public static void answerTrade(long id, boolean accept) {
		runTask("answer", () -> {
			var body = new JsonObject();
			body.addProperty("id", id);
			// The same request shape serves both answers; only the path differs.
			var data = request("POST", accept ? "/tcg/trade/accept" : "/tcg/trade/cancel", body);
			if (data.has("state")) {
				applyState(data.getAsJsonObject("state"));
			}
			setMessage(accept ? "Échange accepté !" : "Échange annulé");
			handleNotes(data);
			if (accept) {
				Minecraft.getInstance().execute(() -> playSound("epic", 1.1f, 0.8f));
			}
			loadTrades();
			// Recounted from the reloaded list, since loadTrades leaves the count alone.
			int incoming = 0;
			for (var trade : trades) {
				if (!trade.mine() && trade.status() == 0) {
					incoming++;
				}
			}
			incomingTrades = incoming;
		});
	}

	// ==================================================================================
	// Actions sur la collection : un geste à la fois
	// ==================================================================================

	private static void runAction(String name, ThrowingTask task) {
		// Uses busy rather than loading, so one collection gesture and one read can run at the
		// same time. A gesture asked for while another runs is dropped.
		if (busy) {
			return;
		}
		busy = true;
		var worker = new Thread(() -> {
			try {
				task.run();
				// A successful gesture clears the previous error.
				lastError = "";
			} catch (Exception e) {
				lastError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
			} finally {
				busy = false;
			}
		}, "ZalsatoQoL-tcg-" + name);
		worker.setDaemon(true);
		worker.start();
	}

	/** Rafraîchit le profil local (throttlé 20 s). */
	public static void refreshMe(boolean force) {
		// The timestamp is set before runAction, so a call dropped because busy is set still waits
		// 20 s; resetting meFetchedAt to 0 elsewhere forces the next call through.
		if (!force && System.currentTimeMillis() - meFetchedAt < 20_000) {
			return;
		}
		meFetchedAt = System.currentTimeMillis();
		runAction("me", () -> applyState(request("GET", "/tcg/me", null)));
	}

	public static void openPack() {
		openPacks(false);
	}

	public static void openPacks(boolean gold) {
		runAction("open", () -> {
			var body = new JsonObject();
			// The "gold" flag is sent only when true; otherwise the body carries just the version.
			if (gold) {
				body.addProperty("gold", true);
			}
			var data = request("POST", "/tcg/open", body);
			var pulls = new ArrayList<Pull>();
			// A shallow copy of the map, whose arrays are cloned below before any increment, so
			// the published collection is never changed in place.
			var carried = new java.util.HashMap<String, int[]>(collection);
			for (var element : data.getAsJsonArray("cards")) {
				var entry = element.getAsJsonObject();
				var id = entry.get("id").getAsString();
				var card = cardById(id);
				if (card == null) {
					card = new Card(id, 1, "objets", id, "", 16, 16, "overworld", -1); // absente du catalogue
				}
				int rar = entry.get("rar").getAsInt();
				int fin = entry.has("fin") ? entry.get("fin").getAsInt() : 0;
				pulls.add(new Pull(card, rar, fin, entry.get("isNew").getAsBoolean()));
				// Copie du tableau : l'ancienne collection reste intacte.
				int[] current = carried.computeIfAbsent(card.id(), k -> new int[24]);
				// Cloning before incrementing keeps the array referenced by the old map unchanged.
				int[] updated = current.clone();
				updated[slotIndex(rar, fin)] += 1;
				carried.put(card.id(), updated);
			}
			// Counts are published before applyState, which replaces them again if the state
			// carries "cards", so the site's list takes precedence.
			collection = carried;
			handleNotes(data);
			// "golden" is required in this reply; a missing field throws and becomes lastError.
			goldenPending = data.get("golden").getAsBoolean();
			applyState(data.getAsJsonObject("state"));
			// The pulls are published last, so a screen that takes them already sees the updated
			// state.
			pendingPulls = pulls; // lu par l'écran
		});
	}

	/** Recycle des doublons d'un exemplaire. */
	public static void dust(Card card, int rar, int fin, int count) {
		runAction("dust", () -> {
			var body = new JsonObject();
			body.addProperty("card", card.id());
			body.addProperty("rar", rar);
			body.addProperty("fin", fin);
			body.addProperty("n", count);
			// "n" is the number of copies to recycle at this cell; "gain" in the reply is the dust
			// shown.
			var data = request("POST", "/tcg/dust", body);
			applyState(data.getAsJsonObject("state"));
			setMessage("+" + data.get("gain").getAsInt() + " poussière");
			handleNotes(data);
		});
	}

	/** Recycle en une fois tous les doublons possédés. */
	public static void dustAll() {
		runAction("dustall", () -> {
			// The site chooses which duplicates to recycle.
			var data = request("POST", "/tcg/dustall", new JsonObject());
			applyState(data.getAsJsonObject("state"));
			setMessage("Doublons recyclés : +" + data.get("gain").getAsInt() + " poussière");
			handleNotes(data);
		});
	}

	/** Fabrique une carte avec de la poussière. */
	public static void craft(Card card, int targetRar) {
		runAction("craft", () -> {
			var body = new JsonObject();
			body.addProperty("card", card.id());
			body.addProperty("rar", targetRar);
			var data = request("POST", "/tcg/craft", body);
			applyState(data.getAsJsonObject("state"));
			setMessage("Carte fabriquée : " + displayName(card) + " (" + RARITY_NAMES[targetRar] + ")");
			// The sound uses the rarity asked for, not one read from the reply.
			Minecraft.getInstance().execute(() -> playPullSound(card, targetRar));
		});
	}

	/** Boucle de ping : état et événements, rapprochée quand un pack est sur le point d'arriver. */
	private static void pingLoop() {
		// Wakes every second but only pings when the module is enabled, the player is on the home
		// server and nextPingAt has passed.
		while (true) {
			try {
				Thread.sleep(1000);
				var now = System.currentTimeMillis();
				if (!ModuleRegistry.isEnabled(ID) || !IdleMine.isOnHomeServer() || now < nextPingAt) {
					continue;
				}
				// -1 marks that there was no previous state, so the first ping never counts as a
				// stock rise.
				int stockBefore = playerState == null ? -1 : playerState.stock();
				var ping = new JsonObject();
				// No cursor is sent before the first sync; handleEvents then stores one without
				// announcing anything.
				if (lastEventTime > 0) {
					ping.addProperty("evSince", lastEventTime);
				}
				var response = request("POST", "/tcg/ping", ping);
				// applyState runs first, so playerState is set before the lines below read it;
				// events and notes are handled after it.
				applyState(response);
				handleEvents(response);
				handleNotes(response);
				// Prochain ping juste après le prochain pack, entre 10 s et 60 s.
				long untilState = playerState.stock() >= playerState.max()
						? 60_000 : playerState.nextMs() + 1500;
				// With nextMs 4000 the target is 5500, raised to the 10 s floor. With nextMs 45000
				// it is 46500. A full stock always waits 60 s.
				nextPingAt = System.currentTimeMillis() + Math.clamp(untilState, 10_000, 60_000);
				int stockNow = playerState.stock();
				// Notification quand le stock de packs augmente (pas à la première mesure).
				if (getSave().notify && stockBefore >= 0 && stockNow > stockBefore) {
					// The toast shows the stock measured now and the max read on the client
					// thread.
					Minecraft.getInstance().execute(() -> TcgRenderer.showPackReady(stockNow, playerState.max()));
				}
			} catch (InterruptedException e) {
				// An interrupt ends the thread. Any other Throwable is stored in lastError, and
				// because nextPingAt was not advanced, the next attempt comes after the next
				// one-second sleep.
				return;
			} catch (Throwable t) {
				// Toute erreur est consignée ; la boucle continue.
				lastError = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
			}
		}
	}

	// ==================================================================================
	// Préférence locale
	// ==================================================================================

	public static final class Save {
		/**
		 * Fields are read and written by Gson under these names; values missing from the file keep
		 * these defaults.
		 */
		public boolean notify = true;
		public boolean sounds = true;
		/** Dernier échange réglé vu. */
		public long outDone;
	}

	private static Save getSave() {
		// Loaded once, on first use. A missing or unreadable file, or one that Gson reads as null,
		// falls back to defaults.
		if (save == null) {
			try {
				// The file sits in the game's config directory as zalsato_qol_tcg.json.
				var file = FabricLoader.getInstance().getConfigDir().resolve("zalsato_qol_" + ID + ".json");
				if (Files.exists(file)) {
					save = new Gson().fromJson(Files.readString(file), Save.class);
				}
			} catch (Exception e) {
				ErrorReporter.report("Tcg.data", e);
			}
			if (save == null) {
				save = new Save();
			}
		}
		return save;
	}

	/**
	 * Writes the whole Save as pretty JSON. A failure is only reported, and the in-memory value
	 * stays.
	 */
	private static void saveSave() {
		try {
			FileIo.writeString(FabricLoader.getInstance().getConfigDir().resolve("zalsato_qol_" + ID + ".json"),
					new GsonBuilder().setPrettyPrinting().create().toJson(getSave()));
		} catch (Exception e) {
			ErrorReporter.report("Tcg.persist", e);
		}
	}

	public static boolean isSoundsEnabled() {
		return getSave().sounds;
	}

	/** Enregistrement, catalogue et boucle de ping. */
	public static void init() {
		// The catalogue loads eagerly here, so the first screen does not pay for parsing.
		cards(); // charge le catalogue
		// Only the text setting reads playerState, and it is null-safe; the toggles persist
		// immediately through saveSave.
		ModuleRegistry.register(new Module(ID, TITLE,
				"Jeu de cartes à collectionner : blocs, objets, créatures, minerais et lingots de Zalsato… "
				+ "Un pack de 5 cartes toutes les 10 minutes (même déconnecté) et tous les 50 000 blocs minés "
				+ "(10 packs en attente au plus). Huit raretés par exemplaire, de Commune à Primordiale, "
				+ "et des variantes Full Art et Secrète dorée.",
				Module.Category.AFFICHAGE, () -> Items.PAPER, false)
				.withIconId(IdleMine.textureFor("mod_tcg"))
				.withSettings(() -> List.of(
						Module.textSetting(() -> playerState == null
								? "Ouvre hub > Zalsato TCG pour voir tes packs."
								: "Packs : " + playerState.stock() + " / " + playerState.max()
										+ " · poussière : " + playerState.dust()),
						Module.boolSetting("Notification à l'écran quand un pack arrive",
								() -> getSave().notify, value -> {
									getSave().notify = value;
									saveSave();
								}),
						Module.boolSetting("Sons du jeu",
								() -> getSave().sounds, value -> {
									getSave().sounds = value;
									saveSave();
								}),
						Module.actionSetting("Tester la notification",
								() -> TcgRenderer.showPackReady(Math.max(1,
										playerState == null ? 1 : playerState.stock()), 10))))
				.withRequirements(
						"Packs : 1 toutes les 10 minutes, même déconnecté (ils sont comptés à ta prochaine connexion à Zalsato), et 1 tous les 50 000 blocs minés. Au plus 10 packs en attente : ouvre-les !",
						"Chaque pack contient 5 cartes tirées au hasard parmi toutes les cartes. "
						+ "Un pack doré toutes les 10 ouvertures (au moins Rare, plus de variantes). "
						+ "Une carte Légendaire ou mieux est garantie au plus tard au 40ᵉ pack.",
						"Raretés : Commune, Rare, Épique, Légendaire, Mythique, Astral, Void, Primordial. "
						+ "Variantes : Full Art (environ 2 %) et Secrète dorée (environ 0,3 %).",
						"Poussière : recycle tes doublons (il reste toujours un exemplaire), puis fabrique la carte que tu veux, jusqu'à la rareté Légendaire.",
						"Marché : vends tes cartes contre des jetons, à prix fixe (3 jours) ou aux enchères (24 h), et achète celles des autres. Demandes d'achat : propose un prix pour une carte qui te manque, le premier joueur qui l'a te la vend. Jetons : quêtes, duels, premier pack du jour, ventes et fin de saison.",
						"Fusion : avec 6 exemplaires identiques, 5 donnent 1 exemplaire de la rareté au-dessus et tu gardes le 6ᵉ. Cartes d'événement (11 Novembre…) : dans les packs pendant l'événement, ensuite seulement au Marché.",
						"Duels : un deck de 5 cartes contre celui d'un autre joueur, 5 manches sur des terrains tirés au hasard. Quêtes du jour, saison du mois, succès, dos de cartes et titres dans les onglets Quêtes et Profil.",
						"Tout est gardé sur le site du mod : pas de triche possible, et ta collection te suit d'un ordinateur à l'autre."));
		// Les entités en cache appartiennent au monde : on les oublie quand on le quitte.
		net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
			// The cached entities belong to the world, so the cache is emptied on the first tick
			// without a level.
			if (minecraft.level == null && !entityCache.isEmpty()) {
				entityCache.clear();
			}
		});
		// Daemon, so the endless ping loop never keeps the game process alive.
		var daemon = new Thread(Tcg::pingLoop, "ZalsatoQoL-" + ID);
		daemon.setDaemon(true);
		daemon.start();
	}

	public static boolean isNotify() {
		return getSave().notify;
	}

	/**
	 * Persists immediately, like the module's own toggle.
	 */
	public static void setNotify(boolean value) {
		getSave().notify = value;
		saveSave();
	}

	/**
	 * Only delegates toast drawing to TcgRenderer.
	 */
	public static void render(GuiGraphicsExtractor ctx, Minecraft client) {
		TcgRenderer.renderToast(ctx, client);
	}

	/**
	 * Lets tasks call request(), which throws checked exceptions, inside runTask and runAction,
	 * where they are caught and shown.
	 */
	@FunctionalInterface
	public interface ThrowingTask {
		void run() throws Exception;
	}
}
