/*
 * Runs the game's rule helpers inside a MIDlet already at the main menu. It covers the script
 * interpreter, text wrapping, key folding, rectangle overlap, the image cache, the high-score
 * table and map loading. Each test writes values into the game's fields through GameDriver, calls
 * one method by name, then reads the fields back. All tests share one running game, so whatever a
 * test leaves in place stays there for the next.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run inside the MIDlet while it shows the main menu. */
public class RulesTest
{
	/**
	 * Runs once before every test; no test returns the game to the menu afterwards.
	 */
	@BeforeClass
	public static void menu() throws Exception
	{
		GameDriver.toMenu();
	}

	private static int variable(String name) throws Exception
	{
		// Expects -1 for a name the script never declared.
		return ((Integer) GameDriver.call("valueOfVariable", new Class[] {String.class}, new Object[] {name})).intValue();
	}

	@Test
	public void scriptDeclaresAssignsBranchesAndJumps() throws Exception
	{
		String[] script = {"?a,7", "?b,0", "?c,0", "?z, 0",
				":a=a+3", ":b=a*2", ":b=b-5", ":c=b/4", ":c=c%2",
				";a=10 && b=15", ":c=c+100", "<",
				";a>100 || b[0", ":c=c+1000", "<",
				";a]10 || b=0", ":a=a*10", ":c=c+a", "<",
				":b=b/z", ":a=a%z",
				"=end", ":c=0", "end:",
				":z=-1", ":b=z+2", ";a = 0", ":c=c+b", "<", ";b]z", ":c=c*z", "<", ">"};
		// Both counters are zeroed before loading, so the script's declarations are not mixed with
		// variables from earlier runs.
		GameDriver.set("scriptVarCount", new Integer(0));
		GameDriver.set("nextVarSlot", new Integer(0));
		String[] lines = (String[]) GameDriver.get("scriptLines");
		// The script is copied into the game's existing array, which must hold at least
		// script.length entries or arraycopy throws; scriptLineCount then sets how many are read.
		System.arraycopy(script, 0, lines, 0, script.length);
		GameDriver.set("scriptLineCount", new Integer(script.length));
		GameDriver.set("scriptIndex", new Integer(0));
		GameDriver.set("scriptState", new Integer(3));
		// The interpreter is not called directly: the test starts it through scriptState and polls
		// until that field reaches 5.
		GameDriver.waitUntil("script end", new GameDriver.Check() { public boolean ok() throws Exception { return ((Integer) GameDriver.get("scriptState")).intValue() == 5; } });
		assertEquals(0, variable("a"));
		assertEquals(1, variable("b"));
		// Asking for "C" when the script used "c" expects the lookup to ignore case.
		assertEquals(-202, variable("C"));
		assertEquals(-1, variable("z"));
		assertEquals(-1, variable("missing"));
	}

	@Test
	public void wrapTextBreaksAtNewlinesAndWidth() throws Exception
	{
		Font font = Font.getFont(64, 0, 8);
		String[] lines = (String[]) GameDriver.call("wrapText", new Class[] {String.class, int.class, Font.class, char.class},
				new Object[] {"ab\n\ncd", new Integer(200), font, new java.lang.Character(' ')});
		// Two newlines in a row give an empty middle line, so each newline ends exactly one line.
		assertArrayEquals(new String[] {"ab", "", "cd"}, lines);
		String text = "mmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmm";
		// Only five m's fit in this width, so the 40-letter word must be split inside the word.
		// The loop checks that every piece fits and that the pieces join back to the text, and 40
		// / 5 gives at least 8 lines.
		int width = font.stringWidth("mmmmm");
		lines = (String[]) GameDriver.call("wrapText", new Class[] {String.class, int.class, Font.class, char.class},
				new Object[] {text, new Integer(width), font, new java.lang.Character(' ')});
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; ++i)
		{
			assertTrue(font.stringWidth(lines[i]) <= width);
			joined.append(lines[i]);
		}
		assertEquals(text, joined.toString());
		assertTrue(lines.length >= 8);

