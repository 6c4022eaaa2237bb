package fr.zalsato.qol;

import fr.zalsato.qol.craft.CraftConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Planificateur recursif : a partir d'un besoin (map item-key -> quantite) et
 * d'un stock, deplie en cascade les besoins non couverts a travers les recettes
 * jusqu'aux matieres sans recette, et produit les etapes de craft a executer
 * du bas vers le haut.
 */
public final class CraftPlanner {

	private CraftPlanner() {
	}

	/** Une etape de craft : {@code times} executions de la recette de {@code key}. */
	public record CraftStep(String key, int times) {
	}

	/** Resultat : etapes de craft + matieres manquantes + lingots manquants. */
	public static final class CraftPlan {

		public final Map<String, Integer> goals;
		public final List<CraftStep> steps = new ArrayList<>();
		/** Matieres sans recette a recolter. */
		public final Map<String, Integer> rawMissing = new LinkedHashMap<>();
		/** Lingots manquants sans recette. */
		public final Map<String, Integer> specialMissing = new LinkedHashMap<>();
		/** Cles en cours de depliage sur la branche courante. */
		private final Set<String> path = new HashSet<>();

		public CraftPlan(Map<String, Integer> goals) {
			this.goals = goals;
		}

		public boolean hasNoGoals() {
			return goals.isEmpty();
		}

		public boolean done() {
			return steps.isEmpty() && rawMissing.isEmpty() && specialMissing.isEmpty();
		}

		/** Nombre total de crafts lances (somme des {@code times}). */
		public int countSteps() {
			int total = 0;
			for (CraftStep step : steps) {
				total += step.times();
			}
			return total;
		}
	}

	/**
	 * Planifie les besoins {@code goals} en puisant dans {@code stock}
	 * et en deroulant {@code recipes}.
	 */
	public static CraftPlan plan(Map<String, Integer> goals, Map<String, Integer> stock, Map<String, CraftConfig.Recipe> recipes) {
		var plan = new CraftPlan(goals);
		// Working copy of the stock: consumption and crafting surplus are recorded here without
		// touching the caller's map.
		Map<String, Integer> remaining = new HashMap<>(stock);
		Map<String, Integer> crafted = new LinkedHashMap<>();
		// On planifie d'abord les besoins dont la chaine de craft est la plus profonde.
		List<String> order = new ArrayList<>(goals.keySet());
		// Deepest chains are planned first so they claim shared intermediates from stock before
		// shallower needs do.
		order.sort((a, b) -> Integer.compare(craftDepth(b, recipes), craftDepth(a, recipes)));
		for (String key : order) {
			// The same remaining map is shared across all needs, so each unit of stock is consumed
			// at most once over the whole plan.
			addToPlan(key, goals.get(key), remaining, recipes, plan, crafted, 0);
		}
		for (var entry : crafted.entrySet()) {
			plan.steps.add(new CraftStep(entry.getKey(), entry.getValue()));
		}
		// Du bas (feuilles) vers le haut (produits finis).
		plan.steps.sort((a, b) -> Integer.compare(craftDepth(a.key(), recipes), craftDepth(b.key(), recipes)));
		return plan;
	}

