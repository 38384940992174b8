import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KPowerSet {

    /**
     * Counts every combination of k of the items into the given tuples: a set already there gets
     * one more, a new one is appended with 1.
     *
     * @param k     the size of the combinations
     * @param items the items to combine, each at most once
     * @param into  the tuples the combinations are counted into
     */
    public static void combinations(int k, List<Integer> items, NTuples into) {
        // The search starts at position 0 with nothing chosen, so each combination is produced
        // exactly once.
        combinations(k, items, 0, new ArrayList<Integer>(), into);
    }

    // chosen holds the items picked so far; only items from start on may still be picked
    private static void combinations(int k, List<Integer> items, int start, List<Integer> chosen, NTuples into) {
        if (chosen.size() == k) {
            // Kept as a set so that indexOf matches a stored tuple by its items, whatever order
            // they were picked in.
            Set<Integer> tuple = new HashSet<Integer>(chosen);
            int pos = into.tuples.indexOf(tuple);
            if (pos != -1) {
                into.frequencies.set(pos, into.frequencies.get(pos) + 1);
            } else {
                into.tuples.add(tuple);
                into.frequencies.add(1);
            }
            return;
        }
        // Only positions after the last pick are tried, so k = 2 over [a, b, c] yields ab, ac and
        // bc, and never ba.
        for (int i = start; i < items.size(); i++) {
            chosen.add(items.get(i));
            combinations(k, items, i + 1, chosen, into);
            // Undoes the pick so that the next i starts from the same chosen list.
            chosen.remove(chosen.size() - 1);
        }
    }
}
