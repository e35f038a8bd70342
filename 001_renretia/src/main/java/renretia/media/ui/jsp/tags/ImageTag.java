/*
 * Renders an HTML figure holding one or more images. The image source is either the src attribute
 * or each value of a field. The field can be set directly or looked up by fieldName on a Result,
 * which setParent takes from an enclosing ResultTag or from the current item of a ResultListTag.
 * shouldRender() decides which source applies and caches the looked-up field, and html() uses the
 * same order with src first. For each URL, html() can check that the remote file exists and switch
 * to the fallback image. It then routes the URL through the resize service when one is set and
 * appends a div with the img, wrapped in a link when url is set. close() ends the figure.
 */
package renretia.media.ui.jsp.tags;

import com.google.inject.Inject;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspTag;

import renretia.model.Field;
import renretia.model.Result;
import renretia.model.Value;
import renretia.ui.jsp.tag.AbstractTag;
import renretia.ui.jsp.tag.ResultListTag;
import renretia.ui.jsp.tag.ResultTag;
import renretia.util.Encoder;
import renretia.util.RemoteFileUtils;

public class ImageTag extends AbstractTag {

    @Inject
    private Encoder encoder;

    private Result result;
    /**
     * This is either set directly or filled by shouldRender() from result and fieldName, and
     * html() reads it when src is empty.
     */
    private Field<Serializable> field;
    private String fieldName;
    private String alt;
    private String imageServiceUrl;
    /**
     * The prefix and suffix wrap each field value to form its URL. Example: prefix "/img/", value
     * "a.jpg" and suffix "?v=1" give "/img/a.jpg?v=1".
     */
    private String fieldPrefix;
    private String fieldSuffix;
    private String src;
    private String url;
    private String fallbackImageUrl;
    /**
     * A value of -1 means unset: getImageURL adds a width or height parameter only when the value
     * is above zero.
     */
    private int width;
    private int height;
    private boolean validate;
    private boolean cacheOriginal;
    private boolean useHeaders;

    public ImageTag() {

        super("image", ImageTag.class);

        // This is the default resize service path. Setting it to null or empty makes getImageURL
        // use the image URL directly.
        imageServiceUrl = "/renretia/services/images/resize/";

        width = -1;
        height = -1;
        setStyle("thumbnail");
    }

    @Override
    public boolean shouldRender() {

        // The order here is: a non-empty src, then an explicit field, then a lookup by fieldName
        // on result.
        if(src != null && src.length() > 0) {

            return true;
        }

        if(field != null) {

            return true;
        }

        if(result != null && fieldName != null) {

            // The looked-up field is stored so that html() can iterate its values.
            field = result.getFields().get(fieldName);

            // A field that exists but has no value renders nothing.
            return field != null && field.hasValue();
        }

        return false;
    }

    @Override
    public void open() throws JspException, IOException {
    }

    @Override
    public void html(Writer writer) throws JspException, IOException {

        if (src != null && src.length() > 0) {

            // The value stays true when validate is off, so no remote check is made and the image
            // is always added.
            boolean fileExists = true;

            String imageURL = src;

            if (validate) {

                fileExists = validate(imageURL);
            }

            // A failed check adds the "empty" class. Without a fallbackImageUrl the figure is then
            // closed with no image inside.
            container = custom("figure", cls(getCssClassAggregator().getAggregated()), when(!fileExists, cls("empty")));

            if(fileExists) {

                addImageTag(getImageURL(imageURL));
            }
            else if(fallbackImageUrl != null) {

                addImageTag(getImageURL(fallbackImageUrl));
            }
        }
        else {

            container = custom("figure", cls(getCssClassAggregator().getAggregated()));

            // Each value adds its own div and img inside the same figure. A value that fails
            // validation and has no fallback is skipped.
            for (Value value : field.getValues()) {

                StringBuilder url = new StringBuilder();

                if (fieldPrefix != null) url.append(fieldPrefix);

                url.append(value.getActualAsString());

                if (fieldSuffix != null) url.append(fieldSuffix);

                boolean fileExists = true;

                String imageURL = url.toString();

                if (validate) {

                    fileExists = validate(imageURL);
                }

                if (fileExists) {

                    addImageTag(getImageURL(imageURL));
                }
                else if(fallbackImageUrl != null) {

                    addImageTag(getImageURL(fallbackImageUrl));
                }
            }
        }
    }

