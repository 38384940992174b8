import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class Frequents {

    // mapper of first map-reduce that does apriori
    public static class FirstMapper extends Mapper<LongWritable, Text, SetWritable, IntWritable> {

        /**
         * These lists live on the mapper instance, not inside map, so word indexes and counts keep
         * growing across every value this mapper receives.
         */
        List<String> atomicItems = new ArrayList<String>();// contains the atomic items in the set
        List<Integer> atomicFrequencies = new ArrayList<Integer>();// contains frequency of atomic items

        // this is the model that will contain all of our frequent items
        Model model;

        @Override
        public void map(LongWritable key, Text value, Mapper.Context context) throws IOException, InterruptedException {
            // getStrings splits the comma-separated stopWords setting into separate entries.
            List<String> stopWords = Arrays.asList(context.getConfiguration().getStrings("stopWords"));// pass the stopwords array to the mapper

            // The model is rebuilt on every map call, while atomicItems and atomicFrequencies
            // carry over from earlier calls.
            model = new Model();

            List<Set<Integer>> atomicLineNum = new ArrayList<Set<Integer>>();// which line has which items

            // Support is a percentage of lines, read from the "threshold" setting, which main sets
            // to "1".
            int support = Integer.parseInt(context.getConfiguration().get("threshold"));
            // the whole split arrives as one value; each line is a basket
            String[] lines = value.toString().split("\n");
            int lineCount = lines.length;
            for (int i = 0; i < lineCount; i++) {
                processWordsOfOneBasket(context, i, lines[i], atomicLineNum, stopWords);
            }

            // the normalisation fraction is fixed to 1
            int fraction = 1;

            // Single words must pass this filter first, because pairs and larger sets are only
            // formed from the words it keeps.
            firstFilter(fraction, support, lineCount);

            // frequents holds indexes into atomicItems, so the index is looked up again to get the
            // word and its count.
            int length = model.frequentItems.frequents.size();

            for (int i = 0; i < length; i++) {
                // we add the first group to the context
                SetWritable aSet = new SetWritable();
                aSet.add(new Text(atomicItems.get(model.frequentItems.frequents.get(i))));
                context.write(aSet, new IntWritable(atomicFrequencies.get(model.frequentItems.frequents.get(i))));
            }

            NTuples nonFilteredTuples = new NTuples();
            NTuples filteredTuples = new NTuples();

            // This equals the number of baskets, since processWordsOfOneBasket adds exactly one
            // set per line, even when the line keeps no words.
            int numberOfLines = atomicLineNum.size();
            boolean mf = false;
            for (int i = 0; i < numberOfLines; i++) {
                getPairsOfLine(atomicLineNum.get(i), nonFilteredTuples, model);
            }

            // Pairs use the same threshold as single words. The result tells the loop below
            // whether any larger sets are worth trying.
            mf = multipleFilter(filteredTuples, nonFilteredTuples, fraction, support, numberOfLines);

            int tuplesSize = filteredTuples.tuples.size();

            for (int i = 0; i < tuplesSize; i++) {
                // we are outputting pairs
                Set<Integer> curWordSet = filteredTuples.tuples.get(i);
                Iterator<Integer> iter = curWordSet.iterator();
                SetWritable set = new SetWritable();
                while (iter.hasNext()) {
                    set.add(new Text(atomicItems.get(iter.next())));
                }
                context.write(set, new IntWritable(filteredTuples.frequencies.get(i)));
            }
            model.frequentTuples.add(filteredTuples);// we add the frequent pairs to the model

            // multiple pass begins here
            int cardinality = 2;
            // Each pass raises the set size by one. The loop stops at the first size where no set
            // reaches the threshold.
            while (mf) {
                cardinality += 1;
                filteredTuples = new NTuples();
                nonFilteredTuples = new NTuples();
                for (int i = 0; i < numberOfLines; i++) {
                    multiplePass(atomicLineNum.get(i), cardinality, nonFilteredTuples, model);
                }
                mf = multipleFilter(filteredTuples, nonFilteredTuples, fraction, support, numberOfLines);
                tuplesSize = filteredTuples.tuples.size();
                for (int i = 0; i < tuplesSize; i++) {
                    Set<Integer> curWordSet = filteredTuples.tuples.get(i);
                    SetWritable set = new SetWritable();
                    Iterator<Integer> iter = curWordSet.iterator();
                    while (iter.hasNext()) {
                        set.add(new Text(atomicItems.get(iter.next())));
                    }
                    // The reducer counts records per key and ignores their values, so the value
                    // written here has no effect on the output.
                    context.write(set, new IntWritable(1));
                }
                model.frequentTuples.add(filteredTuples);
            }
        }

        /**
         * a pass that finds the frequent groups with the specified cardinality
         *
         * @param words            the words in a text line
         * @param cardinality      the cardinality of super groups to be
         *                         found
         * @param nonFilteredTuples groups of words
         * @param model            the model containing information about all
         *                         calculated data
         */
        public void multiplePass(Set<Integer> words, int cardinality, NTuples nonFilteredTuples, Model model) {
            Iterator<Integer> iterator = words.iterator();
            ArrayList<Integer> frequentWords = new ArrayList<>();

            while (iterator.hasNext()) {
                int curWord = iterator.next();
                // pos is this word's position in the frequent-item list. Words that failed
                // firstFilter are skipped.
                int pos = model.frequentItems.frequents.indexOf(curWord);
                if (pos != -1) {
                    // this word is frequent and is in the line, so we add it to
                    // the frequentWords to be used for group forming
                    if (model.searchIfWordExistsInPreviousTuple(pos, cardinality)) {
                        frequentWords.add(curWord);
                    }
                }
            }
            // Adds every combination of the given size from this line's kept words to
            // nonFilteredTuples.
            KPowerSet.combinations(cardinality, frequentWords, nonFilteredTuples);
        }

        /**
         * select the frequent super sets of words based on their frequency
         *
         * @param frequentNTuples the set that filtered items will be
         *                       copied to
         * @param oldNTuples   the non-filtered super sets of words to be checked for frequency
         * @param fraction       the percentage the users wants the threshold for
         *                       support rate to be scaled down to
         * @param support        the support rate in percent of lines for a set of
         *                       words to be considered frequent
         * @param lineCount  the number of lines the threshold is computed from
         * @return true if at least one frequent set was found
         */
        public boolean multipleFilter(NTuples frequentNTuples, NTuples oldNTuples,
                                      int fraction, int support, int lineCount) {
            boolean found = false;
            // Integer division rounds down. With 250 lines and support 1, the threshold is 250 * 1
            // * 1 / 100 = 2. With fewer than 100 lines it is 0, so every set passes.
            int threshold = lineCount * support * fraction / 100;
            // frequencies and tuples are parallel lists, so index i selects the same set's count
            // in both.
            int length = oldNTuples.frequencies.size();
            for (int i = 0; i < length; i++) {
                Integer frequency = oldNTuples.frequencies.get(i);
                if (frequency >= threshold) {
                    found = true;
                    frequentNTuples.frequencies.add(frequency);
                    frequentNTuples.tuples.add(oldNTuples.tuples.get(i));
                }
            }
            return found;
        }

        /**
         * Takes the atomic items from the first pass. Finds the frequent items by
         * calculating which of them are above the given threshold.
         *
         * @param fraction   percent of original threshold to be used
         * @param support    the support rate in percent of lines for an item to be frequent
         * @param lineCount the number of lines the threshold is computed from
         */
        private void firstFilter(int fraction, int support, int lineCount) {
            int length = atomicFrequencies.size();
            for (int i = 0; i < length; i++) {
                // Same rounded-down threshold as multipleFilter. For example, 120 lines at 1
                // percent gives 1, so any word seen once is kept.
                if (atomicFrequencies.get(i) >= fraction * support * lineCount / 100) { // we compare each frequency with threshold
                    // The stored value is the word's index in atomicItems, not its position in
                    // this list.
                    model.frequentItems.frequents.add(i);
                    model.frequentItems.frequencies.add(atomicFrequencies.get(i));
                }
            }
        }

        /**
         * calculates the pairs of frequent words of a line
         *
         * @param words Hashset of words inside the line
         * @param twoTuples pairs of frequent items in this line
         * @param model     Model that holds previously calculated data
         */
        private void getPairsOfLine(Set<Integer> words, NTuples twoTuples, Model model) {
            Iterator<Integer> iterator = words.iterator();
            List<Integer> frequentWordsOfLine = new ArrayList<Integer>();

            while (iterator.hasNext()) {
                int curWord = iterator.next();
                int pos = model.frequentItems.frequents.indexOf(curWord);
                if (pos != -1) {
                    // this word is frequent and is in the line, so we add it to
                    // the frequentWordsOfLine to be used for pair forming
                    frequentWordsOfLine.add(curWord);
                }
            }
            // Pairs are built from atomic word indexes, taken from the frequent words found in
            // this line.
            KPowerSet.combinations(2, frequentWordsOfLine, twoTuples);
        }

        /**
         * Processes the words inside one basket. Breaks the line into separate words and counts its frequency
         * in ALL the baskets. Also, it makes the index as a unique number (ATOMIC) and puts it in atomicLineNum
         * for this basket.
         * @param key the index of this line
         * @param value is the line the mapper is working on
         * @param atomicLineNum contains for each line set of atomic elements
         * @throws IOException
         * @throws InterruptedException
         */
        private void processWordsOfOneBasket(Mapper.Context context, int key, String value, List<Set<Integer>> atomicLineNum, List<String> stopWords) throws IOException, InterruptedException {
            // The set is added before any words, so an empty or all-stop-word line still takes one
            // slot and keeps later line numbers aligned.
            Set<Integer> setForLine = new HashSet<Integer>();
            atomicLineNum.add(setForLine);
            // Every character except ASCII letters and spaces is removed. For example, "don't"
            // becomes "dont", so stop-word entries that contain apostrophes never match here.
            String[] words = value.replaceAll("[^a-zA-Z ]", "").toLowerCase()
                    .split("\\s+");

            // Duplicate words are dropped first, so each word counts at most once per basket.
            Set<String> set = new HashSet<String>(Arrays.asList(words));
            Iterator<String> it = set.iterator();
            // the set holds no duplicate words of this line

            while (it.hasNext()) {
                String word = it.next();
                // The stop-word check runs before the trailing s is removed. "its" is dropped as a
                // stop word, but "yes" goes on to become "ye". The empty word that a blank line or
                // a leading space leaves is skipped.
                if (word.length() > 0 && !stopWords.contains(word)) {
                    // A single trailing s is removed, so "cats" and "cat" count as one item.
                    if (word.charAt(word.length() - 1) == 's') {
                        word = word.substring(0, word.length() - 1);
                    }
                    int pos = atomicItems.indexOf(word);

                    if (pos != -1) {
                        atomicFrequencies.set(pos, atomicFrequencies.get(pos)+1);
                        // key is the current line number, which always matches the last set added,
                        // so this lineSet is the same object stored just above.
                        Set<Integer> lineSet = atomicLineNum.get(key);
                        lineSet.add(pos); // add the index that this line has
                        atomicLineNum.set(atomicLineNum.size() - 1, lineSet);
                    } else {
                        // word does not exist in atomicItems, so we add it
                        atomicItems.add(word);
                        // word is not visited before, so its frequency starts at 1
                        atomicFrequencies.add(1);
                        Set<Integer> lineSet = atomicLineNum.get(key);
                        lineSet.add(atomicItems.size() - 1);
                        atomicLineNum.set(atomicLineNum.size() - 1, lineSet);
                    }
                }
            }
        }
    }

    /**
     * The output is the number of records for each set, not the sum of their values. When every
     * value comes from a separate map output, this is the number of splits in which the set was
     * frequent.
     */
    public static class MyReducer extends Reducer<SetWritable, IntWritable, SetWritable, IntWritable> {

        @Override
        public void reduce(SetWritable key, Iterable<IntWritable> values, Context context)
                throws IOException, InterruptedException {

            // Each record for the key adds one, whatever its value.
            int counter = 0;

            for (IntWritable ints : values) {
                counter++;
            }
            context.write(key, new IntWritable(counter));
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------

    public static class SecondMapper extends Mapper<LongWritable, Text, Text, LongWritable> {

        List<String> stopWords;
        // item sets found by the first mapreduce job, split on the "A" separator
        List<String> results;
        String result;

        @Override
        protected void setup(Mapper.Context context)
                throws IOException, InterruptedException {
            stopWords = Arrays.asList(context.getConfiguration().getStrings("stopWords"));
            result = context.getConfiguration().getRaw("result");
            results = new ArrayList<String>();
            // Because words are lowercased in the first job, any capital A in the result can only
            // come from a closing bracket.
            for (String part : result.split("A")) {
                results.add(part);
            }
        }

        @Override
        public void map(LongWritable key, Text value, Mapper.Context context) throws IOException, InterruptedException {
            // The whole line becomes the key and its byte offset the value, so identical lines are
            // grouped together in the reducer.
            context.write(value, key);
        }

        private void processWordsOfOneBasket(String value, List<String> atomicItems, List<String> stopWords) {

            // Uses the same cleaning, stop-word and trailing-s rules as the first mapper, so the
            // items from both jobs match.
            String[] words = value.replaceAll("[^a-zA-Z ]", "").toLowerCase()
                    .split("\\s+");
            Set<String> set = new HashSet<String>(Arrays.asList(words));
            Iterator<String> it = set.iterator();
            while (it.hasNext()) {
                String word = it.next();
                if (word.length() > 0 && !stopWords.contains(word)) {
                    if (word.charAt(word.length() - 1) == 's') {
                        word = word.substring(0, word.length() - 1);
                    }
                    int pos = atomicItems.indexOf(word);
                    if (pos == -1) {
                        atomicItems.add(word);
                    }
                }
            }
        }
    }

    public static class SecondReducer extends Reducer<Text, LongWritable, Text, LongWritable> {

        @Override
        public void reduce(Text key, Iterable<LongWritable> values, Context context)
                throws IOException, InterruptedException {
            int counter = 0;
            LongWritable value = new LongWritable();
            // After the loop, value holds the last offset seen for this line, and that offset is
            // what gets written.
            for (LongWritable next : values) {
                value = next;
                counter++;
            }
            context.write(key, value);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------

    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();
        Job job = Job.getInstance(conf);

        // A comma-separated list. Entries with apostrophes or punctuation are kept as they are,
        // even though word cleaning removes those characters before comparison.
        job.getConfiguration().set("stopWords", "without,see,unless,due,also,must,might,like,],[,},{,<,>,?,\\,/,),(,will,may,can,much,every,the,in,other,this,the,many,any,an,or,for,in,a,is,a,about,above,after,again,against,all,am,an,and,any,are,aren't,as,at,be,because,been,before,being,below,between,both,but,by,can\u2019t,cannot,could,couldn\u2019t,did,didn\u2019t,do,does,doesn\u2019t,doing,don\u2019t,down,during,each,few,for,from,further,had,hadn\u2019t,has,hasn\u2019t,have,haven\u2019t,having,he,he\u2019d,he\u2019ll,he\u2019s,her,here,here\u2019s,hers,herself,him,himself,his,how,how\u2019s,i , i,i\u2019d,i\u2019ll,i\u2019m,i\u2019ve,if,in,into,is,isn\u2019t,it,it\u2019s,its,itself,let\u2019s,me,more,most,mustn\u2019t,my,myself,no,nor,not,of,off,on,once,only,ought,our,ours,ourselves,out,over,own,same,shan\u2019t,she,she\u2019d,she\u2019ll,she\u2019s,should,shouldn\u2019t,so,some,such,than,that,that\u2019s,their,theirs,them,themselves,then,there,there\u2019s,these,they,they\u2019d,they\u2019ll,they\u2019re,they\u2019ve,this,those,through,to,too,under,until,up,very,was,wasn\u2019t,we,we\u2019d,we\u2019ll,we\u2019re,we\u2019ve,were,weren\u2019t,what,what\u2019s,when,when\u2019s,where,where\u2019s,which,while,who,who\u2019s,whom,why,why\u2019s,with,won\u2019t,would,wouldn\u2019t,you,you\u2019d,you\u2019ll,you\u2019re,you\u2019ve,your,yours,yourself,yourselves,)");
        job.getConfiguration().set("threshold", "1");

        job.setJarByClass(Frequents.class);

        job.setMapperClass(FirstMapper.class);
        job.setReducerClass(MyReducer.class);

        // This format delivers the whole split as one value, which FirstMapper then splits into
        // lines.
        job.setInputFormatClass(WholeSplitInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);

        job.setOutputKeyClass(SetWritable.class);
        job.setOutputValueClass(IntWritable.class);

        FileInputFormat.addInputPath(job, new Path(args[0]));
        FileOutputFormat.setOutputPath(job, new Path(args[1]));
        // The second job runs only if the first job succeeds, and it reads the first job's output
        // directory.
        if (job.waitForCompletion(true)) {
            FileSystem fs = FileSystem.get(conf);
            Path pt = new Path(args[1]);//Location of file in HDFS

            StringBuilder firstMROutput = new StringBuilder();
            try {

                // Every file in the output directory is read, including any non-part files, and
                // all of them are joined into a single string.
                FileStatus[] status = fs.listStatus(pt);
                for (int i = 0; i < status.length; i++) {
                    BufferedReader brIn = new BufferedReader(new InputStreamReader(fs.open(status[i].getPath())));
                    String line = brIn.readLine();

                    while (line != null) {
                        line = line.replace("]", "A");
                        line = line.replace(",", "B");
                        // Applied after the two replacements, so only letters and the A and B
                        // separators remain. Counts and tabs are removed.
                        line = line.replaceAll("[^a-zA-Z]", "");
                        firstMROutput.append(line);
                        line = brIn.readLine();
                    }
                    brIn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String out = firstMROutput.toString();

            Configuration conf2 = new Configuration();
            Job job2 = Job.getInstance(conf2);
            job2.getConfiguration().set("stopWords", "without,see,unless,due,also,must,might,like,],[,},{,<,>,?,\\,/,),(,will,may,can,much,every,the,in,other,this,the,many,any,an,or,for,in,a,is,a,about,above,after,again,against,all,am,an,and,any,are,aren't,as,at,be,because,been,before,being,below,between,both,but,by,can\u2019t,cannot,could,couldn\u2019t,did,didn\u2019t,do,does,doesn\u2019t,doing,don\u2019t,down,during,each,few,for,from,further,had,hadn\u2019t,has,hasn\u2019t,have,haven\u2019t,having,he,he\u2019d,he\u2019ll,he\u2019s,her,here,here\u2019s,hers,herself,him,himself,his,how,how\u2019s,i , i,i\u2019d,i\u2019ll,i\u2019m,i\u2019ve,if,in,into,is,isn\u2019t,it,it\u2019s,its,itself,let\u2019s,me,more,most,mustn\u2019t,my,myself,no,nor,not,of,off,on,once,only,ought,our,ours,ourselves,out,over,own,same,shan\u2019t,she,she\u2019d,she\u2019ll,she\u2019s,should,shouldn\u2019t,so,some,such,than,that,that\u2019s,their,theirs,them,themselves,then,there,there\u2019s,these,they,they\u2019d,they\u2019ll,they\u2019re,they\u2019ve,this,those,through,to,too,under,until,up,very,was,wasn\u2019t,we,we\u2019d,we\u2019ll,we\u2019re,we\u2019ve,were,weren\u2019t,what,what\u2019s,when,when\u2019s,where,where\u2019s,which,while,who,who\u2019s,whom,why,why\u2019s,with,won\u2019t,would,wouldn\u2019t,you,you\u2019d,you\u2019ll,you\u2019re,you\u2019ve,your,yours,yourself,yourselves,)");

            // The whole first result goes to the second job through its configuration, so its size
            // grows with the number of frequent sets.
            job2.getConfiguration().set("result", out);

            job2.setJarByClass(Frequents.class);

            job2.setMapperClass(SecondMapper.class);
            job2.setReducerClass(SecondReducer.class);

            job2.setInputFormatClass(TextInputFormat.class);
            job2.setOutputFormatClass(TextOutputFormat.class);

            job2.setOutputKeyClass(Text.class);
            job2.setOutputValueClass(LongWritable.class);

            FileInputFormat.addInputPath(job2, new Path(args[0]));
            // Uses a third path so the first job's output stays in place.
            FileOutputFormat.setOutputPath(job2, new Path(args[2]));
            job2.waitForCompletion(true);
        }
    }
}
