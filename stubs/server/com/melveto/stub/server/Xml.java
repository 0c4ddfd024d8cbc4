/*
 * Part of the stand-in for the store and library servers: writes the replies the app's parsers
 * read, `<root><row attr="..."/></root>` lists and element documents, as UTF-8 text with the
 * declaration first.
 */
package com.melveto.stub.server;

import java.util.LinkedHashMap;
import java.util.Map;

final class Xml {
    static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";

    private final StringBuilder out = new StringBuilder(DECLARATION);

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\n': b.append("&#10;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** One `row` element: its attributes in insertion order, null values left out. */
    static final class Row {
        final Map<String, String> attrs = new LinkedHashMap<>();
        final StringBuilder children = new StringBuilder();

        Row put(String name, Object value) {
            if (value != null) {
                attrs.put(name, String.valueOf(value));
            }
            return this;
        }

        Row child(String xml) {
            children.append(xml);
            return this;
        }

        String toXml() {
            StringBuilder b = new StringBuilder("<row");
            for (Map.Entry<String, String> e : attrs.entrySet()) {
                b.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
            }
            return children.length() == 0 ? b.append("/>").toString()
                    : b.append('>').append(children).append("</row>").toString();
        }
    }

    static String rows(Iterable<Row> rows) {
        StringBuilder b = new StringBuilder(DECLARATION).append("<root>");
        for (Row row : rows) {
            b.append(row.toXml());
        }
        return b.append("</root>").toString();
    }

    static String rows(Row... rows) {
        return rows(java.util.Arrays.asList(rows));
    }

    /** Element documents: open/close/leaf in order. */
    Xml open(String name) {
        out.append('<').append(name).append('>');
        return this;
    }

    Xml close(String name) {
        out.append("</").append(name).append('>');
        return this;
    }

    Xml leaf(String name, Object text) {
        String t = text == null ? "" : String.valueOf(text);
        out.append(t.isEmpty() ? "<" + name + "/>" : "<" + name + ">" + esc(t) + "</" + name + ">");
        return this;
    }

    Xml raw(String xml) {
        out.append(xml);
        return this;
    }

    @Override
    public String toString() {
        return out.toString();
    }
}
