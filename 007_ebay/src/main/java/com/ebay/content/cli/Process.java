/*
 * Command-line tool that reads every bundle file of one format under a source folder and writes it
 * in the other format under a target folder at the same relative path. JCommander fills the four
 * flag fields in the constructor; run calls validate to pick source, target and reader, walks the
 * root and all nested folders, and converts each matching file through processFile.
 */
package com.ebay.content.cli;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.ebay.content.ContentBundle;
import com.ebay.content.io.ContentPropertyReader;
import com.ebay.content.io.ContentPropertyWriter;
import com.ebay.content.io.EcbReader;
import com.ebay.content.io.EcbWriter;
import com.ebay.content.io.IContentReader;
import com.ebay.content.io.IContentWriter;
import com.ebay.kernel.util.xml.IIndenter;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Converts content bundle files of a source folder tree between the ECB and property formats
 * into a target folder, keeping the relative paths.
 */
public class Process {
	/**
	 * Each format's file extension, used both to select source files and to rename them when the
	 * format changes.
	 */
	enum FormatType {
		Ecb("4cb"), Properties("properties");

		public final String ext;

		private FormatType(String ext) {
			this.ext = ext;
		}
	}

    @Parameter(names = "-from-ecb", description = "source folder for ecb bundles to read from")
    private String fromEcb;
    
    @Parameter(names = "-from-prop", description = "source folder for property bundles to read from")
    private String fromProp;
    
    @Parameter(names = "-to-ecb", description = "target folder for ecb bundles to store")
    private String toEcb;
    
    @Parameter(names = "-to-prop", description = "target folder for property bundles to store")
    private String toProp;
    
    private String source;
	private FormatType sourceFormat;
    private String target;
    private FormatType targetFormat;
    
    private IContentReader reader;
    private IContentWriter writer;
    private File sourceDir;

    Process(String[] args) {
		new JCommander(this, args);
	}

	/**
	 * Must run before any file is processed, since processFile and the filter in run read the
	 * fields it sets. Only the source is checked for existence; run creates the target folder.
	 * With both -from flags, the later property check overwrites the ecb choice, and likewise for
	 * the two -to flags.
	 */
	private void validate() {
		if (fromEcb != null) {
			if (!new File(fromEcb).exists()) {
				throw new RuntimeException("Source does not exist: " + fromEcb);
			}
			System.out.println("Reading ecb from " + fromEcb);
			source = fromEcb;
			sourceFormat = FormatType.Ecb;
		}
		
		if (fromProp != null) {
			if (!new File(fromProp).exists()) {
				throw new RuntimeException("Source does not exist: " + fromProp);
			}
			System.out.println("Reading properties from " + fromProp);
			source = fromProp;
			sourceFormat = FormatType.Properties;
		}
		
		if (toEcb != null) {
			System.out.println("Writing ecb to " + toEcb);
			target = toEcb;
			targetFormat = FormatType.Ecb;
		}
		
		if (toProp != null) {
			System.out.println("Writing properties to " + toProp);
			target = toProp;
			targetFormat = FormatType.Properties;
		}
		
		reader = getReader(sourceFormat);
		writer = getWriter(targetFormat);
		sourceDir = new File(source);
	}

	private IContentReader getReader(FormatType type) {
		switch (type) {
		case Ecb:
			return new EcbReader();
		case Properties :  return new ContentPropertyReader();
		}
		throw new RuntimeException("Unsupported reader format type: " + type);
	}

	private IContentWriter getWriter(FormatType type) {
		switch (type) {
		case Ecb:
			return new EcbWriter(new IIndenter.Pretty());
		case Properties : return new ContentPropertyWriter();
		}
		throw new RuntimeException("Unsupported writer format type: " + type);
	}



	private void processFile(File file) {
		// Example: source /in and file /in/a/b.4cb give a/b.4cb; for a properties target the three
		// characters of 4cb are cut and "properties" appended, giving a/b.properties.
		String relativePath = Utils.relativePath(sourceDir.getAbsolutePath(), file.getAbsolutePath());
		if (targetFormat != sourceFormat) {
			relativePath =  relativePath.substring(0, relativePath.length()- sourceFormat.ext.length()) + targetFormat.ext;
		}
		File targetFile = new File(target, relativePath);
		// With DEBUG set, this print has no line break; the finally block ends the line with the
		// status.
		if (System.getenv("DEBUG") != null) {
			System.out.print("Converting file " + file + " to " + targetFile.getAbsolutePath());
		}
		FileInputStream in = null;
		FileOutputStream out = null;
		String status = "ok";
		try {
			in = new FileInputStream(file);
			ContentBundle bundle = reader.readBundle(in, file.getAbsolutePath());
			// Parent folders are created on demand because the target tree mirrors source folders;
			// an existing target file is overwritten by the stream opened next.
			if (!targetFile.exists()) {
				targetFile.getParentFile().mkdirs();
				targetFile.createNewFile();
			}
			out = new FileOutputStream(targetFile);
			// A fresh writer each file: the pretty indenter counts its writes, so a reused one would
			// start the next document with a newline.
			getWriter(targetFormat).writeBundle(out, bundle);
		} catch (FileNotFoundException e) {
			// Every failure is rethrown unchecked, so the first bad file stops the whole run; only
			// the last case adds the file path.
			status = "Error: " + e.getMessage();
			throw new RuntimeException(e);
		} catch (IOException e) {
			status = "Error: " + e.getMessage();
			throw new RuntimeException(e);
		} catch (Exception e) {
			status = "Error: " + e.getMessage();
			throw new RuntimeException("Error processing file: " + file.getAbsolutePath(), e);
		} finally {
			if (System.getenv("DEBUG") != null) {
				System.out.println(" - " + status);
			}
			// Close errors are ignored so the output is still closed after the input and nothing
			// here replaces the exception being thrown.
			try {
				if (in != null)
					in.close();
			} catch (IOException e1) {
			}
			try {
				if (out != null)
					out.close();
			} catch (IOException e1) {
			}
		}
	}
	
    public void run() {
    	validate();
    	new File(target).mkdirs();
    	List<File> sourceFolders = new ArrayList<>();
    	sourceFolders.add(sourceDir);
		// The returned list holds subfolders only, so the root is added back to it afterwards.
		sourceFolders = new ArrayList<>(Utils.findAllFolders(sourceFolders));
		sourceFolders.add(0, sourceDir);
		// Counts only files that convert without error, since processFile throws before the
		// increment; the AtomicInteger is a final holder the anonymous class can change.
		final AtomicInteger filesProcessed = new AtomicInteger(0);
		// Files sitting directly in the source root are visited too, because it is in this list.
		for (File folder : sourceFolders) {
			Utils.iterate(folder, new Utils.IIterator<File>() {
				@Override
				public void process(File item) {
					processFile(item);
					filesProcessed.incrementAndGet();
				}
			},
			new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Matches regular files ending in a dot plus the source extension, such as
					// x.4cb; folders are skipped because they are already in the list.
					if (pathname.isFile() && pathname.getName().endsWith("."+ sourceFormat.ext)) {
						return true;
					}
					return false;
				}
			});
		}
		System.out.println("Files processed: " + filesProcessed.intValue());
    }

    public static void main(String[] args) {
        Process process = new Process(args);
        process.run();
    }

}
