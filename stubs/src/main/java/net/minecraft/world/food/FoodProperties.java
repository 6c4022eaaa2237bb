// Stand-in for Minecraft's FoodProperties (not the real game code): nutrition of an edible item.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
