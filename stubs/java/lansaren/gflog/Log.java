/*
 * Stand-in for the maker's logging library. A template's %s are filled in turn by with(), and the
 * line is written to standard output once the last one is filled; a template without %s is
 * written at once.
 */
package lansaren.gflog;

import java.time.Instant;

public final class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public Entry info(String template) {
        return new Entry("INFO", template);
    }

    public Entry warn(String template) {
        return new Entry("WARN", template);
    }

    public final class Entry {

        private final String level;
        private final StringBuilder line = new StringBuilder();
        private String rest;

        private Entry(String level, String template) {
            this.level = level;
            this.rest = template;
            appendUpToPlaceholder();
        }

        public Entry with(Object value) {
            if (rest != null) {
                line.append(value);
                rest = rest.substring(2);
                appendUpToPlaceholder();
            }
            return this;
        }

        private void appendUpToPlaceholder() {
            int index = rest.indexOf("%s");
            if (index < 0) {
                line.append(rest);
                rest = null;
                System.out.println(Instant.now() + " " + level + " [" + name + "] " + line);
            } else {
                line.append(rest, 0, index);
                rest = rest.substring(index);
            }
        }
    }
}
