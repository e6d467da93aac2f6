package org.syvarel.hybridx.util;

/**
 * Parses "#RRGGBB" (opaque) or "#AARRGGBB" to a color int; 0 ("not set") when empty or malformed.
 */
public final class ColorParser {

	private ColorParser() {
	}

	public static int parse(String color) {
		if (color == null || color.length() != 7 && color.length() != 9 || color.charAt(0) != '#') return 0;
		try {
			long value = Long.parseLong(color.substring(1), 16);
			return color.length() == 7 ? (int) (0xFF000000L | value) : (int) value;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