	private static void addToPlan(String key, int need, Map<String, Integer> remaining,
			Map<String, CraftConfig.Recipe> recipes, CraftPlan plan, Map<String, Integer> crafted, int depth) {
		if (need <= 0) {
			return;
		}
		int have = remaining.getOrDefault(key, 0);
		int use = Math.min(have, need);
		// Stock is taken even when it only partly covers the need; the craft then makes just the
		// missing part.
		remaining.put(key, have - use);
		int missing = need - use;
		if (missing == 0) {
			return;
		}
		CraftConfig.Recipe recipe = recipes.get(key);
		// Beyond depth 20, or where an ingredient leads back to a key being expanded, the key is
		// treated as having no recipe, which stops cyclic recipes from recursing forever.
		if (recipe != null && depth <= 20 && !closesCycle(key, recipe, plan.path)) {
			plan.path.add(key);
			// On produit "times" executions (au moins 1) : surplus remis en stock.
			int times = (missing + recipe.count - 1) / recipe.count;
			Map<String, Integer> usage = new LinkedHashMap<>();
			for (CraftConfig.Ingredient ing : recipe.ingredients) {
				// Each ingredient entry stands for one unit; repeated keys add up, so three
				// identical entries need 3 per craft.
				usage.merge(ing.key, 1, Integer::sum);
			}
			for (var entry : usage.entrySet()) {
				addToPlan(entry.getKey(), entry.getValue() * times, remaining, recipes, plan, crafted, depth + 1);
			}
			plan.path.remove(key);
			// Recorded after the ingredients recurse, so one key accumulates every craft it takes
			// across all needs.
			crafted.merge(key, times, Integer::sum);
			int surplus = times * recipe.count - missing;
			if (surplus > 0) {
				// Leftover output goes back into stock, where later needs for the same key can
				// consume it.
				remaining.merge(key, surplus, Integer::sum);
			}
			return;
		}
		// Pas de recette (ou chaine trop profonde) : les lingots sont comptes a part.
		if (!ItemKeys.isIngotKey(key)) {
			plan.rawMissing.merge(key, missing, Integer::sum);
		} else {
			plan.specialMissing.merge(key, missing, Integer::sum);
		}
	}

	/** Vrai si un ingredient de la recette ramene a une cle en cours de depliage. */
	private static boolean closesCycle(String key, CraftConfig.Recipe recipe, Set<String> path) {
		for (CraftConfig.Ingredient ing : recipe.ingredients) {
			if (ing.key.equals(key) || path.contains(ing.key)) {
				return true;
			}
		}
		return false;
	}

	/** Profondeur de craft (0 = brut). Sert a l'ordre bas-vers-haut. */
	public static int craftDepth(String key, Map<String, CraftConfig.Recipe> recipes) {
		return craftDepthRec(key, recipes, 0);
	}

	private static int craftDepthRec(String key, Map<String, CraftConfig.Recipe> recipes, int depth) {
		CraftConfig.Recipe recipe = recipes.get(key);
		// Same depth-20 cutoff as addToPlan, so recipe cycles end with a finite depth.
		if (recipe == null || depth > 20) {
			return 0;
		}
		int maxDepth = 0;
		Set<String> seen = new HashSet<>();
		for (CraftConfig.Ingredient ing : recipe.ingredients) {
			if (seen.add(ing.key)) {
				maxDepth = Math.max(maxDepth, craftDepthRec(ing.key, recipes, depth + 1));
			}
		}
		return maxDepth + 1;
	}

	/**
	 * Premiere etape (du bas vers le haut) dont les ingredients directs sont tous en stock.
	 * {@code null} si aucune.
	 */
	public static String firstCraftable(CraftPlan plan, Map<String, Integer> inventory, Map<String, CraftConfig.Recipe> recipes) {
		// Walks steps in bottom-up order, so the lowest craftable intermediate is proposed first.
		for (CraftStep step : plan.steps) {
			CraftConfig.Recipe recipe = recipes.get(step.key());
			if (recipe != null && canCraft(recipe, inventory)) {
				return step.key();
			}
		}
		return null;
	}

	/** Vrai si l'inventaire fournit tous les ingredients directs d'une recette. */
	public static boolean canCraft(CraftConfig.Recipe recipe, Map<String, Integer> inventory) {
		Map<String, Integer> usage = new HashMap<>();
		for (CraftConfig.Ingredient ing : recipe.ingredients) {
			usage.merge(ing.key, 1, Integer::sum);
		}
		for (var entry : usage.entrySet()) {
			// Compares against direct ingredients only; a missing sub-ingredient that itself needs
			// crafting counts as missing.
			if (inventory.getOrDefault(entry.getKey(), 0) < entry.getValue()) {
				return false;
			}
		}
		return true;
	}
}
