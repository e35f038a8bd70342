package renretia.util;

/**
 * An Encoder on the JDK alone: the UTF-8 URL encoding of {@link StringUtils}, and HTML encoding of
 * the five characters that matter in markup (&amp; &lt; &gt; &quot; ').
 */
public class JavaEncoder implements Encoder {

    @Override
    public String encodeForHTML(String obj) {
        if (obj == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder(obj.length());
        for (char c : obj.toCharArray()) {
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
    public String decodeFromHTML(String obj) {
        if (obj == null) {
            return null;
        }
        return obj.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#x27;", "'").replace("&#39;", "'").replace("&amp;", "&");
    }

    @Override
    public String encodeForURL(String obj) {
        return StringUtils.encode(obj);
    }

    @Override
    public String decodeFromURL(String obj) {
        return StringUtils.decode(obj);
    }
}
