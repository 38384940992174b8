import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Sets of atomic word indexes with their counts. tuples and frequencies are parallel lists, so
 * index i selects the same set's count in both.
 */
public class NTuples {

    /**
     * Lookups go by set equality, so the order within a set never matters.
     */
    List<Set<Integer>> tuples = new ArrayList<Set<Integer>>();
    List<Integer> frequencies = new ArrayList<Integer>();
}
