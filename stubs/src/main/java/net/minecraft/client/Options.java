// Stand-in for Minecraft's Options (not the real game code): the vanilla key mappings the mod reads, plus the mods' own,
// and the selected resource packs; kept in options.txt in the game folder.
package net.minecraft.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.platform.InputConstants;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackRepository;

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
	/** The selected resource packs above vanilla, lowest priority first. */
	public List<String> resourcePacks = new ArrayList<>();
	private final Path file;

	// host: the options of the game folder (its options.txt).
	public Options(Path gameDirectory) {
		this.file = gameDirectory.resolve("options.txt");
	}

	/** Writes options.txt: the resource packs, then each key mapping as key_NAME:TYPE:CODE. */
	public void save() {
		List<String> lines = new ArrayList<>(List.of("resourcePacks:" + new Gson().toJson(resourcePacks)));
		for (KeyMapping mapping : keyMappings) lines.add("key_" + mapping.getName() + ":" + mapping.boundKey().getType() + ":" + mapping.boundKey().getValue());
		try {
			Files.write(file, lines);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// host: at start, once the mods registered their key mappings: reads options.txt, then selects its packs.
	public void load(PackRepository packs) throws IOException {
		if (Files.isRegularFile(file)) {
			for (String line : Files.readAllLines(file)) {
				String[] kv = line.split(":", 2);
				if (kv[0].equals("resourcePacks")) resourcePacks = new ArrayList<>(Arrays.asList(new Gson().fromJson(kv[1], String[].class)));
				KeyMapping mapping = kv[0].startsWith("key_") ? KeyMapping.byName(kv[0].substring(4)) : null;
				if (mapping != null) mapping.setKey(InputConstants.Type.valueOf(kv[1].split(":")[0]).getOrCreate(Integer.parseInt(kv[1].split(":")[1])));
			}
			KeyMapping.resetMapping();
		}
		packs.reload();
		packs.setSelected(resourcePacks);
	}

	/** Takes the packs selected in the repository above vanilla, saves, and reloads the resources if they changed. */
	public void updateResourcePacks(PackRepository packs) {
		List<String> before = List.copyOf(resourcePacks);
		resourcePacks = new ArrayList<>(packs.getSelectedIds());
		resourcePacks.remove("vanilla");
		save();
		if (!resourcePacks.equals(before)) Minecraft.getInstance().reloadResourcePacks();
	}
}
