/*
 * Builds search-highlight fields from highlight fragments.
 */
package renretia.util;

import java.util.List;

import renretia.model.Field;

public class HighlightingUtils {

    public static Field createHighlightSnippetField(List<? extends String> highlights, String fieldName) {

        StringBuilder buf = new StringBuilder();

        // Fragments are joined with "..." into one value of a field named fieldName + "_hl"; an
        // empty list gives a single empty string.
        for (String hl : highlights) {
            if (buf.length() > 0) {
                buf.append("...");
            }

            buf.append(hl);
        }

        return new Field<String>(fieldName + "_hl", new String[] { buf.toString() });
    }

    public static Field createHighlightedField(List<String> highlights, List<String> fieldValues, String fieldName) {

        for (String h : highlights) {
            // Removing em tags, with or without attributes, recovers the plain text. Only an exact
            // match replaces its first occurrence, in place in the caller's list, so that list
            // must support set.
            String strippedHighlighting = h.replaceAll("<(/)?em( [^>]+)?>", "");

            if (fieldValues.contains(strippedHighlighting)) {
                fieldValues.set(fieldValues.indexOf(strippedHighlighting), h);
            }
        }

        return new Field<String>(fieldName, fieldValues.toArray(new String[fieldValues.size()]));
    }

}
