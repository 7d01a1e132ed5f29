package garbeno.tagging.ensemble.weighted;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WeightedPosMorphEnsembleTest {
	// ADV is seen far more often than ADJD, which outweighs ADJD's better shares
	private static final String FREQUENCY_BLOCKS = "\nADV\t1000\nADV\t500\nADJD\t500\n\nADJD\t10\nADJD\t6\nADV\t4\n";
	// a tagger that often says NE for gold NN and Nom for gold Acc
	private static final String WEAK_TABLE = "NN\t100\nNN\t60\nNE\t40\n\nNE\t100\nNE\t95\nNN\t5\n\n"
			+ "NE\tCase\t.Nom\t200\n.Nom\t180\n.Acc\t20\n\nNE\tCase\t.Acc\t100\n.Nom\t40\n.Acc\t60\n" + FREQUENCY_BLOCKS;
	// a tagger that is always right on NN and Acc; it never said NN for gold NE, so NE loses by
	// that missing entry however large its weight
	private static final String STRONG_TABLE = "NN\t100\nNN\t100\n\nNE\t100\nNE\t100\n\n"
			+ "NE\tCase\t.Nom\t200\n.Nom\t190\n.Acc\t10\n\nNE\tCase\t.Acc\t100\n.Acc\t100\n" + FREQUENCY_BLOCKS;
	// tables that know neither the POS nor the Case values at hand
	private static final String UNRELATED_TABLE = "XY\t10\nXY\t10\n\nNN\tCase\t.Gen\t10\n.Gen\t10\n";

	@TempDir
	Path dir;

	@Test
	void weighsPosAndMorphWithTheTables() throws IOException {
		List<String> lines = run(
			tagger("t1", WEAK_TABLE, "Ball NE Case=Nom", "rollt VVFIN _", "", "Maria NE Case=Nom|Number=Sg", "gern ADV _"),
			tagger("t2", WEAK_TABLE, "Ball NE Case=Nom", "rollt VVFIN _", "", "Maria NE Case=Nom|Number=Sg", "gern ADJD _"),
			tagger("t3", STRONG_TABLE, "Ball NN Case=Nom|Number=Sg", "rollt VVFIN _", "", "Maria NE Case=Acc|Number=Sg", "gern ADJD _")
		);

		assertEquals(6, lines.size());
		assertToken(lines.get(0), "1", "Ball", "NN", "Case=Nom", "Number=Sg");
		assertToken(lines.get(1), "2", "rollt", "VVFIN");
		assertEquals("", lines.get(2));
		assertToken(lines.get(3), "1", "Maria", "NE", "Case=Acc", "Number=Sg");
		assertToken(lines.get(4), "2", "gern", "ADV");
		assertEquals("", lines.get(5));
	}

	@Test
	void fallsBackToMajorityAndEarliestTagger() throws IOException {
		List<String> lines = run(
			tagger("t1", UNRELATED_TABLE, "Peter NE Case=Dat", "gut ADJA|ADV _"),
			tagger("t2", UNRELATED_TABLE, "Peter NN Case=Nom", "gut NN Case=Nom"),
			tagger("t3", UNRELATED_TABLE, "Peter NN Case=Acc", "gut ART Gender=Fem")
		);

		assertEquals(3, lines.size());
		// the majority beats the earliest tagger; on the Case tie the other POS does not vote
		assertToken(lines.get(0), "1", "Peter", "NN", "Case=Nom");
		// a three-way tie goes to the earliest tagger, whose POS is cut at "|"; the categories of
		// the other POS are dropped
		assertToken(lines.get(1), "2", "gut", "ADJA");
	}

	@Test
	void reportsBadInput() throws IOException, InterruptedException {
		String t1 = tagger("t1", "NN\tCase\t5\n", "Peter NN _");
		assertThrows(IllegalArgumentException.class, () -> run(t1));

		Files.createDirectories(dir.resolve("t2"));
		Files.writeString(dir.resolve("t2.tab"), UNRELATED_TABLE);
		assertThrows(UncheckedIOException.class, () -> run(tagger("t1", UNRELATED_TABLE, "Peter NN _"), "t2"));

		Process usage = new ProcessBuilder(
			Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"),
			WeightedPosMorphEnsemble.class.getName(),
			"out", "t1", "t1.tab", "t2"
		).start();
		String err = new String(usage.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(1, usage.waitFor());
		assertTrue(err.startsWith("Erwarte eine ungerade Anzahl"), err);
	}

	/**
	 * Writes the tagger's directory with one file s.tsv, one token a line as "form POS features"
	 * or "" between sentences, and its table; returns the directory's name.
	 */
	private String tagger(String name, String table, String... tokens) throws IOException {
		StringBuilder text = new StringBuilder();
		for (String token : tokens) {
			if (!token.isEmpty()) {
				String[] parts = token.split(" ");
				text.append("_\t" + parts[0] + "\t_\t_\t" + parts[1] + "\t" + parts[2] + "\t_\t_\t_\t_");
			}
			text.append('\n');
		}
		Files.createDirectories(dir.resolve(name));
		Files.writeString(dir.resolve(name).resolve("s.tsv"), text);
		Files.writeString(dir.resolve(name + ".tab"), table);
		return name;
	}

	private List<String> run(String... taggers) throws IOException {
		Path out = Files.createDirectories(dir.resolve("out"));
		String[] args = new String[1 + 2 * taggers.length];
		args[0] = out.toString();
		for (int i = 0; i < taggers.length; i++) {
			args[1 + 2 * i] = dir.resolve(taggers[i]).toString();
			args[2 + 2 * i] = dir.resolve(taggers[i] + ".tab").toString();
		}
		WeightedPosMorphEnsemble.main(args);
		return Files.readAllLines(out.resolve("s.tsv"));
	}

	private static void assertToken(String line, String index, String form, String pos, String... features) {
		String[] columns = line.split("\t", -1);
		assertEquals(10, columns.length, line);
		assertEquals(List.of(index, form, "_", "_", pos), List.of(columns).subList(0, 5), line);
		Set<String> expected = features.length == 0 ? Set.of("_") : Set.of(features);
		assertEquals(expected, Set.of(columns[5].split("\\|")), line);
		assertEquals(List.of("_", "_", "_", "_"), List.of(columns).subList(6, 10), line);
	}
}