		// The two-argument overload is expected to break at newlines and at the width just like
		// the four-argument one.
		lines = (String[]) GameDriver.call("wrapText", new Class[] {String.class, int.class}, new Object[] {"ab\ncd", new Integer(200)});
		assertArrayEquals(new String[] {"ab", "cd"}, lines);
		lines = (String[]) GameDriver.call("wrapText", new Class[] {String.class, int.class}, new Object[] {text, new Integer(width)});
		joined = new StringBuffer();
		for (int i = 0; i < lines.length; ++i)
		{
			assertTrue(font.stringWidth(lines[i]) <= width);
			joined.append(lines[i]);
		}
		assertEquals(text, joined.toString());
	}

	private static int normalize(int key) throws Exception
	{
		return ((Integer) GameDriver.call("normalizeKey", new Class[] {int.class}, new Object[] {new Integer(key)})).intValue();
	}

	private static int map(int key) throws Exception
	{
		return ((Integer) GameDriver.call("mapKey", new Class[] {int.class}, new Object[] {new Integer(key)})).intValue();
	}

	@Test
	public void keysFoldOntoActions() throws Exception
	{
		// Several codes fold onto one action: 53 and -6 both give -5, 42 gives -1 just as 50 does,
		// and -7 passes through.
		assertEquals(-5, normalize(53));
		assertEquals(-5, normalize(-6));
		assertEquals(-4, normalize(54));
		assertEquals(-3, normalize(52));
		assertEquals(-2, normalize(56));
		assertEquals(-1, normalize(50));
		assertEquals(-7, normalize(-7));
		assertEquals(-1, normalize(42));

		// Codes -1 to -7 and 50 come back unchanged, while 116, 117 and 110 become 50, 42 and 57.
		assertEquals(-1, map(-1));
		assertEquals(-2, map(-2));
		assertEquals(-3, map(-3));
		assertEquals(-4, map(-4));
		assertEquals(-5, map(-5));
		assertEquals(-6, map(-6));
		assertEquals(-7, map(-7));
		assertEquals(50, map(50));
		assertEquals(50, map(116));
		assertEquals(42, map(117));
		assertEquals(57, map(110));
	}

	private static boolean intersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) throws Exception
	{
		Class i = int.class;
		return ((Boolean) GameDriver.call("rectsIntersect", new Class[] {i, i, i, i, i, i, i, i}, new Object[] {
				new Integer(x1), new Integer(y1), new Integer(w1), new Integer(h1),
				new Integer(x2), new Integer(y2), new Integer(w2), new Integer(h2)})).booleanValue();
	}

	@Test
	public void rectanglesIntersectOnlyWhenTheyOverlap() throws Exception
	{
		// Both overlap and containment count as a hit. Rectangles that only touch, like x 0..10
		// against one starting at x 10, do not, and neither do ones lying fully apart in x or in
		// y.
		assertTrue(intersect(0, 0, 10, 10, 5, 5, 10, 10));
		assertTrue(intersect(0, 0, 10, 10, 2, 2, 3, 3));
		assertFalse(intersect(0, 0, 10, 10, 10, 0, 5, 5));
		assertFalse(intersect(0, 0, 10, 10, 0, 10, 5, 5));
		assertFalse(intersect(20, 0, 10, 10, 0, 0, 5, 5));
		assertFalse(intersect(0, 20, 10, 10, 0, 0, 5, 5));
	}

	@Test
	public void imageCacheReturnsTheSameImageAndReusesFreedSlots() throws Exception
	{
		Image first = GameCanvas.getCachedImage(null, "/x.png");
		assertNotNull(first);
		int count = ((Byte) GameDriver.get("cacheCount")).intValue();
		assertSame(first, GameCanvas.getCachedImage(null, "/x.png"));
		assertEquals(count, ((Byte) GameDriver.get("cacheCount")).intValue());
		Image other = GameCanvas.getCachedImage(null, "/star.png");
		assertNotSame(first, other);
		assertEquals(count + 1, ((Byte) GameDriver.get("cacheCount")).intValue());
		String[] keys = (String[]) GameDriver.get("cacheKeys");
		// Blanking the key at count-1 marks that slot as free, so the next new path takes it and
		// the count stays at count+1.
		keys[count - 1] = "";
		Image again = GameCanvas.getCachedImage(null, "/slash.png");
		assertEquals("/slash.png", keys[count - 1]);
		assertEquals(count + 1, ((Byte) GameDriver.get("cacheCount")).intValue());
		assertNotNull(again);
	}

	@Test
	public void highScoresShiftDownBelowTheNewEntry() throws Exception
	{
		int[] scores = (int[]) GameDriver.get("highScores");
		int[][] grid = (int[][]) GameDriver.get("grid");
		// grid[0] gets the markers 0..4 beside the five scores, so the test can see that this
		// column moves with them.
		System.arraycopy(new int[] {500, 400, 300, 200, 100}, 0, scores, 0, 5);
		for (int i = 0; i < 5; ++i)
			grid[0][i] = i;
		GameDriver.set("finalScore", new Integer(350));
		GameDriver.set("editing", Boolean.FALSE);
		GameDriver.call("updateHighScores", new Class[0], new Object[0]);
		// 350 goes in at index 2, entries from there shift down one place and 100 drops off.
		// grid[0] shifts the same way, so grid[0][4] now holds 3 and grid[0][3] holds 2.
		assertArrayEquals(new int[] {500, 400, 350, 300, 200}, scores);
		assertEquals(3, grid[0][4]);
		assertEquals(2, grid[0][3]);
		assertEquals(2, ((Integer) GameDriver.get("newRank")).intValue());
		assertTrue(((Boolean) GameDriver.get("editing")).booleanValue());

		GameDriver.set("finalScore", new Integer(600));
		GameDriver.call("updateHighScores", new Class[0], new Object[0]);
		assertArrayEquals(new int[] {600, 500, 400, 350, 300}, scores);
		assertEquals(0, ((Integer) GameDriver.get("newRank")).intValue());

		// 10 is below the lowest score, 300, so the table stays the same and editing stays false.
		GameDriver.set("finalScore", new Integer(10));
		GameDriver.set("editing", Boolean.FALSE);
		GameDriver.call("updateHighScores", new Class[0], new Object[0]);
		assertArrayEquals(new int[] {600, 500, 400, 350, 300}, scores);
		assertFalse(((Boolean) GameDriver.get("editing")).booleanValue());
	}

	@Test
	public void mapFileGivesSizeWalkableCellsAndDoors() throws Exception
	{
		// mainPak is set and the sprite table loaded before the command that reads the map and the
		// tile image.
		GameCanvas.mainPak = new ResourceLoader("/m.pak");
		GameDriver.call("loadSpriteTable", new Class[0], new Object[0]);
		GameDriver.call("runScriptCommand", new Class[] {String.class}, new Object[] {"3 /m0a.map,/tile0.png"});
		assertEquals(50, GameDriver.intField("mapWidth"));
		assertEquals(20, GameDriver.intField("mapHeight"));
		assertEquals(16, GameDriver.intField("tileWidth"));
		assertEquals(16, GameDriver.intField("tileHeight"));
		Class i = int.class;
		assertFalse(((Boolean) GameDriver.call("isWalkable", new Class[] {i, i}, new Object[] {new Integer(10), new Integer(5)})).booleanValue());
		assertTrue(((Boolean) GameDriver.call("isWalkable", new Class[] {i, i}, new Object[] {new Integer(10), new Integer(15)})).booleanValue());
		// Each door is stored as one flat index: 15*50+48 = 798, which is 15 full rows of 50 plus
		// 48.
		assertEquals(15 * 50 + 48, ((int[]) GameDriver.get("doorTiles"))[0]);
		assertEquals("d0b.s", ((String[]) GameDriver.get("doorScripts"))[0]);
		// A resource that is not there gives null from readText and -1 from findResource, with no
		// exception.
		assertNull(GameCanvas.mainPak.readText("/none.s"));
		assertEquals(-1, GameCanvas.mainPak.findResource("/none.s"));
	}
}
