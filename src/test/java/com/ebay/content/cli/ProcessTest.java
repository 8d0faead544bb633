/*
 * Runs Process.main over a temporary folder tree, first from properties to ECB and then from ECB
 * back to properties. It checks where the files land, how the XML is laid out, and that two
 * bundles in one folder each come back byte for byte. The second test checks that bundles placed
 * directly in the source root are converted too.
 */
package com.ebay.content.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * Job U5: the converter program content.cli.Process, run through its main on a folder tree,
 * turns property bundles into ECB (XML) bundles at the same relative paths, and those back into
 * the same property bundles; each of several bundles in one run is a document of its own.
 */
public class ProcessTest {

    /**
     * The bundle holds inline markup, an ampersand, placeholders, a dotted key between translate
     * instructions, list indices and a DPH tag, with no trailing newline.
     */
    private static final String BUNDLE = "title=Hello <b>world</b> & {name}\n"
            + "#l10n:translate=\"no\"\n"
            + "footer.copyright=(c) {year} Example\n"
            + "#l10n:translate=\"yes\"\n"
            + "steps[0]=First\n"
            + "steps[1]=Then <DPH:link href=\"/help\">read the help</DPH:link>";

    @Test
    public void convertsPropertiesToEcbAndBack() throws Exception {
        Path root = Files.createTempDirectory("content-process");
        Path props = root.resolve("props");
        Files.createDirectories(props.resolve("en/home"));
        Files.write(props.resolve("en/home/Page.properties"), BUNDLE.getBytes(StandardCharsets.UTF_8));
        // The same text goes into two bundles, so each one must come back identical on its own.
        Files.write(props.resolve("en/home/Other.properties"), BUNDLE.getBytes(StandardCharsets.UTF_8));
        Path ecb = root.resolve("ecb");
        Path back = root.resolve("back");

        Process.main(new String[] {"-from-prop", props.toString(), "-to-ecb", ecb.toString()});

        // The output keeps the bundle's relative path and takes the .4cb extension.
        File ecbFile = ecb.resolve("en/home/Page.4cb").toFile();
        assertTrue(ecbFile.isFile());
        String xml = new String(Files.readAllBytes(ecbFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ContentBundle>"));
        // Indentation lays out the bundle's elements, never the mixed content of an element.
        assertTrue(xml, xml.contains("\n <ContentElement id=\"title\">Hello <b>world</b> &amp; {name}</ContentElement>"));
        assertTrue(xml, xml.contains("\n <Structure id=\"footer\">\n  <ContentElement id=\"copyright\" translate=\"no\">"));
        // DPH:link becomes a DPH element with id="link", and its other attributes and text are
        // kept.
        assertTrue(xml, xml.contains("<ContentElement id=\"1\">Then <DPH id=\"link\" href=\"/help\">read the help</DPH></ContentElement>"));
        // The ECB tree receives only converted files, not copies of the sources.
        assertFalse(ecb.resolve("en/home/Page.properties").toFile().exists());

        Process.main(new String[] {"-from-ecb", ecb.toString(), "-to-prop", back.toString()});

        for (String name : new String[] {"Page", "Other"}) {
            Path file = back.resolve("en/home/" + name + ".properties");
            // A byte-exact match means the instruction lines, the list indices and the missing
            // final newline all survive both conversions.
            assertEquals(BUNDLE, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void convertsBundlesInTheSourceRoot() throws Exception {
        Path root = Files.createTempDirectory("content-process");
        Path props = root.resolve("props");
        Files.createDirectories(props.resolve("en"));
        Files.write(props.resolve("Root.properties"), BUNDLE.getBytes(StandardCharsets.UTF_8));
        Files.write(props.resolve("en/Page.properties"), BUNDLE.getBytes(StandardCharsets.UTF_8));
        Path ecb = root.resolve("ecb");

        Process.main(new String[] {"-from-prop", props.toString(), "-to-ecb", ecb.toString()});

        // A bundle in the source root lands in the target root, not in a subfolder.
        assertTrue(ecb.resolve("Root.4cb").toFile().isFile());
        assertTrue(ecb.resolve("en/Page.4cb").toFile().isFile());
    }
}
