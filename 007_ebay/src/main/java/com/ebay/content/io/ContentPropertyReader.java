/*
 * Turns a line-based properties file into a ContentBundle tree. readBundle resets the thread's
 * ContentPropertyCtx and gets trimmed key/value pairs from readProperties. Each pair goes to
 * handleCommand when its key exactly matches an Instruction.Type key; otherwise parse splits the
 * key into a chain of Def steps, and each step looks up or creates a node under the bundle or
 * under the previous node. The last step builds the leaf with
 * ContentPropertyUtils.createSimpleContent, which reads the translate setting left in the context
 * by earlier instructions, so pairs must be handled in file order.
 */
package com.ebay.content.io;

import com.ebay.content.ComplexContent;
import com.ebay.content.ContentBundle;
import com.ebay.content.IContent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * <p>
 *  Supports reader for a content presentation in a java properties file format.
 * </p>
 *
 */
public class ContentPropertyReader implements IContentReader {

    /**
     * One step of a parsed key: the id to look up or create, and the node type to create when no
     * child with that id exists.
     */
    public static class Def {
        public final String id;
        public final IContent.Type type;

        Def(String id, IContent.Type type) {
            this.id = id;
            this.type = type;
        }
    }

    public static class ContentProperty {
        public final String key;
        public final String value;

