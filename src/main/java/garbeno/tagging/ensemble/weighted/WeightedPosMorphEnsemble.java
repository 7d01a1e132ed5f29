/*
 * Merges the part-of-speech and morphological-feature predictions of several taggers into one
 * output file per input file name. main pairs each tagger's output directory with its table file,
 * and loadWeights turns all tables into one WeightingData before any file is read. For every file
 * in the first tagger's directory, the same-named files of the other taggers are read line by line
 * in step through loadNextTokens. For each token, the POS is chosen first by findBest, with
 * majorityFallback as backup, and each feature category is then decided only among taggers that
 * agree on that POS. Tagger i's table must fill confusion column i, so argument order ties tables
 * to directories.
 */
package garbeno.tagging.ensemble.weighted;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

public class WeightedPosMorphEnsemble {
	private static final Pattern TAB_PATTERN = Pattern.compile(Pattern.quote("\t"));
	private static final Pattern PIPE_PATTERN = Pattern.compile(Pattern.quote("|"));

	/**
	 * Shared by every token whose feature column is "_", so it must never be modified.
	 */
	private static final HashMap<String, String> EMPTY_MORPH = new HashMap<>();

	/**
	 * Zero-based column positions of the form, POS and feature fields in a tagger's tab-separated
	 * line.
	 */
	private static final int INPUT_FORM_INDEX = 1;
	private static final int INPUT_POS_INDEX = 4;
	private static final int INPUT_MORPH_INDEX = 5;

	/**
	 * The loop in ensemble runs while the result is greater than END, so END must stay 0 and the
	 * other two codes must stay positive.
	 */
	private static final int END = 0;
	private static final int TOKEN = 1;
	private static final int NEW_SENTENCE = 2;

	private static class Token {
		public final String form;
		public final String pos;
		public final HashMap<String, String> morph;

		public Token(String form, String pos, HashMap<String, String> morph) {
			this.form = form;
			this.pos = pos;
			this.morph = morph;
		}
	}

	/**
	 * posBaseWeights maps a gold POS to the log of its gold count. posConfusion maps a gold POS to
	 * one map per tagger, from the tagger's POS to log(tagger count) minus log(gold count). The
	 * morph tables hold the same data nested under gold POS and then feature category.
	 */
	private static class WeightingData {
		public final HashMap<String, Double> posBaseWeights;
		public final HashMap<String, ArrayList<HashMap<String, Double>>> posConfusion;
		public final HashMap<String, HashMap<String, HashMap<String, Double>>> morphBaseWeights;
		public final HashMap<String, HashMap<String, HashMap<String, ArrayList<HashMap<String, Double>>>>> morphConfusion;

		public WeightingData() {
			posBaseWeights = new HashMap<>();
			posConfusion = new HashMap<>();
			morphBaseWeights = new HashMap<>();
			morphConfusion = new HashMap<>();
		}
	}

