/*
 * File helpers for the converter and for comparing an expected output folder with an actual one.
 * Folder walking lists subfolders level by level, and iterate hands each matching direct child to
 * a callback. Comparison reads each file as non-blank lines not starting with "#", diffs them with
 * an HTML-aware line equalizer, and counts files that differ.
 */
package com.ebay.content.cli;

import com.ebay.kernel.util.FileUtils;

import difflib.Delta;
import difflib.DiffUtils;
import difflib.Patch;
import difflib.myers.Equalizer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;

public class Utils {
	/**
	 * Returns every folder below the given ones but not the given ones: it gathers their direct
	 * subfolders, recurses on that level and appends the result, stopping at a level with none.
	 * Each entry must be a readable directory, as listFiles gives null otherwise.
	 */
	public static List<File> findAllFolders(List<File> sourceFolders) {
		List<File> found = new ArrayList<>();
		for (File folder : sourceFolders) {
			File[] folders = folder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});
			found.addAll(Arrays.asList(folders));
		}
		if (found.size() > 0) {
			found.addAll(findAllFolders(found));
		}
		return found;
	}

	public static interface IIterator<ITEM> {
		void process(ITEM item);
	}

	/**
	 * Visits only direct children that pass the filter, in listFiles order, which is not sorted.
	 */
	public static void iterate(File folder, IIterator<File> iterator, FileFilter filter) {
		File[] files = folder.listFiles(filter);
		for (File file : files) {
			iterator.process(file);
		}
	}
	
	public static void iterate(File folder, final Process.FormatType type, IIterator<File> iterator) {
		File[] files = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isFile() && pathname.getName().endsWith("." + type.ext)) {
					return true;
				}
				return false;
			}
		});
		for (File file : files) {
			iterator.process(file);
		}
	}

	/**
	 * Uses URI relativize: base /a and path /a/b/c.4cb give b/c.4cb; a path outside the base comes
	 * back as its absolute path.
	 */
	public static String relativePath(String base, String path) {
		return new File(base).toURI().relativize(new File(path).toURI()).getPath();
	}

	/**
	 * Trims each line, stripping indentation, and joins the lines back with line breaks.
	 * @param content
	 * @return
	 */
	public static String trim(String content) {
		// split drops trailing empty pieces, so "  x \n y\n\n" becomes "x\ny" with no final line
		// break.
		String[] tokens = content.split("\n");
		StringBuilder sb = new StringBuilder();
		for (String token : tokens) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(token.trim());
		}
		return sb.toString();
	}
	
	private static final Equalizer<String> CONTENT_EQUALIZER = new ElementEqualizer();
	
	/**
	 * Any delta is printed and then fails the assertion, so a mismatch reaches the caller as an
	 * AssertionError.
	 */
	private static void compareFiles(File expectedFile, File actualFile) {
		final Patch<String> patch = DiffUtils.diff(fileToLines(expectedFile), fileToLines(actualFile), CONTENT_EQUALIZER);
		List<Delta<String>> deltas = patch.getDeltas();
		if (deltas.size() > 0) {
			System.out.println("Files do not match: expected: " + expectedFile + " - actual: " + actualFile);
			for (Delta<String> delta : deltas) {
				System.out.println(delta);
			}
			Assert.assertTrue(deltas.size() == 0);
		}
	}

	public static void compareFolders(String expected, String actual) {
		final File expectedFolder = new File(expected);
		// Java assert statements, checked only when assertions are enabled.
		assert expectedFolder.exists();
		final File actualFolder = new File(actual);
		assert actualFolder.exists();

		List<File> expectedFolders = new ArrayList<>();
		// The root and its direct subfolders are collected; files in deeper folders are not
		// compared.
		expectedFolders.add(expectedFolder);
		iterate(expectedFolder, new IIterator<File>() {
			@Override
			public void process(File item) {
				expectedFolders.add(item);
			}
		}, new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		
		// Counts failed files, not visited ones; an AssertionError from a mismatch is counted and
		// swallowed, while any other error is counted and rethrown, ending the walk.
		final AtomicInteger filesProcessed = new AtomicInteger(0);
		
		for (File folder : expectedFolders) {
			iterate(folder, new IIterator<File>() {
				@Override
				public void process(File item) {
					String relativePath = relativePath(expectedFolder.getAbsolutePath(), item.getAbsolutePath());
					File actualFile = new File(actualFolder, relativePath);
					try {
						compareFiles(item, actualFile);
					} catch (Throwable e) {
						filesProcessed.incrementAndGet();
						if (!(e instanceof AssertionError)) {
							throw new RuntimeException(e);
						}
					}
				}
			},
			new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Files whose names start with a dot are not compared.
					if (pathname.isFile()) {
						if (!pathname.getName().startsWith(".")) {
							return true;
						}
					}
					return false;
				}
			});
		}
		System.out.println("Total files that do not match or have errors: " + filesProcessed.intValue());
	}
	
	private static List<String> fileToLines(File file) {
		List<String> lines = new LinkedList<String>();
		String line = "";
		BufferedReader in = null;
		try {
			// Trimming the whole content drops leading and trailing blank lines; kept lines stay
			// untrimmed, and the equalizer trims each before parsing.
			String content = FileUtils.readFile(file.getAbsolutePath(), "UTF-8").trim();
			in = new BufferedReader(new InputStreamReader(
					new ByteArrayInputStream(content.getBytes("UTF-8")),
					"UTF-8"));
			while ((line = in.readLine()) != null) {
				if (line.trim().length() != 0 && !line.trim().startsWith("#")) {
					lines.add(line);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return lines;
	}

}
