package fr.zalsato.qol;

import java.util.List;

/**
 * The skill tree: skill definitions, learned checks and the point budget per tree.
 */
public final class RpgSkills {
	public record Skill(String id, int tree, int cost, int level, List<String> after, float col, int row) { }


	/** All skills; "after" lists prerequisites, any one of which unlocks the skill. */
	public static final List<Skill> skills = List.of(
		// Mining: prospect and bait are roots; heavy and instinct each need one;
		// filon needs either heavy or instinct.
		new Skill("prospect", 0, 2, 0, List.of(), 0f, 0),
		new Skill("bait", 0, 2, 0, List.of(), 1f, 0),
		new Skill("heavy", 0, 3, 8, List.of("prospect"), 0f, 1),
		new Skill("instinct", 0, 4, 15, List.of("bait"), 1f, 1),
		new Skill("filon", 0, 5, 15, List.of("heavy", "instinct"), 0.5f, 2));

	private RpgSkills() { }

	public static Skill findSkill(String id) {
		for (Skill skill : skills) {
			if (skill.id().equals(id)) return skill;
		}
		return null;
	}

	public static boolean isLearned(String id) {
		// A skill counts as learned when its id is present in the history list.
		return Rpg.getData().history.contains(id);
	}

	/** Tree levels (0 mining / otherwise fight). */
	public static int treePoints(int tree) {
		return tree == 0 ? Rpg.getMineLevel() : Rpg.getFightLevel();
	}

	public static int availablePoints(int tree) {
		int spent = 0;
		for (String id : Rpg.getData().history) {
			Skill skill = findSkill(id);
			// Ids that match no skill cost nothing.
			if (skill != null && skill.tree() == tree) spent += skill.cost();
		}
		// Example: tree level 10 at 1 point per level with 7 spent leaves 3; the result is never
		// below 0.
		return Math.max(0, treePoints(tree) * Rpg.getBalance().skillPointsPerLevel - spent);
	}

	/** 0 learned · 1 purchase possible · 2 not enough pts · 3 tree level too low ·
	 *  4 no prerequisite learned. */
	public static int learnStatus(Skill skill) {
		// Check order decides which status is shown: prerequisites, then tree level, then points.
		if (isLearned(skill.id())) return 0;
		// At least one of the listed prerequisites must be learned.
		if (!skill.after().isEmpty()
			&& skill.after().stream().noneMatch(RpgSkills::isLearned)) return 4;
		if (treePoints(skill.tree()) < skill.level()) return 3;
		if (availablePoints(skill.tree()) < skill.cost()) return 2;
		return 1;
	}

	/** Learns the skill if it can be bought now; logs and saves on success. */
	public static boolean learn(String id) {
		Skill skill = findSkill(id);
		// Only status 1 buys a skill, so already-learned and blocked skills are never added twice.
		if (skill != null && Rpg.playing() && learnStatus(skill) == 1) {
			Rpg.getData().history.add(id);
			Rpg.logEvent("skill_learn", id);
			Rpg.save();
			return true;
		}
		return false;
	}
}
