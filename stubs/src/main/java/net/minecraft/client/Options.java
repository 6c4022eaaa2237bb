// Stand-in for Minecraft's Options (not the real game code): the vanilla key mappings the mod reads, plus the mods' own.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;

public class Options {
	private static final KeyMapping.Category MOVEMENT = KeyMapping.Category.register(Identifier.withDefaultNamespace("movement"));
	private static final KeyMapping.Category GAMEPLAY = KeyMapping.Category.register(Identifier.withDefaultNamespace("gameplay"));
	private static final KeyMapping.Category MULTIPLAYER = KeyMapping.Category.register(Identifier.withDefaultNamespace("multiplayer"));

	public KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, 87, MOVEMENT);
	public KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.Type.KEYSYM, 65, MOVEMENT);
	public KeyMapping keyDown = new KeyMapping("key.back", InputConstants.Type.KEYSYM, 83, MOVEMENT);
	public KeyMapping keyRight = new KeyMapping("key.right", InputConstants.Type.KEYSYM, 68, MOVEMENT);
	public KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, 32, MOVEMENT);
	public KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, 340, MOVEMENT);
	public KeyMapping keySprint = new KeyMapping("key.sprint", InputConstants.Type.KEYSYM, 341, MOVEMENT);
	public KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, GAMEPLAY);
	public KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, GAMEPLAY);
	public KeyMapping keyDrop = new KeyMapping("key.drop", InputConstants.Type.KEYSYM, 81, GAMEPLAY);
	public KeyMapping keyChat = new KeyMapping("key.chat", InputConstants.Type.KEYSYM, 84, MULTIPLAYER);
	/** Every mapping; KeyMappingHelper.registerKeyMapping appends the mods' ones. */
	public KeyMapping[] keyMappings = {keyAttack, keyUse, keyDrop, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint, keyChat};
	private int saves;

	/** The stand-in keeps no options file; it counts the saves. */
	public void save() { saves++; }

	// host: how many times the options were saved.
	public int saveCount() { return saves; }
}
