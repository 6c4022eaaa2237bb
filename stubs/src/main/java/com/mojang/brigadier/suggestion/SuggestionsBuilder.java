// Stand-in for Brigadier's SuggestionsBuilder (not the real library code): collects completions for the text after start.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
	private final String input;
	private final int start;
	private final List<String> result = new ArrayList<>();

	// host: made by CommandDispatcher.suggest for the argument being typed.
	public SuggestionsBuilder(String input, int start) {
		this.input = input;
		this.start = start;
	}

	public String getInput() { return input; }
	public int getStart() { return start; }
	public String getRemaining() { return input.substring(start); }

	public SuggestionsBuilder suggest(String text) {
		// Unlike Brigadier, text equal to getRemaining() is still added.
		if (!result.contains(text)) result.add(text);
		return this;
	}

	public Suggestions build() { return new Suggestions(start, result); }

	public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