        ContentProperty(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public static class Instruction {

        /**
         * Each key is the literal text, including the leading '#', that a property key must equal
         * exactly; readProperties also lets lines starting with these keys past its comment
         * filter.
         */
        static enum Type {
            Sort("#"+ContentPropertyConstants.L10N_PREFIX+"sort"),
            Translate("#"+ContentPropertyConstants.L10N_PREFIX+ContentPropertyConstants.TRANSLATE_TAG),
            TranslateLegacy("#"+ ContentPropertyConstants.TRANSLATE_TAG);

            public final String key;

            Type(String key) {
                this.key = key;
            }

            /**
             * Returns null for any key that is not an exact match, and readBundle then treats the
             * pair as content.
             */
            public static Type fromValue(String key) {
                for (Type type : Type.values()) {
                    if (key.equals(type.key)) {
                        return type;
                    }
                }
                return null;
            }
        }

        public final Type type;
        public final String value;

        public Instruction(Type type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * Values must match exactly: the current forms need the double quotes, e.g.
     * #l10n:translate="no" sets translate to no, while the legacy form takes bare true or false,
     * and anything else throws. Changes go to the calling thread's context and affect every later
     * value in the same read.
     */
    public static void handleCommand(Instruction.Type type, String value) {
        switch (type) {
            case Translate : {
                if (value.equals("\"yes\"")) {
                    ContentPropertyCtx.ctx().setTranslate("yes");
                } else if (value.equals("\"no\"")) {
                    ContentPropertyCtx.ctx().setTranslate("no");
                } else {
                   throw new RuntimeException("Unknown parameter in l10n command: "+type.key+"="+value);
                }
                break;
            }
            case TranslateLegacy : {
                if (value.equals("true")) {
                    ContentPropertyCtx.ctx().setTranslate("yes");
                } else if (value.equals("false")) {
                    ContentPropertyCtx.ctx().setTranslate("no");
                } else {
                   throw new RuntimeException("Unknown parameter in l10n command: "+type.key+"="+value);
                }
                break;
            }
            case Sort: {
                if (value.equals("\"begin\"")) {
                    ContentPropertyCtx.ctx().setSort(true);
                } else if (value.equals("\"end\"")) {
                    ContentPropertyCtx.ctx().setSort(false);
                } else {
                   throw new RuntimeException("Unknown parameter in l10n command: "+type.key+"="+value);
                }
                break;
            }
            default : {
                throw new RuntimeException("Unknown command: "+type.key+"="+value);
            }
        }
    }

    @Override
    public ContentBundle readBundle(InputStream in, String name) throws IOException {
        // reset parser state for current thread
        ContentPropertyCtx.ctx().reset();

        ContentBundle cb = new ContentBundle(name);

        List<ContentProperty> props = readProperties(in);
        for (ContentProperty prop : props) {

            // Instructions are applied as they are met, so their position in the file decides
            // which values they affect.
            Instruction.Type type = Instruction.Type.fromValue(prop.key);
            if (type != null) {
                handleCommand(type, prop.value);
            } else {

                // This is a case of content segment.
                IContent base = null;
                IContent current = null;
                // Each step reuses an existing child with the same id, so keys sharing a prefix,
                // such as m[a] and m[b], fill one Map node m. A repeated full key finds the
                // earlier leaf and keeps its value. If an earlier key made a simple value at an id
                // that a later key uses as a prefix, the cast to ComplexContent fails.
                List<Def> defs = parse(prop.key);
                for (Def def : defs) {
                    current = base == null ? cb.getChild(def.id) : ((ComplexContent)base).getChild(def.id);
                    if (current == null) {
                        switch (def.type) {
                            case List:
                                current = new ComplexContent(def.id, IContent.Type.List); break;
                            case Map:
                                current = new ComplexContent(def.id, IContent.Type.Map); break;
                            case Structure:
                                current = new ComplexContent(def.id, IContent.Type.Structure); break;
                            // Only the final Def of a key has this type, so only the leaf parses
                            // the property value.
                            case Simlple:
                                // This is a case for the last element. Parse the value.
                                current = ContentPropertyUtils.createSimpleContent(def.id, prop.value);
                                break;
                            default:
                                throw new RuntimeException("Unexpected content type: "+def.type);
                        }
                        if (base != null) {
                            ((ComplexContent)base).add(current);
                        } else {
                            cb.add(current);
                        }
                    }
                    base = current;
                }
            }
        }

        return cb;
    }

    /**
     * Reads the stream as UTF-8 and keeps trimmed, non-empty lines that are not comments or that
     * start with an instruction key. Each line is split at the first '=', so a value may itself
     * contain '='; lines with no '=' are dropped.
     */
    private static List<ContentProperty> readProperties(InputStream in) throws IOException {
        ArrayList<ContentProperty> props = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for(;;) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            line = line.trim();
            if (line.length() != 0 && (isInstruction(line) || !line.startsWith("#"))) {
                String[] tokens = line.split("=", 2);
                if (tokens.length >= 2) {
                    props.add(new ContentProperty(tokens[0].trim(), tokens[1].trim()));
                }
            }
        }
        return props;
    }

    private static boolean isInstruction(String line) {
        for (Instruction.Type type : Instruction.Type.values()) {
            if (line.startsWith(type.key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Text before '[' becomes the container id, and the text inside the brackets becomes the next
     * id and sets the container's type: digits only give List, anything else gives Map, and a
     * blank bracket throws. A '.' outside brackets closes a Structure step; inside brackets it
     * stays part of the map key. Whatever id remains at the end becomes the Simlple leaf, e.g.
     * a.b[3].c gives a Structure, b List, 3 Structure, c Simlple.
     */
    public static List<Def> parse(String key) throws IOException {
        List<Def> defs = new ArrayList<Def>();
        StringReader reader = new StringReader(key);
        StringBuilder sb  = new StringBuilder();
        int ch;
        String id = null;
        boolean withinMapKey = false;
        while ((ch = reader.read()) != -1) {
            switch (ch) {
                case '[' : {
                    withinMapKey = true;
                    id = sb.toString();
                    sb = new StringBuilder();
                    break;
                }
                // sb is not cleared here; a following '[' takes its text as the id, which is how
                // m[1][2] yields m List, 1 List, 2 Simlple.
                case ']' : {
                    withinMapKey = false;
                    String nextId = sb.toString();
                    if (nextId.trim().length() == 0) {
                        throw new RuntimeException("Failed to parse key: " + key);
                    }
                    if (nextId.matches("^[0-9]+$")) { // ordered list
                        defs.add(new Def(id, IContent.Type.List));
                    } else { // else consider a map
                        defs.add(new Def(id, IContent.Type.Map));
                    }
                    id = nextId;
                    break;
                }
                case '.' : {
                    if (withinMapKey) {
                        sb.append((char)ch);
                    } else if (id != null) {
                        defs.add(new Def(id, IContent.Type.Structure));
                        id = null;
                        sb = new StringBuilder();
                    } else {
                        defs.add(new Def(sb.toString(), IContent.Type.Structure));
                        sb = new StringBuilder();
                    }
                    break;
                }
                default : {
                    sb.append((char)ch);
                }
            }
        }

        // An empty key gives an empty list, so readBundle adds nothing for it.
        if (id != null || sb.length() > 0) {
            defs.add( new Def( id != null ? id : sb.toString(), IContent.Type.Simlple) );
        }

        return defs;
    }

}
