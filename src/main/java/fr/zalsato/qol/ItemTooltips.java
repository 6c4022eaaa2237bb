package fr.zalsato.qol;

import fr.zalsato.qol.features.AhPrices;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * Extra tooltip lines: the contents of a shulker box and the AH
 * market price, appended to a hovered item.
 */
public final class ItemTooltips {

	private ItemTooltips() {
	}

	/**
	 * Registers the tooltip callback.
	 */
	public static void registerCallbacks() {
		ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> {
			try {
				if (ModuleRegistry.isEnabled("shulker")) {
					addShulkerTooltip(stack, lines);
				}
				if (ModuleRegistry.isEnabled("ahprice") && ModuleRegistry.config.ahTooltip) {
					addAhPriceTooltip(stack, lines);
				}
			} catch (Exception ignored) {
				// A tooltip issue must never break the rest of the display.
			}
		});
	}

	/**
	 * For a shulker box: without the content component, adds a hint under the
	 * server's "... xN" line; otherwise replaces the preview lines with a summary
	 * and the estimated AH value of the content.
	 */
	private static void addShulkerTooltip(ItemStack stack, List<Component> lines) {
		// Only items whose registry path ends in "shulker_box" qualify, so every dyed variant is
		// covered as well.
		if (!BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().endsWith("shulker_box")) {
			return;
		}
		ItemContainerContents container = stack.get(DataComponents.CONTAINER);
		// Without the container component the box's contents were never sent; only a hint is
		// added, under the first line that ends in " xN".
		if (container == null) {
			for (Component line : lines) {
				if (line.getString().matches(".* x\\d+\\s*$")) {
					lines.add(Component.literal("Contenu complet : clic droit « Voir le contenu »")
							.withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
					// Stop after the first match so the hint appears once even if several lines
					// end in " xN".
					break;
				}
			}
			return;
		}

		// Aggregate the content by its AH item key.
		Map<String, Integer> counts = new LinkedHashMap<>();
		Map<String, Component> names = new LinkedHashMap<>();
		// These are one-element arrays because the lambda below can only capture effectively final
		// locals.
		int[] total = { 0 };
		double[] priceSum = { 0 };
		boolean[] hasPrice = { false };
		container.nonEmptyItemCopyStream().forEach(s -> {
			String key = AhPrices.itemName(s);
			counts.merge(key, s.getCount(), Integer::sum);
			names.putIfAbsent(key, s.getHoverName());
			// This counts occupied slots, not items; two slots holding the same item count twice
			// here but once in counts.
			total[0]++;
			double p = AhPrices.getPrice(s);
			if (!Double.isNaN(p)) {
				// A stack with no known price adds nothing, so the sum is a lower bound whenever
				// some entries are unpriced.
				priceSum[0] += p * s.getCount();
				hasPrice[0] = true;
			}
		});
		if (counts.isEmpty()) {
			lines.add(Component.literal("Shulker vide").withStyle(ChatFormatting.DARK_GRAY));
			return;
		}

		// Inventory-like summary preview: first 5 stacks + "... X more".
		// These lines are removed from the tooltip so they are not shown twice.
		List<String> preview = new ArrayList<>();
		// This rebuilds the client's own preview text (first 5 stacks, then "and N more") so those
		// lines can be matched and removed. For 8 slots it gives 5 lines plus the "3 more" line.
		container.nonEmptyItemCopyStream()
				.limit(5)
				.forEach(s -> preview.add(s.getHoverName().getString() + " x" + s.getCount()));
		if (total[0] > 5) {
			preview.add(I18n.get("item.container.more_items", total[0] - 5));
		}
		// Lines are compared by their stripped plain text. Any other tooltip line with the same
		// text as a preview entry is removed too.
		lines.removeIf(line -> preview.contains(line.getString().strip()));

		// The 27 is fixed, so a container with a different slot count would still show "/27".
		lines.add(Component.literal(
				total[0] + "/27 cases · " + counts.size() + " objet" + (counts.size() > 1 ? "s" : "") + " différent"
						+ (counts.size() > 1 ? "s" : ""))
				.withStyle(ChatFormatting.GOLD));
		// The value line is skipped when no item had a price or when the sum is zero.
		if (hasPrice[0] && priceSum[0] > 0) {
			lines.add(Component.literal("≈ " + AmountFormat.formatCompact(priceSum[0]) + " à l'AH")
					.withStyle(ChatFormatting.YELLOW));
		}
	}

	/**
	 * Market value (unit price) of the item with its price curve over the last 7
	 * days, when the 7-day data has at least 3 listings and a median.
	 */
	private static void addAhPriceTooltip(ItemStack stack, List<Component> lines) {
		AhPrices.PriceSnapshot snap = AhPrices.getSnapshot(stack);
		// Below 3 listings, or with no 7-day median, the code falls back to the average and lowest
		// prices seen. If those stats are also missing, nothing is added.
		if (snap == null || snap.n7() < 3 || Double.isNaN(snap.med7())) {
			// No reliable 7d median → average price and number of listings seen.
			AhPrices.PriceStats priceStats = AhPrices.getStats(stack);
			if (priceStats == null) {
				return;
			}
			lines.add(Component.literal("AH : ").withStyle(ChatFormatting.GOLD)
					.append(Component.literal(AhPrices.formatPrice(priceStats.average()) + " / unité en moyenne")
							.withStyle(ChatFormatting.YELLOW))
					.append(Component.literal(" (" + priceStats.count() + " annonce"
							+ (priceStats.count() > 1 ? "s" : "") + " vue" + (priceStats.count() > 1 ? "s" : "") + ")")
							.withStyle(ChatFormatting.DARK_GRAY)));
			MutableComponent secondLine = Component.literal("     plus bas vu : " + AhPrices.formatPrice(priceStats.lowest()))
					.withStyle(ChatFormatting.GRAY);
			if (stack.getCount() > 1) {
				secondLine.append(Component.literal(" · ce lot ≈ "
						+ AhPrices.formatPrice(priceStats.average() * stack.getCount())).withStyle(ChatFormatting.GRAY));
			}
			lines.add(secondLine);
			return;
		}
		// The 24-hour median is preferred when present; the 7-day median is used otherwise.
		double display = !Double.isNaN(snap.med24()) ? snap.med24() : snap.med7();
		MutableComponent header = Component.literal("AH : ").withStyle(ChatFormatting.GOLD)
				.append(Component.literal(AhPrices.formatPrice(display) + " / unité").withStyle(ChatFormatting.YELLOW));
		// Trend in percent: above +2 rising, below -2 falling.
		if (!Double.isNaN(snap.trend())) {
			double t = snap.trend();
			// Within ±2 the trend counts as flat. The value is rounded with "%.0f", so 1.6 shows
			// as "= 2 %".
			ChatFormatting color = t > 2 ? ChatFormatting.GREEN
					: t < -2 ? ChatFormatting.RED
					: ChatFormatting.GRAY;
			String arrow = t > 2 ? "▲ +" : t < -2 ? "▼ " : "= ";
			header.append(Component.literal("  " + arrow + String.format(Locale.ROOT, "%.0f", t) + " %")
					.withStyle(color));
		}
		lines.add(header);
		lines.add(Component.literal("     7 j : ").withStyle(ChatFormatting.GRAY)
				.append(sparkline(snap.days()))
				.append(Component.literal("  plus bas " + AhPrices.formatPrice(snap.low7()) + " · "
						+ snap.n7() + " annonces").withStyle(ChatFormatting.DARK_GRAY)));
		if (stack.getCount() > 1) {
			lines.add(Component.literal("     ce lot ≈ " + AhPrices.formatPrice(display * stack.getCount()))
					.withStyle(ChatFormatting.GRAY));
		}
	}

	/**
	 * Inline price curve over the given days (bars ▁▂▃▄▅▆▇█). Green bar = rising,
	 * red = falling, yellow = first value or within 2% of the previous one;
	 * "·" = no price that day.
	 * Scaled over its own min/max.
	 */
	private static Component sparkline(double[] days) {
		String bars = "▁▂▃▄▅▆▇█";
		// Days with a value of zero or less are left out of the scale; if every day is like that,
		// min and max stay unused, since each day is then drawn as "·".
		double min = Double.MAX_VALUE;
		double max = 0;
		for (double d : days) {
			if (d > 0) {
				min = Math.min(min, d);
				max = Math.max(max, d);
			}
		}
		MutableComponent out = Component.empty();
		double prev = -1;
		for (double d : days) {
			if (d <= 0) {
				out.append(Component.literal("·").withStyle(ChatFormatting.DARK_GRAY));
				continue;
			}
			// When every priced day has the same value, a middle bar (index 3) is drawn instead of
			// dividing by zero. Otherwise the value is mapped to 0..7, e.g. min 10, max 20, d 15
			// gives round(3.5) = 4.
			int i = max - min < 1e-9 ? 3 : (int) Math.round((d - min) / (max - min) * 7);
			// The colour compares against the last priced day, skipping gaps; a change under 2% of
			// the previous value counts as flat.
			ChatFormatting color = prev < 0 || Math.abs(d - prev) < prev * 0.02
					? ChatFormatting.YELLOW // flat
					: d > prev ? ChatFormatting.GREEN : ChatFormatting.RED;
			out.append(Component.literal(String.valueOf(bars.charAt(i))).withStyle(color));
			prev = d;
		}
		return out;
	}
}