	public static void main(String[] args) {
		// sanity check of command line args
		if (args.length >= 3 && (args.length % 2) != 0) {
			FileSystem fs = FileSystems.getDefault();
			Path outputDir = toPath(fs, args[0]);

			int n = (args.length / 2);

			Path[] inputDirs = new Path[n];
			Path[] tableFiles = new Path[n];
			// j starts at 1 because args[0] is the output directory.
			for (int i = 0, j = 1; i < n; i++) {
				inputDirs[i] = toPath(fs, args[j]); j++;
				tableFiles[i] = toPath(fs, args[j]); j++;
			}

			Path[] inputFiles = new Path[inputDirs.length];
			try {
				// get tagging data for weighting
				WeightingData weighting = loadWeights(tableFiles);

				// try-with-resources block, resource: DirectoryStream for opening and closing
				// directory listing stream, for iteration
				try (DirectoryStream<Path> files = Files.newDirectoryStream(inputDirs[0])) {
					// Only names listed in the first directory are processed, and every other
					// directory must hold a file of the same name, or opening it fails with an
					// IOException.
					for (Path inputFile : files) {
						try {
							Path fileName = inputFile.getFileName();

							inputFiles[0] = inputFile;
							for (int i = 1; i < inputFiles.length; i++) {
								inputFiles[i] = inputDirs[i].resolve(fileName);
							}

							Path outputFile = outputDir.resolve(fileName);
							// The output directory must already exist; an existing output file is
							// truncated and rewritten.
							try (BufferedWriter writer = Files.newBufferedWriter(
												outputFile,
												StandardCharsets.UTF_8,
												StandardOpenOption.CREATE,
												StandardOpenOption.TRUNCATE_EXISTING,
												StandardOpenOption.WRITE)) {
								ensemble(
									writer,
									weighting,
									inputFiles
								);
								writer.flush();
							}
						}
						catch(Exception ex) {
							// The failing file name is printed before the exception is rethrown,
							// and the outer catch wraps IOExceptions as UncheckedIOException,
							// which stops the whole run at the first bad file.
							System.err.println("********");
							System.err.println(inputFile.toString());
							System.err.println("********");
							
							throw ex;
						}
					}
				}
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		else {
			System.err.println("Erwarte eine ungerade Anzahl von Kommandozeilenargumenten, mindestens drei:");
			System.err.println("Ausgabeverzeichnis");
			System.err.println("Ausgabeverzeichnis Tagger 1");
			System.err.println("Konfusionstabelle Tagger 1");
			System.err.println("[Ausgabeverzeichnis Tagger 2");
			System.err.println(" Konfusionstabelle Tagger 2");
			System.err.println(" ...]");

			System.exit(1);
		}
	}

	private static Path toPath(FileSystem fs, String path) {
		return fs.getPath(path).toAbsolutePath().normalize();
	}

	/**
	 * A table file is a series of blocks separated by empty lines. The first line of a block names
	 * a gold value with its count, using two columns for POS or four columns for gold POS,
	 * category, value and count. Each following line until the next empty line holds a tagger
	 * value and how often this tagger produced it for that gold value.
	 */
	private static WeightingData loadWeights(Path[] tableFiles) throws IOException {
		WeightingData result = new WeightingData();

		HashMap<String, Double> currentConfusion;
		// Kept across lines so every confusion line in a block is scaled by its block's gold
		// count.
		double goldCountLog = 0;
		// read weighting files for all input taggers
		for (int i = 0; i < tableFiles.length; i++) {
			Path tableFile = tableFiles[i];

			// try-with-resources block, resource: reader to read weighting table from file
			try (BufferedReader reader = Files.newBufferedReader(tableFile, StandardCharsets.UTF_8)) {
				// Each file starts outside a block, so a block cannot carry over from the previous
				// table.
				currentConfusion = null;
				for (String line; (line = reader.readLine()) != null;) {
					// empty line ends the current block, next line holds a new gold value
					if ("".equals(line)) {
						currentConfusion = null;
						continue;
					}

					String[] parts = TAB_PATTERN.split(line, -1);
					if (currentConfusion == null) {
						String value;
						String countString;

						HashMap<String, Double> baseWeights;
						HashMap<String, ArrayList<HashMap<String, Double>>> confusion;
						// new block, read gold member value
						switch (parts.length) {
							case 2: {
								// POS line
								value = parts[0];
								countString = parts[1];

								baseWeights = result.posBaseWeights;
								confusion = result.posConfusion;
								break;
							}
							case 4: {
								// morph line
								String goldPos = parts[0];
								String morphCat = parts[1];
								value = parts[2];
								countString = parts[3];

								baseWeights = getMorphSubtableOrNew(result.morphBaseWeights, goldPos, morphCat);
								confusion = getMorphSubtableOrNew(result.morphConfusion, goldPos, morphCat);
								break;
							}
							default: {
								// wrong input format
								throw new IllegalArgumentException("Tabellendatei hat falsches Format");
							}
						}

						// put base weight
						goldCountLog = frequencyToWeight(countString);
						putWeight(baseWeights, value, goldCountLog);

						// create confusion table
						currentConfusion = createNewConfusionTable(confusion, i, value, tableFiles.length);
					}
					else {
						// inside current block
						// add tagger value to current block
						putConfusionWeight(
							currentConfusion,
							goldCountLog,
							parts[0],
							parts[1]
						);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Looks up the map for one gold POS and category, creating and inserting empty maps on the
	 * way, so callers can write into the result directly.
	 */
	private static <T> HashMap<String, T> getMorphSubtableOrNew(
			HashMap<String, HashMap<String, HashMap<String, T>>> table,
			String pos, String morphCat) {
		// get or create sub tables
		HashMap<String, HashMap<String, T>> posTable = table.getOrDefault(pos, null);
		if (posTable == null) {
			posTable = new HashMap<>();
			table.put(pos, posTable);
		}

		HashMap<String, T> morphTable = posTable.getOrDefault(morphCat, null);
		if (morphTable == null) {
			morphTable = new HashMap<>();
			posTable.put(morphCat, morphTable);
		}

		return morphTable;
	}

	/**
	 * The list holds one map per tagger, created all at once on first sight of the gold value, so
	 * any tagger index can be used regardless of which table is read first.
	 */
	private static HashMap<String, Double> createNewConfusionTable(
			HashMap<String, ArrayList<HashMap<String, Double>>> confusions, int taggerIndex,
			String goldValue, int nTaggers) {
		ArrayList<HashMap<String, Double>> confusionList = confusions.getOrDefault(goldValue, null);
		if (confusionList == null) {
			// create confusion objects
			confusionList = new ArrayList<HashMap<String, Double>>(nTaggers);
			for (int j = 0; j < nTaggers; j++) {
				confusionList.add(new HashMap<>());
			}
			confusions.put(goldValue, confusionList);
		}

		return confusionList.get(taggerIndex);
	}

	private static void putConfusionWeight(
			HashMap<String, Double> confusionTable, double goldCountLog,
			String taggerValue, String taggerCountString) {
		// Stores log(taggerCount / goldCount); for example, 90 of 100 gives about -0.105, the log
		// of the share of gold cases where this tagger said this value.
		double taggerCountLog = frequencyToWeight(taggerCountString);
		putWeight(
			confusionTable,
			taggerValue,
			taggerCountLog - goldCountLog
		);
	}

	private static void putWeight(
			HashMap<String, Double> weightTable, String value, double weight) {
		weightTable.put(value, weight);
	}

	private static double frequencyToWeight(String countString) {
		long count = Long.parseLong(countString);
		return Math.log(count);
	}

	private static void ensemble(BufferedWriter output, WeightingData weightingData, Path... inputFiles)
			throws IOException {
		Token[] inputTokens = new Token[inputFiles.length];

		// open input streams, finally close in any case
		BufferedReader[] readers = new BufferedReader[inputFiles.length];
		try {
			for (int i = 0; i < inputFiles.length; i++) {
				readers[i] = Files.newBufferedReader(inputFiles[i], StandardCharsets.UTF_8);
			}

			long tokenIndex = 0;
			boolean inSentence = false;

			// for each line, load inputs as Token combination and output
			for (int input; (input = loadNextTokens(readers, inSentence, inputTokens)) > END; ) {
				switch (input) {
					case TOKEN: {
						// Token numbers restart at 1 after each sentence break.
						tokenIndex++;
						inSentence = true;

						outputToken(output, tokenIndex, ensemble(inputTokens, weightingData));
						break;
					}
					case NEW_SENTENCE: {
						output.append('\n');
						tokenIndex = 0;
						inSentence = false;
						break;
					}
				}
			}

			// final newline
			if (inSentence) {
				output.append('\n');
			}
		}
		finally {
			for(BufferedReader reader : readers) {
				if (reader != null) {
					reader.close();
				}
			}
		}
	}

	/**
	 * Returns END as soon as any reader is exhausted. Empty lines are skipped while no sentence is
	 * open, and they end a sentence while one is open. Because NEW_SENTENCE is returned at the
	 * first reader that sees the break, later readers keep their blank line, and the next call
	 * with inSentence false skips it there.
	 */
	private static int loadNextTokens(BufferedReader[] readers, boolean inSentence, Token[] tokens)
			throws IOException {
		for (int i = 0; i < readers.length; i++) {
			boolean readerInSentence = inSentence;

			BufferedReader reader = readers[i];
			for (;;) {
				String line = reader.readLine();
				if (line == null) {
					return END;
				}
				if ("".equals(line)) {
					if (readerInSentence) {
						return NEW_SENTENCE;
					}
				}
				else {
					tokens[i] = lineToToken(line);
					break;
				}
			}
		}

		return TOKEN;
	}

	/**
	 * The line is split without a limit, so trailing empty fields are dropped and a line needs at
	 * least six non-empty-ended fields, or indexing throws. A feature entry without '=' is
	 * ignored.
	 */
	private static Token lineToToken(String line) {
		String[] parts = TAB_PATTERN.split(line);
		String featureString = parts[INPUT_MORPH_INDEX];
		if ("_".equals(featureString)) {
			return new Token(
				parts[INPUT_FORM_INDEX],
				deduplicate(parts[INPUT_POS_INDEX]),
				EMPTY_MORPH
			);
		}

		String[] features = PIPE_PATTERN.split(featureString);
		HashMap<String, String> morph = new HashMap<String, String>();
		for (String feature : features) {
			int eqIndex = feature.indexOf('=');
			if (eqIndex >= 0) {
				morph.put(
					feature.substring(0, eqIndex),
					feature.substring(eqIndex + 1)
				);
			}
		}

		return new Token(
			parts[INPUT_FORM_INDEX],
			deduplicate(parts[INPUT_POS_INDEX]),
			morph
		);
	}

	private static Token ensemble(
			Token[] inputTokens,
			WeightingData weightingData) {
		// The form is always taken from the first tagger.
		String form = inputTokens[0].form;

		String pos = decidePos(inputTokens, weightingData);

		// Only taggers agreeing with the chosen POS contribute categories, so every category
		// decided below has at least one tagger with a non-null vote.
		HashSet<String> morphCats = new HashSet<>();
		for (Token inputToken : inputTokens) {
			if (pos.equals(inputToken.pos)) {
				morphCats.addAll(inputToken.morph.keySet());
			}
		}

		HashMap<String, String> morph = new HashMap<>();
		for (String morphCat : morphCats) {
			String morphValue = decideMorph(inputTokens, pos, morphCat, weightingData);
			if (morphValue != null) {
				morph.put(morphCat, morphValue);
			}
		}

		return new Token(form, pos, morph);
	}

	private static String decidePos(Token[] inputTokens, WeightingData weightingData) {
		String[] poss = new String[inputTokens.length];
		for (int i = 0; i < inputTokens.length; i++) {
			poss[i] = inputTokens[i].pos;
		}

		String bestPos = findBest(poss, weightingData.posBaseWeights, weightingData.posConfusion);
		if (bestPos != null) {
			return bestPos;
		}

		// did not find best option, fall back to plain majority vote
		return majorityFallback(poss);
	}

	private static String decideMorph(
			Token[] inputTokens, String pos, String morphCat, WeightingData weightingData) {
		String[] morphs = new String[inputTokens.length];
		for (int i = 0; i < inputTokens.length; i++) {
			Token inputToken = inputTokens[i];
			// A tagger with a different POS abstains (null). An agreeing tagger without the
			// category votes "" for absence, and one with it votes "." plus its value, which keeps
			// "absent" distinct from an empty value.
			morphs[i] = pos.equals(inputToken.pos) ?
					getEncodedMorph(inputToken.morph, morphCat) : null;
		}

		HashMap<String, Double> baseWeights = selectMorphData(
			weightingData.morphBaseWeights, pos, morphCat
		);
		if (baseWeights != null) {
			HashMap<String, ArrayList<HashMap<String, Double>>> confusionTable = selectMorphData(
				weightingData.morphConfusion, pos, morphCat
			);
			if (confusionTable != null) {
				String bestMorph = findBest(morphs, baseWeights, confusionTable);
				if (bestMorph != null) {
					return decodeMorph(bestMorph);
				}
			}
		}

		// did not find best option, fall back to plain majority vote
		return decodeMorph(majorityFallback(morphs));
	}

	private static <T> T selectMorphData(
			HashMap<String, HashMap<String, T>> table, String pos, String morphCat) {
		HashMap<String, T> posTable = table.getOrDefault(pos, null);
		if (posTable == null) {
			return null;
		}
		return posTable.getOrDefault(morphCat, null);
	}

	private static String getEncodedMorph(HashMap<String, String> morph, String cat) {
		String value = morph.getOrDefault(cat, null);
		if (value == null) {
			return "";
		}

		// Example: a value "Nom" is encoded as ".Nom".
		return '.' + value;
	}

	private static String decodeMorph(String encodedMorph) {
		// null missing morph entries, strip prefix dot otherwise
		if (encodedMorph.length() == 0) {
			return null;
		}
		return encodedMorph.substring(1);
	}

	/**
	 * Each distinct non-null value is tried as the gold value. Its score is its log gold count
	 * plus, for each non-abstaining tagger, that tagger's log share for the value it produced.
	 * Values missing from the tables are skipped, and a tagger value missing from a confusion
	 * column counts as a zero. Returns null when no candidate has table entries, or when every
	 * value is null.
	 */
	private static String findBest(
			String[] values,
			HashMap<String, Double> baseWeights,
			HashMap<String, ArrayList<HashMap<String, Double>>> confusionTable) {
		// go through all values that are fit for evaluation
		HashSet<String> possibilities = new HashSet<>();
		for (String value : values) {
			if (value != null) {
				possibilities.add(value);
			}
		}

		// handle special cases
		// if there is only one possibility, use it
		if (possibilities.size() == 1) {
			for (String only : possibilities) {
				return only;
			}
		}

		// go through all possibilities to select the final value
		double bestWeight = 0;
		String best = null;
		int bestNumZeros = 0;
		for (String possibility : possibilities) {
			// evaluate current possibility in terms of weight
			// first, check if inputs (columns) contain an entry for our current possibility (row)
			Double baseWeight = baseWeights.getOrDefault(possibility, null);
			if (baseWeight == null) {
				continue;
			}
			ArrayList<HashMap<String, Double>> confusions = confusionTable.getOrDefault(possibility, null);
			if (confusions == null) {
				continue;
			}

			// get weight of possibility by summing over possibility weights for each column
			double weight = baseWeight;
			int numZeros = 0;

			for (int i = 0; i < values.length; i++) {
				String value = values[i];

				// skip null entries from existing inputs
				if (value != null) {
					HashMap<String, Double> confusion = confusions.get(i);
					Double w = confusion.getOrDefault(value, null);

					// if no entry in confusion column, count zero entry
					if (w == null) {
						numZeros++;
					}
					else {
						weight += w;
					}
				}
			}

			// test in each iteration if current possibility is better than old one
			if (best == null || better(weight, numZeros, bestWeight, bestNumZeros)) {
				bestWeight = weight;
				best = possibility;
				bestNumZeros = numZeros;
			}
		}

		return best;
	}

	/**
	 * Fewer missing confusion entries wins outright, and only then the higher weight counts; for
	 * example, weight -5 with 0 zeros beats weight 2 with 1 zero.
	 */
	private static boolean better(double weightL, int numZerosL, double weightR, int numZerosR) {
		if (numZerosL > numZerosR) {
			return false;
		}
		else if (numZerosL < numZerosR) {
			return true;
		}

		if (weightL > weightR) {
			return true;
		}

		return false;
	}

	/**
	 * Values are grouped by the tagger indices that voted for them; null votes are dropped, and an
	 * all-null array makes selectBest throw IllegalArgumentException.
	 */
	private static String majorityFallback(String[] values) {
		HashMap<String, HashSet<Integer>> voters = new HashMap<>();
		for (int i = 0; i < values.length; i++) {
			addVoter(voters, i, values[i]);
		}

		return selectBest(voters);
	}

	/**
	 * Keeps only the text before the first '|', so "NN|NE" becomes "NN".
	 */
	private static String deduplicate(String pos) {
		int pipeIndex = pos.indexOf('|');
		if (pipeIndex < 0) {
			return pos;
		}

		return pos.substring(0, pipeIndex);
	}

	private static <T> void addVoter(HashMap<? super T, HashSet<Integer>> voters,
			int voterIndex, T value) {
		if (value == null) {
			return;
		}

		HashSet<Integer> voterSet = voters.getOrDefault(value, null);
		if (voterSet == null) {
			voterSet = new HashSet<>();
			voters.put(value, voterSet);
		}

		voterSet.add(voterIndex);
	}

	/**
	 * Picks the value with the most voters and breaks ties by the lowest voter index. For example,
	 * the votes [X, Y, Y, X] give X and Y two voters each, and X wins with index 0 against 1.
	 * Voter sets are disjoint, so two lowest indices are never equal.
	 */
	private static <T> T selectBest(HashMap<T, HashSet<Integer>> voters) {
		T best = null;
		int bestLowestIndex = 0;
		boolean first = true;
		int largest = 0;

		for (Map.Entry<T, HashSet<Integer>> entry : voters.entrySet()) {
			HashSet<Integer> voterSet = entry.getValue();
			int size = voterSet.size();

			VoterSetSelect: {
				int lowestIndex;
				if (first) {
					lowestIndex = lowestIndex(voterSet);
				}
				else if (size >= largest) {
					lowestIndex = lowestIndex(voterSet);

					// on equal vote count, prefer the value chosen by the lowest voter index
					if (size == largest && lowestIndex > bestLowestIndex) {
						break VoterSetSelect;
					}
				}
				else {
					break VoterSetSelect;
				}

				best = entry.getKey();
				bestLowestIndex = lowestIndex;
				first = false;
				largest = size;
			}
		}

		if (first) {
			throw new IllegalArgumentException();
		}

		return best;
	}

	private static int lowestIndex(HashSet<Integer> indices) {
		boolean first = true;
		int lowest = 0;

		for (int index : indices) {
			if (first || index < lowest) {
				lowest = index;
			}

			first = false;
		}

		if (first) {
			throw new IllegalArgumentException();
		}

		return lowest;
	}

	/**
	 * Writes ten tab-separated columns: the token number, the form, two "_" columns, the POS, the
	 * features joined by '|' in map iteration order, or "_" if there are none, and four more "_"
	 * columns.
	 */
	private static void outputToken(Appendable appendable, long index, Token token)
			throws IOException {
		appendable.append(Long.toString(index));
		appendable.append('\t');
		appendable.append(token.form);
		appendable.append("\t_\t_\t");
		appendable.append(token.pos);
		appendable.append('\t');

		boolean first = true;
		for (Map.Entry<String, String> entry : token.morph.entrySet()) {
			if (first) {
				first = false;
			}
			else {
				appendable.append('|');
			}

			appendable.append(entry.getKey());
			appendable.append('=');
			appendable.append(entry.getValue());
		}

		// With no features written, the "_" fills the feature column before the remaining four.
		if (first) {
			appendable.append("_\t_\t_\t_\t_\n");
		}
		else {
			appendable.append("\t_\t_\t_\t_\n");
		}
	}
}
