// Stand-in for Minecraft's Villager (not the real game code): a living entity with villager data.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Villager extends LivingEntity {
	/**
	 * The profession is null by default; the game starts with none.
	 */
	private VillagerData villagerData = new VillagerData(null, 1);

	public Villager(EntityType<? extends Villager> type, Level level) {
		super(type, level);
	}

	public VillagerData getVillagerData() { return villagerData; }

	public void setVillagerData(VillagerData data) { villagerData = data; }
}
