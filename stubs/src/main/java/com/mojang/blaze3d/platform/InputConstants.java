// Stand-in for Blaze3D's InputConstants (not the real game code): keys as (type, GLFW code) with readable names.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class InputConstants {
	public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

	public static Key getKey(KeyEvent event) {
		return event.key() == -1 ? UNKNOWN : Type.KEYSYM.getOrCreate(event.key());
	}

	public enum Type {
		KEYSYM, MOUSE;

		private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

		// host: the one Key of this type for a GLFW key code (or mouse button number).
		public Key getOrCreate(int value) {
			return keys.computeIfAbsent(value, v -> new Key(this, v));
		}
	}

	public static final class Key {
		private final Type type;
		private final int value;

		private Key(Type type, int value) {
			this.type = type;
			this.value = value;
		}

		public Type getType() { return type; }
		public int getValue() { return value; }

		/** English name as the game shows it, e.g. "J", "Right Shift", "Keypad 1", "Left Button". */
		public Component getDisplayName() { return Component.literal(name()); }

		/**
		 * Builds a fixed English name from the code alone. In the game, a Key's display name comes
		 * from a translation key and follows the chosen language.
		 */
		private String name() {
			if (type == Type.MOUSE) {
				return switch (value) {
					case 0 -> "Left Button";
					case 1 -> "Right Button";
					case 2 -> "Middle Button";
					default -> "Button " + (value + 1);
				};
			}
			int v = value;
			if (v >= 65 && v <= 90 || v >= 48 && v <= 57) return String.valueOf((char) v);
			if (v >= 290 && v <= 314) return "F" + (v - 289);
			if (v >= 320 && v <= 329) return "Keypad " + (v - 320);
			return switch (v) {
				case -1 -> "Not Bound";
				case 32 -> "Space";
				case 39 -> "'";
				case 44 -> ",";
				case 45 -> "-";
				case 46 -> ".";
				case 47 -> "/";
				case 59 -> ";";
				case 61 -> "=";
				case 91 -> "[";
				case 92 -> "\\";
				case 93 -> "]";
				case 96 -> "`";
				case 256 -> "Escape";
				case 257 -> "Enter";
				case 258 -> "Tab";
				case 259 -> "Backspace";
				case 260 -> "Insert";
				case 261 -> "Delete";
				case 262 -> "Right";
				case 263 -> "Left";
				case 264 -> "Down";
				case 265 -> "Up";
				case 266 -> "Page Up";
				case 267 -> "Page Down";
				case 268 -> "Home";
				case 269 -> "End";
				case 280 -> "Caps Lock";
				case 281 -> "Scroll Lock";
				case 282 -> "Num Lock";
				case 283 -> "Print Screen";
				case 284 -> "Pause";
				case 330 -> "Keypad .";
				case 331 -> "Keypad /";
				case 332 -> "Keypad *";
				case 333 -> "Keypad -";
				case 334 -> "Keypad +";
				case 335 -> "Keypad Enter";
				case 336 -> "Keypad =";
				case 340 -> "Left Shift";
				case 341 -> "Left Control";
				case 342 -> "Left Alt";
				case 343 -> "Left Win";
				case 344 -> "Right Shift";
				case 345 -> "Right Control";
				case 346 -> "Right Alt";
				case 347 -> "Right Win";
				case 348 -> "Menu";
				default -> "Key " + v;
			};
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Key k && k.type == type && k.value == value;
		}

		@Override
		public int hashCode() { return Objects.hash(type, value); }

		/**
		 * Gives type, code and English name, such as "KEYSYM:65 (A)". The game's Key.toString
		 * gives its translation key name instead.
		 */
		@Override
		public String toString() { return type + ":" + value + " (" + name() + ")"; }
	}
}
