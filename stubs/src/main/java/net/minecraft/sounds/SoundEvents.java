// Stand-in for Minecraft's SoundEvents (not the real game code): the game sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class SoundEvents {
	public static final SoundEvent AMETHYST_BLOCK_CHIME = register("block.amethyst_block.chime");
	public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("block.amethyst_block.resonate");
	public static final SoundEvent AMETHYST_CLUSTER_BREAK = register("block.amethyst_cluster.break");
	public static final SoundEvent ANVIL_USE = register("block.anvil.use");
	public static final SoundEvent BEACON_ACTIVATE = register("block.beacon.activate");
	public static final SoundEvent BEACON_POWER_SELECT = register("block.beacon.power_select");
	public static final SoundEvent BELL_BLOCK = register("block.bell.use");
	public static final SoundEvent BREWING_STAND_BREW = register("block.brewing_stand.brew");
	public static final SoundEvent CHEST_OPEN = register("block.chest.open");
	public static final SoundEvent ENCHANTMENT_TABLE_USE = register("block.enchantment_table.use");
	public static final SoundEvent END_PORTAL_SPAWN = register("block.end_portal.spawn");
	public static final SoundEvent EVOKER_CAST_SPELL = register("entity.evoker.cast_spell");
	public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("entity.experience_orb.pickup");
	public static final SoundEvent ITEM_PICKUP = register("entity.item.pickup");
	public static final SoundEvent PLAYER_ATTACK_CRIT = register("entity.player.attack.crit");
	public static final SoundEvent PLAYER_ATTACK_STRONG = register("entity.player.attack.strong");
	public static final SoundEvent PLAYER_DEATH = register("entity.player.death");
	public static final SoundEvent PLAYER_HURT = register("entity.player.hurt");
	public static final SoundEvent PLAYER_LEVELUP = register("entity.player.levelup");
	public static final SoundEvent STONE_BUTTON_CLICK_OFF = register("block.stone_button.click_off");
	public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = register("ui.toast.challenge_complete");
	public static final SoundEvent VILLAGER_NO = register("entity.villager.no");
	public static final SoundEvent VILLAGER_TRADE = register("entity.villager.trade");
	public static final SoundEvent VILLAGER_YES = register("entity.villager.yes");
	public static final SoundEvent WANDERING_TRADER_AMBIENT = register("entity.wandering_trader.ambient");
	public static final SoundEvent WANDERING_TRADER_DISAPPEARED = register("entity.wandering_trader.disappeared");
	public static final SoundEvent WANDERING_TRADER_REAPPEARED = register("entity.wandering_trader.reappeared");
	public static final SoundEvent WITCH_CELEBRATE = register("entity.witch.celebrate");
	public static final SoundEvent WITHER_DEATH = register("entity.wither.death");
	public static final SoundEvent WITHER_SPAWN = register("entity.wither.spawn");
	public static final SoundEvent WOODEN_DOOR_OPEN = register("block.wooden_door.open");
	// Sounds the game hands out as registry holders (callers take .value() or pass the holder).
	public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_IRON = registerForHolder("item.armor.equip_iron");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BELL = registerForHolder("block.note_block.bell");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BIT = registerForHolder("block.note_block.bit");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_CHIME = registerForHolder("block.note_block.chime");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_PLING = registerForHolder("block.note_block.pling");
	public static final Holder.Reference<SoundEvent> RAID_HORN = registerForHolder("event.raid.horn");
	public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = registerForHolder("ui.button.click");

	private SoundEvents() {
	}

	/**
	 * Makes the event without entering it in any registry, whereas the game's SoundEvents
	 * registers each sound in the sound event registry as it builds it.
	 */
	private static SoundEvent register(String path) {
		return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path));
	}

	/**
	 * The holder is made directly from a key and the event, rather than obtained by registering
	 * the sound as the game does.
	 */
	private static Holder.Reference<SoundEvent> registerForHolder(String path) {
		Identifier id = Identifier.withDefaultNamespace(path);
		return new Holder.Reference<>(ResourceKey.create(Registries.SOUND_EVENT, id), SoundEvent.createVariableRangeEvent(id));
	}
}
