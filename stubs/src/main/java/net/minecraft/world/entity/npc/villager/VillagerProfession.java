// Stand-in for Minecraft's VillagerProfession (not the real game code): a villager job, known by its name.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.network.chat.Component;

public record VillagerProfession(Component name) {
}
