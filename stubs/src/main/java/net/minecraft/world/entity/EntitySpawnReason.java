// Stand-in for Minecraft's EntitySpawnReason (not the real game code): why an entity is created.
package net.minecraft.world.entity;

public enum EntitySpawnReason { NATURAL, SPAWN_ITEM_USE, COMMAND, LOAD }
