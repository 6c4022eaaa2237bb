/*
 * Keeps three daily quests in the current IdleMine save and draws a new set from a shuffled pool
 * whenever the stored quest day differs from today's ISO date; quests() and tick() both check for
 * this. Gameplay code reports progress through addProgress. claimQuest pays out a chest and a gem
 * for each finished quest, and once every quest of the day is claimed it extends a streak that
 * feeds streakMultiplier. openChest spends a stored chest for coins, gems, shards and a chance at
 * a cosmetic, all scaled to the current total rate.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.features.IdleMine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Quêtes quotidiennes, coffres et séries de journées de quêtes complètes. Tout l'aléatoire passe
 * par le Random système (non déterministe).
 */
public final class DailyQuests {
	private DailyQuests() {}

	private static final Random random = new Random();

	/**
	 * Both arrays are indexed by the chest type that openChest accepts: 0 common, 1 rare, 2
	 * legendary.
	 */
	public static final String[] CHEST_NAMES = { "Coffre commun", "Coffre rare", "Coffre légendaire" };
	public static final String[] CHEST_IDS = { "chest_c", "chest_r", "chest_l" };

	// ====================== Services discrets ——————————————————————————————————————————————————
	public static String today() { return java.time.LocalDate.now().toString(); }
	/**
	 * Uses the ISO week-based year rather than the calendar year, so days at a year boundary keep
	 * the year of their week. The week number is padded to two digits, so week 3 reads "-W03".
	 */
	public static String currentWeek() {
		java.time.LocalDate d = java.time.LocalDate.now();
		return d.get(java.time.temporal.IsoFields.WEEK_BASED_YEAR) + "-W"
				+ String.format("%02d", d.get(java.time.temporal.IsoFields.WEEK_OF_WEEK_BASED_YEAR));
	}
	/**
	 * A streak survives only while the last fully completed day is today or yesterday; one whole
	 * day without claiming every quest ends it. An empty lastFullDay means no day was ever
	 * completed.
	 */
	public static boolean isStreakActive() {
		IdleMine.Save d = IdleMine.currentSave();
		if (d.streak <= 0 || d.lastFullDay.isEmpty()) return false;
		String yesterday = java.time.LocalDate.now().minusDays(1).toString();
		return d.lastFullDay.equals(today()) || d.lastFullDay.equals(yesterday);
	}

	public static final int STREAK_CAP = 10;
	/**
	 * Adds 5% per streak day, capped at STREAK_CAP. A streak of 4 gives 1.2, any streak of 10 or
	 * more gives 1.5, and an inactive streak gives 1.
	 */
	public static double streakMultiplier() {
		IdleMine.Save d = IdleMine.currentSave();
		if (!isStreakActive()) return 1;
		return 1 + 0.05 * Math.min(STREAK_CAP, d.streak);
	}

	// ====================== Quêtes quotidiennes ——————————————————————————————————————————————————
	private static IdleMine.Quest newQuest(String type, double target, int chest) {
		IdleMine.Quest q = new IdleMine.Quest();
		q.type = type;
		// The target is rounded to a whole number and kept at least 1, so a quest can never start
		// out already complete.
		q.target = Math.max(1, Math.round(target));
		q.chest = chest;
		return q;
	}

	private static void rollDailyQuests() {
		IdleMine.Save d = IdleMine.currentSave();
		d.questDay = today();
		d.quests = new ArrayList<>();
		// The rate is floored at 1 so the "earn" target never collapses. With a rate of 100 and a
		// roll of 600, the target is 100 × 3000 = 300000, which is above the 50000 floor.
		double earnRate = Math.max(1, IdleMine.totalRate());
		List<IdleMine.Quest> pool = new ArrayList<>();
		pool.add(newQuest("real",   1500 + random.nextInt(4) * 500, 0));
		pool.add(newQuest("clicks", 400 + random.nextInt(4) * 150, 0));
		pool.add(newQuest("gems",   2 + random.nextInt(2), 1));
		pool.add(newQuest("filons", 2 + random.nextInt(2), 1));
		pool.add(newQuest("buy",    40 + random.nextInt(4) * 20, 0));
		pool.add(newQuest("earn",   Math.max(50_000, earnRate * (2400 + random.nextInt(2400))), 0));
		pool.add(newQuest("depth",  5 + random.nextInt(4), 0));
		// The boss, skills and prestige quests join only once their prerequisite is met. The pool
		// therefore holds 7 to 10 entries, and three quests are always picked.
		if (d.maxDepth >= 9) pool.add(newQuest("boss", 1 + random.nextInt(2), 1));
		if (IdleMine.isSkillUnlocked(0)) pool.add(newQuest("skills", 2 + random.nextInt(2), 0));
		// Quête prestige : proposée seulement si le joueur a déjà prestigé
		if (d.prestigesTotal > 0) pool.add(newQuest("prestige", 1, 1));
		// Shuffling and then taking the first three picks three distinct quest types with equal
		// odds.
		Collections.shuffle(pool, random);
		for (int i = 0; i < 3 && i < pool.size(); i++) d.quests.add(pool.get(i));
	}

