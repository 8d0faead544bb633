package com.ebay.kernel.configuration.configcommand.rt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Reads a configuration command file into ConfigCommandDef objects.
 * <p>
 * The file is UTF-8 text with one command a line: the command name, then white space,
 * then the command's parameters (the rest of the line, trimmed), e.g.
 * <pre>
 * UpdateCategory id=ebay.gzip.ConfigurableGzipBean&amp;GzipLevel=5
 * </pre>
 * A command without parameters gets "". Blank lines and lines starting with '#' are
 * skipped, as is a byte order mark at the start. The commands are returned in file order.
 */
public class ConfigCommandDefLoader
{
	private static final String COMMENT_START = "#";

	/**
	 * Reads all commands of the stream; the caller closes the stream.
	 *
	 * @param is the command file's content
	 * @return a Collection of ConfigCommandDef, in file order; empty for a file without commands
	 * @throws IOException when the stream cannot be read
	 */
	public Collection loadConfigCommandDefs(InputStream is) throws IOException
	{
		Collection configCommandDefs = new ArrayList();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		String line;
		boolean firstLine = true;
		while ((line = reader.readLine()) != null)
		{
			// An editor may start a UTF-8 file with a byte order mark
			if (firstLine && line.startsWith("\uFEFF"))
			{
				line = line.substring(1);
			}
			// Only the first line may carry the mark; the flag clears even when that line is
			// blank.
			firstLine = false;
			// Trimming first lets an indented '#' line count as a comment.
			line = line.trim();
			if (line.length() == 0 || line.startsWith(COMMENT_START))
			{
				continue;
			}
			int end = 0;
			// The name ends at the first white space of any kind, tabs included. A line without
			// white space is all name.
			while (end < line.length() && !Character.isWhitespace(line.charAt(end)))
			{
				end++;
			}
			String commandName = line.substring(0, end);
			// For example, "Reset   a=1 " gives name "Reset" and parameters "a=1", and "Reset"
			// alone gives "".
			String commandParameters = line.substring(end).trim();
			configCommandDefs.add(new ConfigCommandDef(commandName, commandParameters));
		}
		return configCommandDefs;
	}
}
