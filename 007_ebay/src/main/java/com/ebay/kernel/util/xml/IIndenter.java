package com.ebay.kernel.util.xml;

import java.io.IOException;
import java.io.Writer;

/**
 * IIndenter interface is used to write indention to the stream in between nodes.
 */
public interface IIndenter
{
    /**
     * Use this constant to produce compact output.
     */
    public static final IIndenter COMPACT = new IIndenter()
    {
        // Writes nothing at any depth, so consecutive nodes run together with no whitespace
        // between them.
        public void indent(Writer writer, int depth) { }
    };

    /**
     * Use this class to put each node on its own line, without indentation.
     */
    public static class LineBreak implements IIndenter
    {
        private int numWrites = 0;

        public void indent(Writer writer, int depth) throws IOException
        {
            // The counter makes the first call write nothing, so output never starts with a
            // newline. Every later call writes exactly one newline. The count is kept per
            // instance, so use one instance per document.
            if (numWrites++ > 0)
            {
                writer.write('\n');
            }
        }
    }

    /**
     * Use this class to produce output in pretty format.
     */
    public static class Pretty implements IIndenter
    {
        /**
         * The count is kept per instance, so a reused instance starts its next document with a
         * newline.
         */
        private int numWrites = 0;
        public void indent(Writer writer, int depth) throws IOException
        {
            // the first call writes no newline, because the document element should appear on
            // the first line of the document, with no leading newline.
            if (numWrites++ > 0)
            {
                writer.write('\n');
            }

            // one space per level of depth
            for (int i = 0; i < depth; i++)
            {
                // For example, depth 3 on any call after the first writes a newline and then three
                // spaces.
                writer.write(' ');
            }
        }
    }

    /**
     * Indent the text upon call.
     *
     * @param writer the sink to write to.
     * @param depth the depth in nodes
     * @throws java.io.IOException the indent resulted in an i/o error.
     */
    public void indent(Writer writer, int depth) throws IOException;
}
