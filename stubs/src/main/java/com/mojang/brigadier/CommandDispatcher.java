// Stand-in for Brigadier's CommandDispatcher (not the real library code): a tree of literal/argument nodes that parses and runs lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
	private final RootCommandNode<S> root = new RootCommandNode<>();

	public CommandDispatcher() {}

	/** Adds the command; a literal registered twice merges its children with the first. */
	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		LiteralCommandNode<S> node = command.build();
		root.addChild(node);
		return node;
	}

	public RootCommandNode<S> getRoot() { return root; }

	// host: parses a command line (a leading '/' is dropped) and runs it; unknown or invalid input throws.
	public int execute(String input, S source) throws CommandSyntaxException {
		// Brigadier keeps a leading '/' as part of the command; here it is stripped.
		String line = input.startsWith("/") ? input.substring(1) : input;
		CommandContext<S> context = parse(root, new StringReader(line), source, new LinkedHashMap<>());
		return context.getCommand().run(context);
	}

	private CommandContext<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
			throws CommandSyntaxException {
		String line = reader.getString();
		if (!reader.canRead()) {
			if (node.getCommand() == null) throw new CommandSyntaxException(node == root ? "Commande vide" : "Commande incomplète : " + line);
			return new CommandContext<>(source, line, arguments, node.getCommand());
		}
		if (node != root) {
			if (reader.peek() != ' ') throw new CommandSyntaxException("Espace attendu après : " + line.substring(0, reader.getCursor()));
			reader.skip();
		}
		int start = reader.getCursor();
		CommandSyntaxException error = null;
		for (CommandNode<S> child : relevantChildren(node, reader)) {
			Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
			try {
				child.parse(reader, childArguments);
				return parse(child, reader, source, childArguments);
			} catch (CommandSyntaxException e) {
				if (error == null) error = e;
				reader.setCursor(start);
			}
		}
		if (error != null) throw error;
		String word = new StringReader(reader.getRemaining()).readUnquotedString();
		if (node == root) throw new CommandSyntaxException("Commande inconnue : " + word);
		throw new CommandSyntaxException(word.isEmpty() ? "Argument attendu après : " + line.substring(0, start).strip() : "Argument inconnu ou en trop : " + reader.getRemaining());
	}

	/** Like Brigadier: a literal matching the next word wins alone, else every argument child is tried. */
	private List<CommandNode<S>> relevantChildren(CommandNode<S> node, StringReader reader) {
		int start = reader.getCursor();
		String word = reader.readUnquotedString();
		reader.setCursor(start);
		List<CommandNode<S>> arguments = new ArrayList<>();
		for (CommandNode<S> child : node.getChildren()) {
			if (child instanceof LiteralCommandNode<S> literal) {
				if (literal.getLiteral().equals(word)) return List.of(child);
			} else if (node != root) {
				arguments.add(child);
			}
		}
		return arguments;
	}

	// host: the completions for the last word of a partly typed line (a leading '/' is dropped), in tree order.
	public List<String> suggest(String input, S source) {
		String line = input.startsWith("/") ? input.substring(1) : input;
		List<String> out = new ArrayList<>();
		collect(root, new StringReader(line), source, new LinkedHashMap<>(), out);
		return out;
	}

	private void collect(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments, List<String> out) {
		String line = reader.getString();
		int start = reader.getCursor();
		for (CommandNode<S> child : node.getChildren()) {
			reader.setCursor(start);
			Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
			try {
				child.parse(reader, childArguments);
				if (reader.canRead() && reader.peek() == ' ') {
					reader.skip();
					collect(child, reader, source, childArguments, out);
					continue;
				}
			} catch (CommandSyntaxException ignored) {
				// Not typed in full yet: offer this child for the text after start.
			}
			String remaining = line.substring(start);
			if (child instanceof LiteralCommandNode<S> literal) {
				if (remaining.indexOf(' ') < 0 && literal.getLiteral().startsWith(remaining) && !out.contains(literal.getLiteral())) out.add(literal.getLiteral());
			} else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null) {
				try {
					CommandContext<S> context = new CommandContext<>(source, line, arguments, null);
					for (String text : argument.getCustomSuggestions().getSuggestions(context, new SuggestionsBuilder(line, start)).join().texts()) {
						if (!out.contains(text)) out.add(text);
					}
				} catch (CommandSyntaxException ignored) {
					// A provider that fails offers nothing.
				}
			}
		}
		reader.setCursor(start);
	}
}