    /**
     * With a service URL set, the image goes through the resize service and the original URL is
     * encoded as the url parameter. Otherwise the URL is used directly. Separators are written as
     * "&amp;", the HTML-escaped form of "&".
     */
    private String getImageURL(String imageURL) {

        StringBuilder buf = new StringBuilder();

        if (imageServiceUrl != null && imageServiceUrl.length() > 0) {

            // A root context path of "/" is skipped because imageServiceUrl starts with "/";
            // otherwise the result would be "//renretia/...".
            if (!getRequest().getContextPath().equals("/")) buf.append(getRequest().getContextPath());

            buf.append(imageServiceUrl);
            buf.append("?");

            // Example: width 100 with no height gives
            // "?width=100&amp;useHeaders=false&amp;cacheOriginal=false&amp;url=" followed by the
            // encoded URL.
            if (width > 0) {

                buf.append("width");
                buf.append("=");
                buf.append(width);
                buf.append("&amp;");
            }

            if (height > 0) {

                buf.append("height");
                buf.append("=");
                buf.append(height);
                buf.append("&amp;");
            }

            buf.append("useHeaders");
            buf.append("=");
            buf.append(String.valueOf(useHeaders));
            buf.append("&amp;");

            buf.append("cacheOriginal");
            buf.append("=");
            buf.append(String.valueOf(cacheOriginal));
            buf.append("&amp;");

            buf.append("url=");
            buf.append(encoder.encodeForURL(imageURL));
        }
        else {
            // With no service, the only change to the URL is escaping "&" for use inside an HTML
            // attribute.
            buf.append(imageURL.replaceAll("&", "&amp;"));
        }

        return buf.toString();
    }

    private void addImageTag(String src) throws JspException, IOException {

        // When url is set, the img is wrapped in a link to it, and either way it sits in its own
        // div.
        container.append(
            div().with(
                when(url != null).use(
                    a(href(url)).with(
                        img(src(src), width(width), height(height), when(alt != null, attr("alt", alt)))
                    )
                ).otherwise(
                    img(src(src), width(width), height(height), when(alt != null, attr("alt", alt)))
                )
            )
        );
    }

    @Override
    public void close() throws JspException, IOException {
        
        container.close();
    }

    private boolean validate(String url) {

        // The URL and "image/" are passed to RemoteFileUtils.exists. Its answer decides between
        // the image and the fallback.
        return RemoteFileUtils.exists(url, "image/");
    }

    @Override
    public void setParent(JspTag parent) {

        super.setParent(parent);

        boolean resultFound = false;

        // When the direct parent is neither kind of result tag, the nearest enclosing ResultTag is
        // used if there is one.
        if(parent != null && !(parent instanceof ResultTag) && !(parent instanceof ResultListTag)) {
            JspTag ancestor = findAncestorWithClass(this, ResultTag.class);
            if (ancestor != null) {
                parent = ancestor;
            }
        }

        if(parent != null && parent instanceof ResultTag) {

            ResultTag resultTag = (ResultTag) parent;

            result = resultTag.getResult();

            resultFound = true;
        }

        // If no ResultTag was found, the code falls back to the nearest ResultListTag. That tag's
        // current item supplies the result only when the item is not null.
        if(!resultFound) {

            if(parent != null && !(parent instanceof ResultListTag)) {
                parent = findAncestorWithClass(this, ResultListTag.class);
            }

            if(parent != null && parent instanceof ResultListTag && ((ResultListTag)parent).getCurrentItem() != null) {

                result = ((ResultListTag)parent).getCurrentItem().result;
            }
        }
    }

    /**
     * Under the JSP tag lifecycle, setParent runs before attribute setters, so an explicit result
     * attribute replaces the one found in setParent.
     */
    public void setResult(Result result) {

        this.result = result;
    }

    public void setField(Field field) {

        this.field = field;
    }

    public void setFieldName(String fieldName) {

        this.fieldName = fieldName;
    }

    public void setImageServiceUrl(String imageServiceUrl) {

        this.imageServiceUrl = imageServiceUrl;
    }

    public void setWidth(int width) {

        this.width = width;
    }

    public void setHeight(int height) {

        this.height = height;
    }

    public void setFieldPrefix(String fieldPrefix) {

        this.fieldPrefix = fieldPrefix;
    }

    public void setFieldSuffix(String fieldSuffix) {

        this.fieldSuffix = fieldSuffix;
    }

    public void setValidate(boolean validate) {

        this.validate = validate;
    }

    public void setCacheOriginal(boolean cacheOriginal) {

        this.cacheOriginal = cacheOriginal;
    }

    public void setUseHeaders(boolean useHeaders) {

        this.useHeaders = useHeaders;
    }

    public void setAlt(String alt) {

        this.alt = alt;
    }

    public void setSrc(String src) {

        this.src = src;
    }

    public void setUrl(String url) {

        this.url = url;
    }

    public void setFallbackImageUrl(String fallbackImageUrl) {

        this.fallbackImageUrl = fallbackImageUrl;
    }
}
