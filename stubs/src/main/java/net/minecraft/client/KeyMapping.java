// Stand-in for Minecraft's KeyMapping (not the real game code): a named action bound to a key, with its held state and a click counter.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
	private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
	private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

	private final String name;
	private final InputConstants.Key defaultKey;
	private final Category category;
	private InputConstants.Key key;
	private boolean isDown;
	private int clickCount;

	public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
		this.name = name;
		this.defaultKey = type.getOrCreate(keyCode);
		this.key = defaultKey;
		this.category = category;
		ALL.put(name, this);
		MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
	}

	/** Rebuilds the key lookup after keys were changed. */
	public static void resetMapping() {
		MAP.clear();
		for (KeyMapping mapping : ALL.values()) MAP.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
	}

	// host: a press of this key counts one click for each mapping bound to it.
	public static void click(InputConstants.Key key) {
		for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) mapping.clickCount++;
	}

	// host: holds or releases each mapping bound to the key.
	public static void set(InputConstants.Key key, boolean down) {
		for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) mapping.setDown(down);
	}

	// host: releases every mapping (done when a screen opens).
	public static void releaseAll() {
		for (KeyMapping mapping : ALL.values()) mapping.setDown(false);
	}

	// host: the mapping registered under this name (e.g. "key.zalsato_qol.hub"), or null.
	public static KeyMapping byName(String name) { return ALL.get(name); }

	// host: presses (one click, held) or releases a mapping by its name; false if there is none.
	public static boolean press(String name) {
		KeyMapping mapping = ALL.get(name);
		if (mapping == null) return false;
		mapping.clickCount++;
		mapping.setDown(true);
		return true;
	}

	public static boolean release(String name) {
		KeyMapping mapping = ALL.get(name);
		if (mapping == null) return false;
		mapping.setDown(false);
		return true;
	}

	public String getName() { return name; }
	public Category getCategory() { return category; }
	public InputConstants.Key getDefaultKey() { return defaultKey; }
	public boolean isDown() { return isDown; }
	public void setDown(boolean down) { this.isDown = down; }

	/** True once for each click not yet consumed. */
	public boolean consumeClick() {
		if (clickCount == 0) return false;
		clickCount--;
		return true;
	}

	/** True when the key event is this mapping's (keyboard) key. */
	public boolean matches(KeyEvent event) {
		return event.key() != -1 && key.getType() == InputConstants.Type.KEYSYM && key.getValue() == event.key();
	}

	public void setKey(InputConstants.Key key) { this.key = key; }
	// host: the key bound now.
	public InputConstants.Key boundKey() { return key; }
	public boolean same(KeyMapping other) { return key.equals(other.key); }
	public boolean isDefault() { return key.equals(defaultKey); }
	public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }
	public Component getTranslatedKeyMessage() { return key.getDisplayName(); }

	public record Category(Identifier id) {
		private static final List<Category> CATEGORIES = new ArrayList<>();
		public static final Category DEBUG = register(Identifier.withDefaultNamespace("debug"));

		public static Category register(Identifier id) {
			Category category = new Category(id);
			CATEGORIES.add(category);
			return category;
		}
	}
}
