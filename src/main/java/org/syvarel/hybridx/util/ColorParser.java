/*
 * Turns a hex colour string into an Android ARGB int using one regex check and one hex parse.
 */
package org.syvarel.hybridx.util;

/**
 * Parses "#RRGGBB" (opaque) or "#AARRGGBB" to a color int; 0 ("not set") when empty or malformed.
 */
public final class ColorParser {

	private ColorParser() {
	}

	public static int parse(String color) {
		if (color == null || !color.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) return 0;
		long value = Long.parseLong(color.substring(1), 16);
		// Example: "#FF8800" parses to 0xFF8800 and gains alpha 0xFF; "#80FF8800" keeps its own
		// alpha, and the int cast keeps the low 32 bits.
		return color.length() == 7 ? (int) (0xFF000000L | value) : (int) value;
	}
}
