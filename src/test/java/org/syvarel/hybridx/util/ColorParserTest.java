/*
 * Checks that ColorParser.parse accepts only "#" followed by six hex digits (alpha FF added) or
 * eight (alpha first), in either case. Everything else, including null and signs, gives 0.
 */
package org.syvarel.hybridx.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorParserTest {

	@Test
	public void parsesBothFormsAndGivesZeroForAnythingElse() {
		assertEquals(0xFF3264C8, ColorParser.parse("#3264c8"));
		assertEquals(0x803264C8, ColorParser.parse("#803264C8"));
		assertEquals(0xFF000000, ColorParser.parse("#000000"));
		for (String bad : new String[]{null, "", "#", "3264C8", "#3264C", "#3264C8F", "#GG64C8", "red", "#-264C8", "#+1234567"}) {
			assertEquals(bad, 0, ColorParser.parse(bad));
		}
	}
}
