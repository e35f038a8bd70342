/*
 * Implements the Encoder pair in plain Java. HTML encoding walks the text character by character,
 * HTML decoding reverses it by string replacement, and URL work is handed to StringUtils.
 */
package renretia.util;

/**
 * An Encoder on the JDK alone: the UTF-8 URL encoding of {@link StringUtils}, and HTML encoding of
 * the five characters that matter in markup (&amp; &lt; &gt; &quot; ').
 */
public class JavaEncoder implements Encoder {

    @Override
    public String encodeForHTML(String text) {
        // Null passes through as null.
        if (text == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder(text.length());
        // Each character is encoded once with no look-ahead, so text that is already encoded is
        // encoded again: "&lt;" becomes "&amp;lt;".
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&':
                    buf.append("&amp;");
                    break;
                case '<':
                    buf.append("&lt;");
                    break;
                case '>':
                    buf.append("&gt;");
                    break;
                case '"':
                    buf.append("&quot;");
                    break;
                case '\'':
                    buf.append("&#x27;");
                    break;
                default:
                    buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Decodes the entities encodeForHTML writes, and &amp;#39;. "&amp;" goes last, so
     * "&amp;amp;lt;" gives "&amp;lt;".
     */
    @Override
    public String decodeFromHTML(String text) {
        if (text == null) {
            return null;
        }
        // Entities not listed here, named or numeric, are left as they are.
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#x27;", "'").replace("&#39;", "'").replace("&amp;", "&");
    }

    @Override
    public String encodeForURL(String text) {
        return StringUtils.encode(text);
    }

    @Override
    public String decodeFromURL(String text) {
        return StringUtils.decode(text);
    }
}
