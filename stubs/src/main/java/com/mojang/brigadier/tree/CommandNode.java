// Stand-in for Brigadier's CommandNode (not the real library code): a named node with a command and children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CommandNode<S> {
	private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
	private Command<S> command;

	protected CommandNode(Command<S> command) { this.command = command; }

	public abstract String getName();

	public Command<S> getCommand() { return command; }

	public Collection<CommandNode<S>> getChildren() { return children.values(); }

	public CommandNode<S> getChild(String name) { return children.get(name); }

	/** Adds a child; a child with the same name is merged: its command replaces, its children are added in turn. */
	public void addChild(CommandNode<S> node) {
		// A RootCommandNode child is accepted here; Brigadier throws
		// UnsupportedOperationException.
		CommandNode<S> existing = children.get(node.getName());
		if (existing == null) {
			children.put(node.getName(), node);
			return;
		}
		if (node.getCommand() != null) existing.command = node.getCommand();
		for (CommandNode<S> child : node.getChildren()) existing.addChild(child);
	}

	// host: reads this node's part of the input, storing an argument value under its name; throws when it does not match.
	public abstract void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;
}
