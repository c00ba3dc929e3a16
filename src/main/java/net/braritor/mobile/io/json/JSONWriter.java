/*
 * Writes JSON text token by token to a Writer, keeping only enough state to place commas: one flag
 * per open object or array, plus a flag between a key and its value. Every opening, key and value
 * first calls separate, which puts a comma before each member of a container except the first.
 * Strings are quoted and escaped here, while numbers and booleans go out through String.valueOf.
 */
package net.braritor.mobile.io.json;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Streaming JSON writer. It puts in the commas and string escapes itself, so callers only name
 * the structure and the values.
 */
public class JSONWriter {

    private final Writer out;
    // One entry per open object or array: true until its first member is written.
    private final Deque<Boolean> first = new ArrayDeque<>();
    /**
     * Set by key and cleared by whatever is written next, so a key's value gets no comma; one flag
     * is enough only while each key is followed directly by its value.
     */
    private boolean afterKey;

    public JSONWriter(Writer out) {
        this.out = out;
    }

    public JSONWriter object() throws IOException {
        return open('{');
    }

    public JSONWriter endObject() throws IOException {
        return close('}');
    }

    public JSONWriter array() throws IOException {
        return open('[');
    }

    public JSONWriter endArray() throws IOException {
        return close(']');
    }

    /**
     * The comma, if one is needed, goes before the key, so the value written after it must skip
     * separate's comma.
     */
    public JSONWriter key(String name) throws IOException {
        separate();
        string(name);
        out.write(':');
        afterKey = true;
        return this;
    }

    public JSONWriter value(String value) throws IOException {
        if (value == null) return nullValue();
        separate();
        string(value);
        return this;
    }

    public JSONWriter value(Number value) throws IOException {
        // A null Number becomes the bare text null through String.valueOf.
        return raw(String.valueOf(value));
    }

    public JSONWriter value(boolean value) throws IOException {
        return raw(String.valueOf(value));
    }

    public JSONWriter nullValue() throws IOException {
        return raw("null");
    }

    public void flush() throws IOException {
        out.flush();
    }

    private JSONWriter open(char bracket) throws IOException {
        separate();
        out.write(bracket);
        // The bracket itself was separated within the parent; the new container's flag starts
        // true.
        first.push(true);
        return this;
    }

    private JSONWriter close(char bracket) throws IOException {
        // With nothing open, ArrayDeque.pop throws NoSuchElementException.
        first.pop();
        out.write(bracket);
        return this;
    }

    private JSONWriter raw(String text) throws IOException {
        separate();
        out.write(text);
        return this;
    }

    // A value right after its key needs no comma; any other member but the first does.
    private void separate() throws IOException {
        if (afterKey) {
            afterKey = false;
        }
        else if (!first.isEmpty()) {
            // For [1,2], the first value pops true and writes nothing, and the second pops false
            // and writes a comma; at top level nothing is written.
            if (!first.pop()) out.write(',');
            first.push(false);
        }
    }

    private void string(String text) throws IOException {
        out.write('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': out.write("\\\""); break;
                case '\\': out.write("\\\\"); break;
                default:
                    if (c < 0x20) out.write(String.format("\\u%04x", (int) c));
                    else out.write(c);
            }
        }
        out.write('"');
    }
}
