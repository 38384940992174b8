import java.util.ArrayList;
import java.util.List;

/**
 * Everything the apriori passes have found so far in one split.
 */
public class Model {

    // the single words that passed firstFilter
    FrequentItems frequentItems = new FrequentItems();
    // the frequent sets of each size, from pairs up, in order
    List<NTuples> frequentTuples = new ArrayList<NTuples>();

    public static class FrequentItems {
        // atomic word indexes and their counts, parallel lists
        List<Integer> frequents = new ArrayList<Integer>();
        List<Integer> frequencies = new ArrayList<Integer>();
    }

    /**
     * @param pos         the word's position in frequentItems.frequents
     * @param cardinality the size of the sets being formed
     * @return true if the word stands in a frequent set of size cardinality - 1
     */
    public boolean searchIfWordExistsInPreviousTuple(int pos, int cardinality) {
        // frequentTuples starts with the pairs, so sets of size n are at index n - 2
        NTuples previous = frequentTuples.get(cardinality - 3);
        // The sets hold word indexes, not positions in frequents, so pos is first turned into its
        // word. cardinality must be at least 3: with 3 the pairs at index 0 are searched, with 4
        // the triples at index 1.
        int word = frequentItems.frequents.get(pos);
        // Returns false when no set of size cardinality - 1 holds the word, and also when there
        // are no such sets at all.
        for (int i = 0; i < previous.tuples.size(); i++) {
            if (previous.tuples.get(i).contains(word)) {
                return true;
            }
        }
        return false;
    }
}
