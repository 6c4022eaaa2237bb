package fr.zalsato.qol.features;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.zalsato.qol.AmountFormat;
import fr.zalsato.qol.ErrorReporter;
import fr.zalsato.qol.FileIo;
import fr.zalsato.qol.IdleOnline;
import fr.zalsato.qol.ItemKeys;
import fr.zalsato.qol.ModuleRegistry;

import java.io.Reader;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Prix de l'hôtel des ventes : chaque annonce vue dans les pages de /ah est notée une fois,
 * ramenée à l'unité, et gardée 7 jours par objet dans {@code <config>/zalsato_ahprices.json}.
 * Avec le partage actif, les annonces partent au site (vendeur brouillé) et les chiffres de tous
 * les joueurs du mod remplacent les siens.
 */
public final class AhPrices {
	private static final Gson GSON = new Gson();
	/**
	 * In milliseconds: KEEP is 7 × 24 × 3,600,000 = 604,800,000.
	 */
	private static final long HOUR = 3_600_000L, DAY = 24 * HOUR, KEEP = 7 * DAY;
	/** Ligne de prix d'une annonce (texte normalisé), hors « prix de vente » des PNJ. */
	private static final Pattern PRICE = Pattern.compile(
			"\\b(?:prix|price)\\b(?!\\s*de vente)[^0-9:]*:?\\s*[^0-9\\s]{0,3}\\s*([0-9][0-9., ]*[0-9]|[0-9])\\s*([kmb])?\\b");
	private static final Pattern SELLER = Pattern.compile("\\b(?:vendeur|seller)\\s*:?\\s*([a-z0-9_]{2,16})");
	private static final Pattern AH_TITLE = Pattern.compile("hotel des ventes|auction|\\bhdv\\b|\\bah\\b");

	/** Les annonces notées, par objet. */
	public static final class Data {
		public Map<String, List<Listing>> items = new LinkedHashMap<>();
	}

	/** Une annonce : moment vu, prix à l'unité, et sa signature (vendeur, prix, quantité). */
	public static final class Listing {
		public long t;
		public double unit;
		public String id;
	}

	/** Chiffres sur 7 jours : {@code days} du plus ancien au plus récent, ≤ 0 = pas de prix ce jour. */
	public record PriceSnapshot(int n7, double med7, double med24, double trend, double[] days, double low7) {
	}

	public record PriceStats(double average, double lowest, int count) {
	}

	private static Data data;
	private static boolean dirty;
	private static int tickCounter;
	/** Chiffres partagés reçus du site, par objet. */
	private static final Map<String, PriceSnapshot> shared = new ConcurrentHashMap<>();
	/**
	 * Last time each name was queued for the site, so each name is asked at most every 10 minutes.
	 */
	private static final Map<String, Long> asked = new ConcurrentHashMap<>();
	/** Annonces et objets à envoyer au prochain échange avec le site. */
	private static final List<JsonObject> outgoing = new ArrayList<>();
	/**
	 * outgoing also guards wanted: both are filled on the game thread and emptied together in
	 * sync.
	 */
	private static final Set<String> wanted = new LinkedHashSet<>();
	/**
	 * Set on the game thread and cleared by the request thread, so only one request runs at a
	 * time.
	 */
	private static volatile boolean sending;
	private static long lastSend;

	private AhPrices() {
	}

	private static Path file() {
		return FabricLoader.getInstance().getConfigDir().resolve("zalsato_ahprices.json");
	}

	public static Data getData() {
		if (data == null) {
			try (Reader reader = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
				data = GSON.fromJson(reader, Data.class);
			} catch (Exception ignored) {
				// Missing or unreadable file: start empty.
			}
			if (data == null || data.items == null) data = new Data();
			// Old listings are pruned only on this first load; later reads filter by age in
			// kept().
			prune();
		}
		return data;
	}

	/** Clé d'agrégation : le nom affiché de l'objet. */
	public static String itemName(ItemStack stack) {
		return ItemKeys.normalizeSpaces(stack.getHoverName().getString());
	}

	/** Prix à l'unité (médiane 24 h, sinon 7 jours), NaN si inconnu. */
	public static double getPrice(ItemStack stack) {
		PriceSnapshot snap = getSnapshot(stack);
		if (snap == null) return Double.NaN;
		// With no listing in the last 24 h, med24 is NaN and the 7-day median is used.
		return !Double.isNaN(snap.med24()) ? snap.med24() : snap.med7();
	}

