/*
 * Base class for JSP tags that can wrap their output in HTML. When a title is set, execute first
 * builds a titled container, then runs open, prepare and close around the tag's own output, and
 * closes that container last. prepare either exposes the tag's BodyVariable fields to the JSP body
 * and runs the body, or, when there is no body, calls html so a subclass writes markup. The CSS
 * class combines four sources through CssClassAggregator: an explicit class or a default, classes
 * added at use, a formatted dynamic class and a parsed style.
 */
package renretia.ui.jsp.tag;

import com.google.inject.Inject;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Fig;
import renretia.html.ContainerTag;
import renretia.html.attr.Attribute;
import renretia.ui.jsp.util.CssClassAggregator;
import renretia.ui.jsp.util.JSPQueryFactory;
import renretia.ui.jsp.util.style.Style;
import renretia.util.LocalizerImpl;
import renretia.util.ReflectionUtils;
import renretia.util.html.Localizer;

public abstract class AbstractTag extends TagSupport
{
    private final static Logger logger = LoggerFactory.getLogger( AbstractTag.class );

    protected String cssClass;

    /**
     * Fallback used by getFinalCssClass when no class was set, or only whitespace.
     */
    protected String defaultCssClass;

    protected String addCssClass;

    /**
     * Already formatted as a CSS name by its setter.
     */
    protected String addDynamicCssClass;

    /**
     * Raw style text, parsed by Style.from each time an aggregator is built.
     */
    protected String style;

    protected String bundleName;

    /**
     * When set, body variables are exposed as one map under this name instead of as one attribute
     * each.
     */
    protected String bodyVariableName;

    /**
     * Controls whether execute builds the title container.
     */
    protected boolean displayTitle;

    protected String title;

    protected String titleUrl;

    protected String description;

    protected ContainerTag container;

    /**
     * When false, execute skips the title container, open and close, and only prepare runs.
     */
    protected boolean html = true;

    /**
     * Element name that wraps the title.
     */
    protected String titleElement = "h3";

    /**
     * When false, prepare ignores any body and calls html instead.
     */
    protected boolean invokeBody;

    @Inject
    protected Fig fig;

    @Inject
    protected JSPQueryFactory queryFactory;

    /**
     * The constructors chain down to the four-argument one; missing arguments mean no default
     * class, title shown and body invoked.
     */
    protected AbstractTag( Class context )
    {
        this( null, context );
    }

    protected AbstractTag( String defaultCssClass, Class context )
    {
        this( defaultCssClass, context, true );
    }

    protected AbstractTag( String defaultCssClass, Class context, boolean displayTitle )
    {
        this( defaultCssClass, context, displayTitle, true );
    }

    protected AbstractTag( String defaultCssClass, Class context, boolean displayTitle, boolean invokeBody )
    {
        super( context );

        this.defaultCssClass = defaultCssClass;
        this.displayTitle = displayTitle;
        this.invokeBody = invokeBody;
    }

    public String getBundleName()
    {
        return bundleName;
    }

    public void setBundleName( String bundleName )
    {
        this.bundleName = bundleName;
    }

    protected String getFinalCssClass()
    {
        // Overwrites cssClass with the default on the first call, so getCssClass also returns the
        // default afterwards.
        if ( this.cssClass == null || this.cssClass.trim().length() == 0 )
        {
            this.cssClass = defaultCssClass;
        }

        return this.cssClass;
    }

    public String getCssClass()
    {
        return cssClass;
    }

    public void setCssClass( String cssClass )
    {
        this.cssClass = cssClass;
    }

    public String getAddCssClass()
    {
        return addCssClass;
    }

    public void setAddCssClass( String addCssClass )
    {
        this.addCssClass = addCssClass;
    }

    public String getAddDynamicCssClass()
    {
        return addDynamicCssClass;
    }

    public void setAddDynamicCssClass( String addDynamicCssClass )
    {
        // The formatter runs at set time, so getAddDynamicCssClass returns the formatted name.
        this.addDynamicCssClass = getFormatter().formatAsCssName( addDynamicCssClass );
    }

    public void setStyle( String style )
    {
        this.style = style;
    }

    protected Localizer getLocalizer()
    {
        // Builds a new Localizer on every call, from the current locale and bundle name.
        return new LocalizerImpl( this.getLocale(), this.getBundleName(), this.fig );
    }

    protected CssClassAggregator getCssClassAggregator()
    {
        return new CssClassAggregator(
                this.getFinalCssClass(),
                this.getAddCssClass(),
                this.getAddDynamicCssClass(),
                Style.from( this.style )
        );
    }

    public String getBodyVariableName()
    {
        return bodyVariableName;
    }

