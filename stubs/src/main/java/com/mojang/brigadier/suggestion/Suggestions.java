// Stand-in for Brigadier's Suggestions (not the real library code): the completions offered for one argument.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
	private final int start;
	private final List<String> texts;

	// host: made by SuggestionsBuilder.build().
	public Suggestions(int start, List<String> texts) {
		this.start = start;
		this.texts = List.copyOf(texts);
	}

	// host: where in the input the completed text starts, and the completions in the order given.
	public int start() { return start; }
	public List<String> texts() { return texts; }
}