	public static PriceSnapshot getSnapshot(ItemStack stack) {
		String name = itemName(stack);
		if (ModuleRegistry.config.ahShare) {
			Long at = asked.get(name);
			// Asked again every 10 minutes at most.
			if (at == null || System.currentTimeMillis() - at > 10 * 60_000L) {
				asked.put(name, System.currentTimeMillis());
				synchronized (outgoing) {
					wanted.add(name);
				}
			}
			PriceSnapshot snap = shared.get(name);
			// Without enough shared listings the player's own figures are shown.
			if (snap != null && snap.n7() >= 3) return snap;
		}
		// kept() returns at least one listing past this point, so low ends as a real price.
		List<Listing> list = kept(name);
		if (list.isEmpty()) return null;
		long now = System.currentTimeMillis();
		List<Double> all = new ArrayList<>(), last24 = new ArrayList<>();
		double[] days = new double[7];
		List<List<Double>> perDay = new ArrayList<>();
		for (int i = 0; i < 7; i++) perDay.add(new ArrayList<>());
		double low = Double.MAX_VALUE;
		for (Listing l : list) {
			all.add(l.unit);
			low = Math.min(low, l.unit);
			if (now - l.t < DAY) last24.add(l.unit);
			// Buckets listings by whole days of age, capped at 6, with index 6 for today: a
			// listing 30 h old has age 1 and goes to index 5.
			int day = 6 - (int) Math.min(6, Math.max(0, (now - l.t) / DAY));
			perDay.get(day).add(l.unit);
		}
		for (int i = 0; i < 7; i++) days[i] = perDay.get(i).isEmpty() ? 0 : median(perDay.get(i));
		double first = Double.NaN, lastDay = Double.NaN;
		for (double d : days) {
			if (d <= 0) continue;
			if (Double.isNaN(first)) first = d;
			lastDay = d;
		}
		int withData = 0;
		for (double d : days) if (d > 0) withData++;
		// Percent change from the oldest day with a price to the newest: 100 then 120 gives +20.
		// With fewer than two such days it is NaN.
		double trend = withData >= 2 ? (lastDay / first - 1) * 100 : Double.NaN;
		return new PriceSnapshot(all.size(), median(all), last24.isEmpty() ? Double.NaN : median(last24), trend, days, low);
	}

	/** Prix moyen, plus bas et nombre d'annonces vues par le joueur ; null si aucune. */
	public static PriceStats getStats(ItemStack stack) {
		List<Listing> list = kept(itemName(stack));
		if (list.isEmpty()) return null;
		double sum = 0, low = Double.MAX_VALUE;
		for (Listing l : list) {
			sum += l.unit;
			low = Math.min(low, l.unit);
		}
		return new PriceStats(sum / list.size(), low, list.size());
	}

	public static String formatPrice(double price) {
		if (Double.isNaN(price)) return "?";
		// Unit prices under 10 keep two decimals, e.g. 0.25 gives "0,25".
		if (price < 10 && price != Math.floor(price)) {
			return String.format(Locale.ROOT, "%.2f", price).replace('.', ',');
		}
		return AmountFormat.formatCompact(price);
	}

	public static void save() {
		if (data == null || !dirty) return;
		try {
			Files.createDirectories(file().getParent());
			FileIo.writeString(file(), GSON.toJson(data));
			dirty = false;
		} catch (Exception e) {
			ErrorReporter.report("AhPrices.save", e);
		}
	}

	public static void reset() {
		data = new Data();
		// Clearing asked makes every item be requested from the site again.
		shared.clear();
		asked.clear();
		dirty = true;
		save();
	}

	/** Relève les annonces de la page de /ah ouverte (toutes les 10 ticks) et échange avec le site. */
	public static void onClientTick(Minecraft mc) {
		// Acts every 10th tick; the counter only advances while the module is enabled.
		if (!ModuleRegistry.isEnabled("ahprice") || ++tickCounter % 10 != 0) return;
		if (mc.gui.screen() instanceof AbstractContainerScreen<?> screen
				&& AH_TITLE.matcher(AmountFormat.normalizeText(screen.getTitle().getString())).find()) {
			for (Slot slot : screen.getMenu().slots) {
				// Skips the player's own inventory slots shown below the listings.
				if (slot.container instanceof Inventory) continue;
				ItemStack stack = slot.getItem();
				if (!stack.isEmpty()) record(stack);
			}
		} else if (dirty && tickCounter % 600 == 0) {
			save();
		}
		sync();
	}