	/**
	 * The plural "s" is added only when the target exceeds 1. An unknown type falls back to
	 * showing its raw type string.
	 */
	public static String describeQuest(IdleMine.Quest q) {
		String t = IdleMine.formatNumber(q.target);
		boolean plural = q.target > 1;
		switch (q.type) {
		case "real": return "Casser " + t + " vrais blocs sur Zalsato";
		case "clicks": return "Donner " + t + " coups de pioche dans le hub";
		case "gems": return "Trouver " + t + " gemme" + (plural ? "s" : "");
		case "filons": return "Ramasser " + t + " filon" + (plural ? "s" : "") + " ou cristaux";
		case "buy": return "Embaucher " + t + " mineurs";
		case "earn": return "Gagner " + t + " pépites";
		case "depth": return "Descendre de " + t + " profondeur" + (plural ? "s" : "");
		case "chest": return "Ouvrir un coffre";
		case "boss": return "Vaincre " + t + " boss";
		case "skills": return "Utiliser " + t + " compétences";
		case "prestige": return "Faire un prestige";
		default: return q.type;
		}
	}

	public static List<IdleMine.Quest> quests() {
		IdleMine.Save d = IdleMine.currentSave();
		// The new set is rolled on the first access of a new day, which drops yesterday's quests
		// along with their progress and unclaimed rewards.
		if (!today().equals(d.questDay)) rollDailyQuests();
		return d.quests;
	}

	public static void addProgress(String type, double amount) {
		IdleMine.Save d = IdleMine.currentSave();
		// Progress is ignored while the stored quests belong to an earlier day, so stale quests
		// cannot advance before the new set is rolled.
		if (!today().equals(d.questDay) || d.quests == null) return;
		for (IdleMine.Quest q : d.quests) {
			if (q.claimed || !type.equals(q.type)) continue;
			// Completed quests are skipped and progress is capped at the target, so the completion
			// message fires only on the step that reaches it.
			if (q.progress >= q.target) continue;
			q.progress = Math.min(q.target, q.progress + amount);
			if (q.progress >= q.target) IdleMine.setMessage("📜 Quête terminée : " + describeQuest(q) + " (récupère ta récompense)");
		}
	}

	public static boolean isComplete(IdleMine.Quest q) { return q.progress >= q.target; }

