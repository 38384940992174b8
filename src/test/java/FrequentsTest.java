/*
 * Runs the whole Frequents program on small texts written to a temporary folder, then reads the
 * first job's sets and counts and the second job's lines from their part files and checks them
 * against expected values. The last test round-trips a SetWritable through write and readFields
 * and checks that its ordering agrees both ways.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.io.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FrequentsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // writes each text to a file of its own, so a split each, and runs both jobs over them
    private File run(String... files) throws Exception {
        File in = tmp.newFolder("in");
        for (int i = 0; i < files.length; i++) {
            Files.writeString(new File(in, "f" + i + ".txt").toPath(), files[i]);
        }
        File out = tmp.getRoot();
        // The first job writes under "1" and the second job under "2". Each test calls this once,
        // because newFolder("in") fails if the folder already exists.
        Frequents.main(new String[] {in.getPath(), out + "/1", out + "/2"});
        return out;
    }

    // the sets of the first job's output, each as its sorted words, with their counts
    private Map<String, Integer> sets(File out) throws Exception {
        Map<String, Integer> sets = new HashMap<String, Integer>();
        for (String line : Files.readAllLines(new File(out, "1/part-r-00000").toPath())) {
            String[] setAndCount = line.split("\t");
            // Each key is printed as a bracketed, comma-separated set. The words are sorted
            // because a hash set may print them in any order, so "[milk, bread]" becomes the key
            // "bread milk".
            String[] words = setAndCount[0].replaceAll("[\\[\\]]", "").split(", ");
            Arrays.sort(words);
            sets.put(String.join(" ", words), Integer.parseInt(setAndCount[1]));
        }
        return sets;
    }

    @Test
    public void firstJobFindsWordsPairsAndLargerSets() throws Exception {
        // The expected sets show "cats" and "dogs" counted as cat and dog, and that "The", "the"
        // and "and" give no set of their own.
        Map<String, Integer> sets = sets(run("milk bread butter\n milk bread\n\nbread butter jam\nThe cats and the dogs\n"));
        assertEquals(Set.of("bread", "butter", "cat", "dog", "jam", "milk",
                "bread butter", "bread milk", "butter milk", "cat dog", "bread jam", "butter jam",
                "bread butter milk", "bread butter jam"), sets.keySet());
    }

    @Test
    public void largerSetsHoldOnlyFrequentWords() throws Exception {
        // 211 lines make the threshold 2, so zebra, seen once, is not frequent
        Map<String, Integer> sets = sets(run("zebra\n" + "apple banana cherry\n".repeat(210)));
        assertEquals(Set.of("apple", "banana", "cherry", "apple banana", "apple cherry", "banana cherry",
                "apple banana cherry"), sets.keySet());
    }

    @Test
    public void firstJobCountsTheSplitsWhereASetIsFrequent() throws Exception {
        // Each text is a split of its own, so a count is the number of splits where the set is
        // frequent. For example, butter appears in two of the three files, so it counts 2.
        Map<String, Integer> sets = sets(run("milk bread butter\n", "milk bread butter\n", "milk bread\n"));
        assertEquals(Map.of("milk", 3, "bread", 3, "butter", 2, "bread milk", 3, "bread butter", 2,
                "butter milk", 2, "bread butter milk", 2), sets);
    }

    @Test
    public void secondJobWritesEachDistinctLineOnce() throws Exception {
        File out = run("zebra\n" + "apple banana cherry\n".repeat(3));
        List<String> lines = Files.readAllLines(new File(out, "2/part-r-00000").toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("apple banana cherry\t(6|26|46)"));
        assertEquals("zebra\t0", lines.get(1));
    }

    @Test
    public void setWritableComesBackEqualAndOrdersBothWays() throws Exception {
        SetWritable a = new SetWritable(new HashSet<Text>(Arrays.asList(new Text("milk"), new Text("jam"))));
        SetWritable b = new SetWritable(new HashSet<Text>(Arrays.asList(new Text("milk"), new Text("bread"))));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        a.write(new DataOutputStream(bytes));
        // a reused key's larger table iterates the same words in another order
        SetWritable back = new SetWritable(new HashSet<Text>(64));
        back.readFields(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(a.itemSet, back.itemSet);
        assertEquals(0, a.compareTo(back));
        assertNotEquals(0, a.compareTo(b));
        // Swapping the operands must flip the sign of the comparison, or sorting by these keys
        // would be inconsistent.
        assertEquals(-b.compareTo(a), a.compareTo(b));
    }
}
