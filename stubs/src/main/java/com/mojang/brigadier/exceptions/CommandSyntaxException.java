// Stand-in for Brigadier's CommandSyntaxException (not the real library code): a command line that does not parse.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
	// host: built by the stand-in dispatcher and argument types with a readable message.
	public CommandSyntaxException(String message) { super(message); }
}
