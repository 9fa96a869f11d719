/*
 * Checks DateUtil, FileUtil, JsonUtil, MapUtil and StringTokenizer with fixed inputs, covering the
 * formats they accept, what they return for input they cannot read, and edge cases such as month
 * ends, ISO weeks and characters split across reads.
 */
package belnorix.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilTest {

	@Test
	void dateParsingFormattingAndArithmetic() {
		// string2datetime accepts several layouts; datetime2string prints yyyy-MM-dd HH:mm:ss, so
		// a missing seconds part comes back as 00.
		assertEquals("2018-03-05 14:30:15", DateUtil.datetime2string(DateUtil.string2datetime("20180305 14:30:15")));
		assertEquals("2018-03-05 14:30:00", DateUtil.datetime2string(DateUtil.string2datetime("05-03-2018 14:30")));
		assertEquals("2018-03-05 14:30:00", DateUtil.datetime2string(DateUtil.string2datetime("2018-03-05T14:30")));
		// With the Z suffix the time is read as UTC, so the epoch value does not depend on the
		// local zone.
		assertEquals(1520260200000L, DateUtil.string2datetime("2018-03-05T14:30:00.000Z").getTime());
		// A string of digits alone is taken as epoch milliseconds.
		assertEquals(1520000000000L, DateUtil.string2datetime("1520000000000").getTime());
		assertNull(DateUtil.string2datetime("20180305"), "a date without a time is no datetime");
		assertNull(DateUtil.string2date("no date here"));

		// date2string takes English month abbreviations in day-month-year or year-month-day order,
		// and six digits as yyMMdd.
		assertEquals("2018-01-31", DateUtil.date2string("31 jan 2018"));
		assertEquals("2018-12-13", DateUtil.date2string("2018 dec 13"));
		assertEquals("2018-03-05", DateUtil.date2string("180305"));
		// string2ymd packs a date into an int as year·10000 + month·100 + day.
		assertEquals(20180305, DateUtil.string2ymd("05-03-2018"));
		assertNull(DateUtil.date2string("no date here"));
		assertNull(DateUtil.string2ymd("no date here"));
		// ISO weeks run Monday to Sunday and week 1 holds 4 January, so week 1 of 2027 starts on
		// Monday 4 January and ends on Sunday 10 January.
		assertEquals("2027-01-04", DateUtil.date2string(DateUtil.week2startdate(2027, 1)));
		assertEquals("2027-01-10", DateUtil.date2string(DateUtil.week2enddate(2027, 1)));
		assertEquals("2018-03-05", DateUtil.ymd2string(20180305));

		// Moving a month clamps to the last day of a shorter month (31 January to 28 February),
		// and a month-end date moves to the next month's end (28 February to 31 March).
		assertEquals("2018-02-28", DateUtil.date2string(DateUtil.nextMonth(DateUtil.string2date("2018-01-31"), 1)));
		assertEquals("2018-03-31", DateUtil.date2string(DateUtil.nextMonth(DateUtil.string2date("2018-02-28"), 1)));
		assertEquals("2017-02-28", DateUtil.date2string(DateUtil.previousYear(DateUtil.string2date("2018-02-28"), 1)));
		// 30 January plus 5 days crosses into February, giving the 4th; the unit name is
		// case-sensitive, so Day gives null.
		assertEquals("2018-02-04", DateUtil.date2string(DateUtil.calcDate(DateUtil.string2date("2018-01-30"), "day", 5)));
		assertNull(DateUtil.calcDate(new java.util.Date(), "Day", 1));
		// daysBetween subtracts the first date from the second, so an earlier second date gives a
		// negative count.
		assertEquals(-7, DateUtil.daysBetween("2018-03-12", "2018-03-05"));
	}

	@Test
	void filePathsAndContents() throws Exception {
		// Backslashes become slashes, repeated separators collapse, and . and .. segments are
		// dropped rather than resolved, so b stays and a leading .. leaves a relative path; names
		// that only start with a dot are kept.
		assertEquals("/a/b/c.txt", FileUtil.normalizePath("\\a\\\\b/../c.txt"));
		assertEquals("a/.hidden/.b", FileUtil.normalizePath("../../a/./.hidden/.b"));
		// The basename drops the ! but keeps the space.
		assertEquals("My File.txt", FileUtil.normalizedBasename("x/../My File!.txt"));
		assertEquals("c.txt", FileUtil.basename("a/b\\c.txt"));
		// The extension is the part after the last dot, in lower case; a name ending in a dot has
		// none.
		assertEquals("gz", FileUtil.extension("Archive.TAR.GZ"));
		assertNull(FileUtil.extension("notes."));

		File f = Files.createTempFile("util", ".txt").toFile();
		FileUtil.string2file("héllo", f);
		assertEquals("héllo", FileUtil.file2string(f));
		// A missing file gives the default instead of throwing.
		assertEquals("fallback", FileUtil.file2string(f + ".missing", "fallback"));
		java.io.StringWriter sw = new java.io.StringWriter();
		try (java.io.PrintWriter pw = new java.io.PrintWriter(sw)) {
			// The leading one-byte x shifts each two-byte é, so with UTF-8 as the default charset
			// buffer boundaries can fall inside a character, and copy must join the pieces.
			FileUtil.copy(new java.io.ByteArrayInputStream(("x" + "é".repeat(3000)).getBytes()), pw);
		}
		assertEquals("x" + "é".repeat(3000), sw.toString(), "a character split between two reads");
	}

	@Test
	void jsonMapsAndTokens() {
		// Values come back as strings: a number as its text, an array as empty; unreadable JSON
		// gives an empty map from toMap and null from beautifyJson.
		Map<String, String> m = JsonUtil.toMap("{\"a\": 1, \"b\": \"x\", \"c\": [1]}");
		assertEquals(Map.of("a", "1", "b", "x", "c", ""), m);
		assertTrue(JsonUtil.toMap("{broken").isEmpty());
		assertNull(JsonUtil.beautifyJson("{broken"));
		// Pretty printing indents by two spaces and writes " : "; \r is stripped so the check
		// holds with any line separator.
		assertEquals("{\n  \"a\" : 1\n}", JsonUtil.beautifyJson("{\"a\":1}").replace("\r", ""));
		assertEquals("{\"k\":\"v\"}", JsonUtil.toJson(Map.of("k", "v")));

		// Arguments pair as key and value; a trailing key without a value is dropped.
		assertEquals(Map.of("a", "1"), MapUtil.createStringMap("a", "1", "b"));
		// Keys are turned into strings (1 becomes "1") and intValue parses text values; n holds x,
		// which is no number, so the given default 5 comes back.
		Map<String, Object> o = MapUtil.createStringObjectMap(1, "7", "n", "x", "t", "true", "s", "  ");
		assertEquals(7, MapUtil.intValue(o, "1"));
		assertEquals(5, MapUtil.intValue(o, "n", 5));
		assertTrue(MapUtil.boolValue(o, "t"));
		assertFalse(MapUtil.boolValue(o, "missing"));
		// hasProperty is false for a value of only spaces; boolValue is false for a missing key or
		// a null value.
		assertFalse(MapUtil.hasProperty(o, "s"));
		assertTrue(MapUtil.hasProperty(o, "n"));
		assertFalse(MapUtil.boolValue(MapUtil.createStringObjectMap("null", null), "null"));

		// Tokens split on runs of spaces and tabs and are indexed from 0 (select, 42, from);
		// getTokenInt gives null for a token that is no number, and getToken gives the default for
		// an index past the end.
		StringTokenizer t = new StringTokenizer("  select  42\tfrom ");
		assertEquals(3, t.tokenCount());
		assertEquals(42, t.getTokenInt(1));
		assertNull(t.getTokenInt(0));
		assertEquals("-", t.getToken(3, "-"));
		assertEquals(0, new StringTokenizer("   ").tokenCount());
	}
}
