// Stand-in for Brigadier's CommandContext (not the real library code): source, input and parsed arguments of a run.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.util.Map;

public class CommandContext<S> {
	private final S source;
	private final String input;
	private final Map<String, Object> arguments;
	private final Command<S> command;

	// host: made by CommandDispatcher when it parses a line.
	public CommandContext(S source, String input, Map<String, Object> arguments, Command<S> command) {
		this.source = source;
		this.input = input;
		this.arguments = arguments;
		this.command = command;
	}

	public S getSource() { return source; }
	public String getInput() { return input; }
	public Command<S> getCommand() { return command; }

	public <V> V getArgument(String name, Class<V> clazz) {
		Object value = arguments.get(name);
		if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
		// int.class fails here; Brigadier maps primitive classes to their wrappers.
		if (!clazz.isInstance(value)) throw new IllegalArgumentException("Argument '" + name + "' is " + value.getClass().getSimpleName() + ", not " + clazz.getSimpleName());
		return clazz.cast(value);
	}
}
