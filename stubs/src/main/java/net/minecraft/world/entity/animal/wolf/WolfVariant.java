// Stand-in for Minecraft's WolfVariant (not the real game code): a wolf coat, known by its id.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.resources.Identifier;

public record WolfVariant(Identifier id) {
}
