// Stand-in for Minecraft's CatVariant (not the real game code): a cat coat, known by its id.
package net.minecraft.world.entity.animal.feline;

import net.minecraft.resources.Identifier;

public record CatVariant(Identifier id) {
}
