// Stand-in for Brigadier's IntegerArgumentType (not the real library code): a whole number within [min, max].
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType implements ArgumentType<Integer> {
	private final int minimum;
	private final int maximum;

	private IntegerArgumentType(int minimum, int maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public static IntegerArgumentType integer(int min) { return integer(min, Integer.MAX_VALUE); }
	public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }

	public static int getInteger(CommandContext<?> context, String name) {
		return context.getArgument(name, Integer.class);
	}

	@Override
	public Integer parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		// Reads the whole word up to the next space, while Brigadier reads only digits, '-' and
		// '.', so text glued to a number fails here as one bad integer.
		String word = reader.readUnquotedString();
		int value;
		try {
			value = Integer.parseInt(word);
		} catch (NumberFormatException e) {
			reader.setCursor(start);
			throw new CommandSyntaxException(word.isEmpty() ? "Entier attendu" : "Entier invalide : " + word);
		}
		if (value < minimum) {
			reader.setCursor(start);
			throw new CommandSyntaxException("L'entier doit être au moins " + minimum + ", trouvé " + value);
		}
		if (value > maximum) {
			reader.setCursor(start);
			throw new CommandSyntaxException("L'entier doit être au plus " + maximum + ", trouvé " + value);
		}
		return value;
	}
}
