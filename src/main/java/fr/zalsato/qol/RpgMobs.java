/*
 * Defines the fixed monster roster as immutable records that hold combat stats, hitbox size,
 * colour, a loot table, sound events and death particles, plus a flat list of every loot item id.
 * Both lookups scan the roster in declaration order: findMonster matches by monster id, and
 * colorForItem matches by loot item. All sound events are built once, when the class initialises,
 * from each monster id and a sound kind.
 */
package fr.zalsato.qol;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Monster definitions for the RPG: stats, loot table, sounds and death particles.
 */
public final class RpgMobs {
	/**
	 * Pairs a loot item id with its drop chance; the shown entries use values from 8 to 40.
	 */
	public record LootEntry(String item, double chance) { }

	/**
	 * In the shown entries, world is one of OVERWORLD, NETHER or END, and ambient and attack
	 * always carry the same "cri" sound.
	 */
	public record MobType(String id, String world, int weight, int hp, int damage, int attackTicks,
		int hitAt, double speed, double strike, int xp,
		float width, float height, int color, List<LootEntry> loot,
		SoundEvent ambient, SoundEvent hurt, SoundEvent death,
		SoundEvent attack, float pitch,
		ParticleOptions deathFx, boolean floats, float scale) { }

	private static SoundEvent soundFor(String id, String kind) {
		// The id becomes "zalsato_qol:rpg.<id>.<kind>". The monsters below use "cri" for both
		// ambient and attack sounds.
		return SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("zalsato_qol", "rpg." + id + "." + kind));
	}

	/**
	 * Within each world the weights add up to 100: 70 + 30 in the overworld, 60 + 40 in the nether
	 * and 50 + 50 in the end. Each loot item belongs to exactly one monster, so the first-match
	 * rule in colorForItem never has to choose between monsters.
	 */
	public static final List<MobType> monsters = List.of(
		new MobType("lutin_malefique", "OVERWORLD", 70, 20, 2, 30, 5, 0.15, 2.0, 15,
			0.42f, 0.85f, 0x7FD36A, List.of(
				new LootEntry("etoffe", 40), new LootEntry("sucre_orge", 20)),
			soundFor("lutin_malefique", "cri"), soundFor("lutin_malefique", "coup"),
			soundFor("lutin_malefique", "mort"), soundFor("lutin_malefique", "cri"), 0.95f,
			ParticleTypes.POOF, false, 0.65f),
		new MobType("bonhomme_corrompu", "OVERWORLD", 30, 35, 3, 40, 6, 0.06, 2.4, 25,
			0.75f, 1.75f, 0xC77DFF, List.of(
				new LootEntry("neige_eternelle", 40), new LootEntry("charbon_gele", 15)),
			soundFor("bonhomme_corrompu", "cri"), soundFor("bonhomme_corrompu", "coup"),
			soundFor("bonhomme_corrompu", "mort"), soundFor("bonhomme_corrompu", "cri"), 0.95f,
			ParticleTypes.SNOWFLAKE, false, 1.0f),
		new MobType("renne_infernal", "NETHER", 60, 50, 5, 50, 8, 0.13, 2.6, 45,
			1.0f, 1.7f, 0xFF7A1A, List.of(
				new LootEntry("cuir_infernal", 40), new LootEntry("braise", 15)),
			soundFor("renne_infernal", "cri"), soundFor("renne_infernal", "coup"),
			soundFor("renne_infernal", "mort"), soundFor("renne_infernal", "cri"), 0.95f,
			ParticleTypes.FLAME, false, 1.0f),
		new MobType("pere_fouettard", "NETHER", 40, 70, 6, 40, 7, 0.08, 3.0, 60,
			0.8f, 2.4f, 0xFF4040, List.of(
				new LootEntry("verge", 35), new LootEntry("sac_charbon", 10)),
			soundFor("pere_fouettard", "cri"), soundFor("pere_fouettard", "coup"),
			soundFor("pere_fouettard", "mort"), soundFor("pere_fouettard", "cri"), 0.95f,
			ParticleTypes.LARGE_SMOKE, false, 1.0f),
		// The only floating monster.
		new MobType("ombre_krampus", "END", 50, 90, 7, 40, 6, 0.09, 2.6, 80,
			0.9f, 2.4f, 0xD48CFF, List.of(
				new LootEntry("essence_ombre", 40), new LootEntry("fragment_invocation", 25)),
			soundFor("ombre_krampus", "cri"), soundFor("ombre_krampus", "coup"),
			soundFor("ombre_krampus", "mort"), soundFor("ombre_krampus", "cri"), 0.95f,
			ParticleTypes.REVERSE_PORTAL, true, 1.0f),
		new MobType("sapin_neant", "END", 50, 110, 8, 50, 8, 0.05, 2.8, 90,
			1.0f, 1.95f, 0x2AC0A0, List.of(
				new LootEntry("aiguille_neant", 40), new LootEntry("etoile_felee", 8)),
			soundFor("sapin_neant", "cri"), soundFor("sapin_neant", "coup"),
			soundFor("sapin_neant", "mort"), soundFor("sapin_neant", "cri"), 0.95f,
			ParticleTypes.PORTAL, false, 1.0f));

	/** Every loot item id across all monsters. */
	public static final List<String> lootItems = List.of(
		"etoffe", "sucre_orge", "neige_eternelle", "charbon_gele", "cuir_infernal", "braise", "verge",
		"sac_charbon", "essence_ombre", "fragment_invocation", "aiguille_neant", "etoile_felee");

	private RpgMobs() { }

	/**
	 * Returns null for an unknown id, so callers must check the result before using it.
	 */
	public static MobType findMonster(String id) {
		for (MobType monster : monsters) {
			if (monster.id().equals(id)) return monster;
		}
		return null;
	}

	/** Colour of the first monster that can drop this item, or a default grey. */
	public static int colorForItem(String item) {
		for (MobType monster : monsters) {
			for (LootEntry loot : monster.loot()) {
				// For example, "braise" is found under renne_infernal, so the method returns
				// 0xFF7A1A.
				if (loot.item().equals(item)) return monster.color();
			}
		}
		// The fallback is the same grey that RpgMiner gives the iron resource.
		return 0xD8D0C8;
	}

}
