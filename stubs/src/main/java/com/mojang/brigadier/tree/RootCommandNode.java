// Stand-in for Brigadier's RootCommandNode (not the real library code): the nameless top of a dispatcher's tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import java.util.Map;

public class RootCommandNode<S> extends CommandNode<S> {
	public RootCommandNode() { super(null); }

	@Override
	public String getName() { return ""; }

	@Override
	public void parse(StringReader reader, Map<String, Object> arguments) {}
}
