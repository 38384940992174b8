import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.LineRecordReader;

/**
 * Hands each split to the mapper as one value: all of its lines, each followed by "\n", as
 * Hadoop's line reader gives them to the split. The key is the split's start.
 */
public class WholeSplitInputFormat extends FileInputFormat<LongWritable, Text> {

    @Override
    public RecordReader<LongWritable, Text> createRecordReader(InputSplit split, TaskAttemptContext context) {
        return new WholeSplitReader();
    }

    public static class WholeSplitReader extends RecordReader<LongWritable, Text> {

        /**
         * The line reader deals with the split's edges: it reads a line that crosses the end in
         * full, and skips the partial first line of a split that does not start at 0.
         */
        LineRecordReader lineReader = new LineRecordReader();
        LongWritable key = new LongWritable();
        Text value;

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
            lineReader.initialize(split, context);
            // FileInputFormat only makes FileSplits, so this cast holds. The key is the split's
            // starting byte offset.
            key.set(((FileSplit) split).getStart());
        }

        @Override
        public boolean nextKeyValue() throws IOException {
            // the split gives one value only, and none when it holds no line
            if (value != null) {
                return false;
            }
            StringBuilder lines = new StringBuilder();
            while (lineReader.nextKeyValue()) {
                // The line reader drops each line's terminator, so a "\r\n" ending comes out as
                // "\n".
                lines.append(lineReader.getCurrentValue()).append("\n");
            }
            // The value is set even when it is empty, so every later call returns false at once.
            value = new Text(lines.toString());
            return lines.length() > 0;
        }

        @Override
        public LongWritable getCurrentKey() {
            return key;
        }

        @Override
        public Text getCurrentValue() {
            return value;
        }

        @Override
        public float getProgress() {
            // The whole split is read in one call, so progress only ever jumps from 0 to 1.
            return value == null ? 0 : 1;
        }

        @Override
        public void close() throws IOException {
            lineReader.close();
        }
    }
}
