/*
 * A simple JSP tag that accepts any attribute name through dynamic attributes and writes nothing;
 * doTag is empty and every attribute value passed in is dropped.
 */
package renretia.ui.jsp.tag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class AttributesTag extends SimpleTagSupport implements DynamicAttributes
{

    @Override
    public void doTag() throws JspException, IOException
    {
    }

    @Override
    public void setDynamicAttribute( String uri, String localName, Object value ) throws JspException
    {
    }

}