    public void setBodyVariableName( String bodyVariableName )
    {
        this.bodyVariableName = bodyVariableName;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public void setTitleElement( String titleElement )
    {
        this.titleElement = titleElement;
    }

    public void setTitleUrl( String titleUrl )
    {
        this.titleUrl = titleUrl;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public boolean isHtml()
    {
        return html;
    }

    public void setHtml( boolean html )
    {
        this.html = html;
    }

    protected Map<String, Object> getVariables( Object obj )
    {
        Map<String, Object> variables = new HashMap<String, Object>();

        // Walks the fields of obj's class and its superclasses, and makes each field accessible
        // before the annotation check.
        for ( Field field : ReflectionUtils.getDeclaredAndInheritedFields( obj.getClass(), true ) )
        {
            field.setAccessible( true );

            if ( field.isAnnotationPresent( BodyVariable.class ) )
            {
                BodyVariable variable = field.getAnnotation( BodyVariable.class );

                String name = field.getName();

                // An empty var means the field name is used; if two fields map to one name, the
                // one met last wins in the map.
                if ( variable.var() != null && !variable.var().equals( "" ) )
                {
                    name = variable.var();
                }

                try
                {
                    variables.put( name, field.get( obj ) );
                }
                catch ( IllegalAccessException e )
                {
                    // A field that cannot be read is logged and left out of the map.
                    logger.error( "Failed to set variables", e );
                }
            }
        }

        return variables;
    }

    protected void setVariables( Object obj ) throws JspException, IOException
    {
        Map<String, Object> variables = getVariables( obj );

        if ( bodyVariableName != null )
        {
            this.getJspContext().setAttribute( bodyVariableName, variables );
        }
        else
        {
            for ( Map.Entry<String, Object> var : variables.entrySet() )
            {
                this.getJspContext().setAttribute( var.getKey(), var.getValue() );
            }
        }

        if ( this.getJspBody() != null && invokeBody )
        {
            // A null writer sends the body's output to the current JspContext writer.
            this.getJspBody().invoke( null );
        }

        if ( bodyVariableName != null )
        {
            // The variables are removed once the body has run, so the body is the only place that
            // sees them.
            this.getJspContext().removeAttribute( bodyVariableName );
        }
        else
        {
            for ( String key : variables.keySet() )
            {
                this.getJspContext().removeAttribute( key );
            }
        }
    }

    @Override
    public void execute() throws JspException, IOException
    {
        ContainerTag titleContainerDiv = null;

        if ( html && displayTitle )
        {
            // An empty title counts as no title, so no container is built.
            if ( title != null && title.length() > 0 )
            {
                CssClassAggregator cssClassAggregator = this.getCssClassAggregator();

                Attribute.Class titleContainerClass = cls();

                // Example: a final class "results" gives the container class "results-container",
                // plus the aggregated added classes when any were given.
                titleContainerClass.add( cssClassAggregator.getCssClass() + "-container" );

                if ( cssClassAggregator.hasAddedCssClasses() )
                {
                    titleContainerClass.add( cssClassAggregator.getAggregatedAddedCssClasses() );
                }

                // The title is wrapped in a link only when titleUrl is non-empty, and the
                // description paragraph is added only when description is non-empty.
                titleContainerDiv = div( titleContainerClass )
                        .append(
                                custom( titleElement, cls( "title" ) ).
                                        with(
                                                when( titleUrl != null && titleUrl.length() > 0 )
                                                        .use( a( href( titleUrl ) ).with( text( title ) ) )
                                                        .otherwise( text( title ) )
                                        ),
                                when( description != null && description.length() > 0 )
                                        .use( p( cls( "description" ) ).with( description ) )
                                        .otherwise()
                        );
            }
        }

        if ( html )
        {
            this.open();
        }

        this.prepare( this.getJspContext().getOut() );

        if ( html )
        {
            this.close();
        }

        // The title container is closed after close, so everything the tag wrote sits inside it.
        if ( titleContainerDiv != null )
        {
            titleContainerDiv.close();
        }
    }

    /**
     * Hook that runs before prepare when html is true.
     */
    public void open() throws JspException, IOException
    {
        // To be implemented by subclasses
    }

    public void prepare( Writer writer ) throws JspException, IOException
    {
        // When there is a body to invoke, html is not called at all.
        if ( this.getJspBody() != null && invokeBody )
        {
            setVariables( this );
        }
        else
        {
            html( writer );
        }
    }

    public void html() throws JspException, IOException
    {
    }

    /**
     * Delegates to the no-argument html, so subclasses may override either form.
     */
    public void html( Writer writer ) throws JspException, IOException
    {
        this.html();
    }

    public void close() throws JspException, IOException
    {
        // container is set only by subclasses; this method just closes it when present.
        if ( container != null )
        {
            container.close();
        }
    }

    protected boolean isEmpty( String s )
    {
        // Whitespace counts as non-empty here, unlike the trimmed check in getFinalCssClass.
        return ( s == null || s.length() == 0 );
    }

}