	/** Réclame une quête terminée : coffre + gemme (+ série quand toutes les quêtes du jour sont réclamées). */
	public static boolean claimQuest(int index) {
		// The list comes from quests(), so a claim made just after midnight works on the freshly
		// rolled set.
		IdleMine.Save d = IdleMine.currentSave();
		List<IdleMine.Quest> list = quests();
		if (index < 0 || index >= list.size()) return false;
		IdleMine.Quest q = list.get(index);
		if (q.claimed || !isComplete(q)) return false;
		// The quest is marked claimed before any reward is granted, so a second call returns
		// false.
		q.claimed = true;
		d.questsDone++;
		IdleMine.addChest(q.chest);
		IdleMine.addGemsFrom(1, "quete");
		if (IdleMine.usesSeasonRules()) fr.zalsato.qol.features.IdleExtra.addSeasonXp(30, "quete");
		// Succès Minuit : réclamer une quête exactement à 23:59 (heure locale)
		java.time.LocalDateTime now = java.time.LocalDateTime.now();
		if (now.getHour() == 23 && now.getMinute() == 59) IdleMine.unlockAchievement("minuit");
		// The streak can grow only once per day, because lastFullDay is compared with today.
		// isStreakActive runs before lastFullDay is updated. If yesterday was the last full day, a
		// streak of 3 becomes 4; if the gap is longer, it restarts at 1.
		boolean all = true;
		for (IdleMine.Quest qq : list) if (!qq.claimed) all = false;
		if (all && !today().equals(d.lastFullDay)) {
			d.streak = isStreakActive() ? d.streak + 1 : 1;
			d.lastFullDay = today();
			d.bestStreak = Math.max(d.bestStreak, d.streak);
			IdleMine.setMessage("🔥 Toutes les quêtes du jour ! Série de " + d.streak + " jour"
					+ (d.streak > 1 ? "s" : "") + " (×" + IdleMine.formatDecimal(streakMultiplier()) + ")");
			IdleMine.playSound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.2f, 0.5f);
		} else {
			IdleMine.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.2f, 0.6f);
		}
		IdleMine.saveGame();
		return true;
	}

	// ====================== Coffres —————————————————————————————————————————————————————————————————
	/** Ouvre un coffre {@code type} (0 commun, 1 rare, 2 légendaire). Renvoie la phrase de récompense, ou null. */
	public static String openChest(int type) {
		IdleMine.Save d = IdleMine.currentSave();
		// An out-of-range type, or a type with no stored chests, returns null and changes nothing.
		if (type < 0 || type > 2 || d.chests[type] <= 0) return null;
		d.chests[type]--;
		d.chestsOpened++;
		double rate = Math.max(1, IdleMine.totalRate());
		// Récompenses proportionnelles au revenu actuel.
		double coins;
		int gems;
		int shards = 0;
		double cosmeticChance;
		switch (type) {
		// With a rate of 10, a common chest gives 1300 coins and 0–1 gems. A rare chest gives 7000
		// coins and 2–4 gems. A legendary chest gives 46000 coins, 5–10 gems, and 1–2 shards only
		// after at least one prestige.
		case 0 -> { coins = rate * 120 + 100; gems = random.nextInt(2); cosmeticChance = 0.05; }
		case 1 -> { coins = rate * 600 + 1_000; gems = 2 + random.nextInt(3); cosmeticChance = 0.15; }
		default -> { coins = rate * 3600 + 10_000; gems = 5 + random.nextInt(6);
			if (d.prestigesTotal > 0) shards = 1 + random.nextInt(2); cosmeticChance = 0.40; }
		}
		IdleMine.addCoins(coins);
		IdleMine.addGemsFrom(gems, "coffre");
		d.shards += shards;
		IdleMine.recordSource("shards.coffre", shards);
		StringBuilder reward = new StringBuilder("+" + IdleMine.formatNumber(coins) + " pépites"
				+ (gems > 0 ? ", +" + gems + " gemme" + (gems > 1 ? "s" : "") : ""));
		if (shards > 0) reward.append(", +").append(shards).append(" éclat").append(shards > 1 ? "s" : "");
		// Legendary chests pass true to unlockRandomCosmetic. A null result adds nothing to the
		// reward text.
		if (random.nextDouble() < cosmeticChance) {
			String item = IdleMine.unlockRandomCosmetic(type == 2);
			if (item != null) {
				reward.append(", style « ").append(item).append(" » !");
				ModuleRegistry.sendMessage(Component.literal(
						"✎ BlokaMine Idle : nouveau style de badge « " + item + " » !").withStyle(ChatFormatting.GOLD));
			}
		}
		// Opening a chest counts as progress for quests of type "chest".
		addProgress("chest", 1);
		IdleMine.setMessage("🎁 " + CHEST_NAMES[type] + " : " + reward);
		IdleMine.playSound(SoundEvents.CHEST_OPEN, 1, 0.6f);
		IdleMine.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.5f, 0.6f);
		IdleMine.saveGame();
		return reward.toString();
	}

	/**
	 * Runs the same day-change reroll as quests(), and zeroes a streak once it is no longer
	 * active, for example after a skipped day.
	 */
	public static void tick() {
		IdleMine.Save d = IdleMine.currentSave();
		if (!today().equals(d.questDay)) rollDailyQuests(); // régénère les quêtes au changement de jour
		if (d.streak > 0 && !isStreakActive()) d.streak = 0; // série perdue
	}
}
