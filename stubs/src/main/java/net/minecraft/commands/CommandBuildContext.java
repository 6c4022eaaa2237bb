// Stand-in for Minecraft's CommandBuildContext (not the real game code): passed to command registration, unused by the mod.
package net.minecraft.commands;

public class CommandBuildContext {
}