	/** Note une annonce une seule fois : même vendeur, même prix et même quantité = même annonce. */
	private static void record(ItemStack stack) {
		double price = Double.NaN;
		boolean unit = false;
		String seller = "";
		for (Component line : ItemKeys.loreLines(stack)) {
			String text = AmountFormat.normalizeText(line.getString());
			Matcher m = PRICE.matcher(text);
			// Only the first price line counts, while the seller comes from the last line that
			// names one.
			if (Double.isNaN(price) && m.find()) {
				price = AmountFormat.parseAmountWithSuffix(m.group(1) + (m.group(2) == null ? "" : m.group(2)));
				unit = text.contains("unit");
			}
			Matcher s = SELLER.matcher(text);
			if (s.find()) seller = s.group(1);
		}
		if (Double.isNaN(price) || price <= 0) return;
		String name = itemName(stack);
		// The signature is seller|price|count, so two listings with the same three values count as
		// one.
		String id = seller + "|" + price + "|" + stack.getCount();
		List<Listing> list = getData().items.computeIfAbsent(name, k -> new ArrayList<>());
		for (Listing l : list) if (id.equals(l.id)) return;
		Listing l = new Listing();
		l.t = System.currentTimeMillis();
		// A line mentioning "unit" is read as a per-unit price. Otherwise the price covers the
		// stack: 640 for 64 items gives 10 each.
		l.unit = unit ? price : price / stack.getCount();
		l.id = id;
		list.add(l);
		dirty = true;
		if (ModuleRegistry.config.ahShare) {
			JsonObject o = new JsonObject();
			o.addProperty("item", name);
			o.addProperty("price", price);
			o.addProperty("qty", stack.getCount());
			// The seller is only sent scrambled.
			o.addProperty("seller", Integer.toHexString(seller.hashCode()));
			synchronized (outgoing) {
				outgoing.add(o);
			}
		}
	}

	/**
	 * Envoie les annonces notées et demande les chiffres partagés des objets survolés
	 * (au plus toutes les 5 s, en tâche de fond).
	 */
	private static void sync() {
		if (!ModuleRegistry.config.ahShare || sending || System.currentTimeMillis() - lastSend < 5_000) return;
		JsonObject body = new JsonObject();
		synchronized (outgoing) {
			// With nothing queued, no request is sent and lastSend stays unchanged.
			if (outgoing.isEmpty() && wanted.isEmpty()) return;
			JsonArray listings = new JsonArray();
			outgoing.forEach(listings::add);
			JsonArray items = new JsonArray();
			wanted.forEach(items::add);
			// Both queues are copied and cleared under the lock, so entries added during the
			// request wait for the next one.
			outgoing.clear();
			wanted.clear();
			body.add("listings", listings);
			body.add("items", items);
		}
		sending = true;
		lastSend = System.currentTimeMillis();
		Thread t = new Thread(() -> {
			try {
				HttpResponse<String> res = IdleOnline.request("POST", "/ah/prices", body.toString(), IdleOnline.getToken());
				if (res.statusCode() != 200) return;
				JsonObject answer = JsonParser.parseString(res.body()).getAsJsonObject().getAsJsonObject("items");
				if (answer == null) return;
				for (Map.Entry<String, JsonElement> e : answer.entrySet()) {
					JsonObject o = e.getValue().getAsJsonObject();
					double[] days = new double[7];
					JsonArray arr = o.has("days") ? o.getAsJsonArray("days") : new JsonArray();
					// Days the answer lacks stay 0, which means no price for that day.
					for (int i = 0; i < 7 && i < arr.size(); i++) days[i] = arr.get(i).getAsDouble();
					// A missing n7 gives 0, below the 3 needed for the shared figures to be used.
					shared.put(e.getKey(), new PriceSnapshot(o.has("n7") ? o.get("n7").getAsInt() : 0,
							num(o, "med7"), num(o, "med24"), num(o, "trend"), days, num(o, "low7")));
				}
			} catch (Exception e) {
				// Offline or unexpected answer: the player's own figures stay in use.
			} finally {
				sending = false;
			}
		}, "ZalsatoQoL-ahprices");
		t.setDaemon(true);
		t.start();
	}

	private static double num(JsonObject o, String key) {
		// An absent key or a JSON null gives NaN.
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : Double.NaN;
	}

	/** Annonces des 7 derniers jours de l'objet, sans les prix 10 fois au-dessus ou en dessous des autres. */
	private static List<Listing> kept(String name) {
		List<Listing> list = getData().items.get(name);
		if (list == null || list.isEmpty()) return List.of();
		long since = System.currentTimeMillis() - KEEP;
		List<Double> units = new ArrayList<>();
		for (Listing l : list) if (l.t >= since) units.add(l.unit);
		if (units.isEmpty()) return List.of();
		// Keeps prices within a factor of 10 of the week's median: with a median of 50, only unit
		// prices from 5 to 500 are kept.
		double med = median(units);
		List<Listing> out = new ArrayList<>();
		for (Listing l : list) {
			if (l.t >= since && l.unit <= med * 10 && l.unit >= med / 10) out.add(l);
		}
		return out;
	}

	private static double median(List<Double> values) {
		List<Double> sorted = new ArrayList<>(values);
		Collections.sort(sorted);
		int n = sorted.size();
		// Even sizes average the two middle values: [1, 2, 3, 10] gives 2.5. Every caller passes a
		// non-empty list.
		return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2;
	}

	/** Oublie les annonces de plus de 7 jours. */
	private static void prune() {
		long since = System.currentTimeMillis() - KEEP;
		for (List<Listing> list : data.items.values()) {
			if (list != null) list.removeIf(l -> l == null || l.t < since);
		}
		// Items left with no listing are removed.
		data.items.values().removeIf(list -> list == null || list.isEmpty());
	}
}
