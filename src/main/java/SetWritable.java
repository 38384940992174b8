/*
 * Wraps a set of Text items as a Hadoop key, so item sets can be emitted, grouped and sorted by
 * the framework. write stores the item count, then each item as bytes followed by the platform
 * line separator, and readFields reads them back line by line into the existing set.
 */
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

public class SetWritable implements WritableComparable<SetWritable> {

    public Set<Text> itemSet;

    public SetWritable() {
        itemSet = new HashSet<Text>();
    }

    public void removeAll()
    {
        itemSet.clear();
    }


    /**
     * Keeps the given set itself, so later changes to it show in this key.
     */
    public SetWritable(Set<Text> itemSet) {
        this.itemSet = itemSet;
    }

    @Override
    public String toString() {
        return itemSet.toString();
    }


    @Override
    public int compareTo(SetWritable aSet) {
        // Smaller sets sort first. Sets of equal size are then compared item by item in sorted
        // order, as two sets with the same words may iterate them in different orders.
        int mySize = itemSet.size();
        int aSize = aSet.itemSet.size();
        if ( mySize<aSize) return -1;
        if ( mySize>aSize) return 1;

        // Sorted copies: {b,a} against {a,c} compares a with a, then b with c, so this set sorts
        // first.
        Iterator<Text> thisIt = new TreeSet<Text>(itemSet).iterator();
        Iterator<Text> anIt = new TreeSet<Text>(aSet.itemSet).iterator();
        while (thisIt.hasNext())
        {
            String nowThis = thisIt.next().toString();
            // Sizes are equal here, so the other iterator has an item for each one of this set's.
            String nowOther = anIt.next().toString();

            if (!nowThis.equals(nowOther))
                return nowThis.compareTo(nowOther);
        }
        return 0;
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        // Clearing keeps items of an earlier record out when Hadoop reuses the instance.
        if (itemSet != null) {
            itemSet.clear();
        } else {
            itemSet = new HashSet<Text>();
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // Each item ends at the separator write adds, so an item holding a line break would
            // split in two.
            String curString = in.readLine();
            itemSet.add(new Text(curString));
        }
    }

    @Override
    public void write(DataOutput out) throws IOException {
        String newLine = System.getProperty("line.separator");
        out.writeInt(itemSet.size());
        for (Text item : itemSet) {
            out.writeBytes(item.toString()); out.writeBytes(newLine);
        }
    }

    @Override
    public int hashCode(){
        // Hash depends only on contents, so equal item sets reach the same reducer.
        return itemSet.hashCode();
    }

    public Set<Text> getItemSet() {
        return itemSet;
    }

    public void add(Text item)
    {
        itemSet.add(item);
    }

    public void setItemSet(Set<Text> itemSet) {
        this.itemSet = itemSet;
    }
}
