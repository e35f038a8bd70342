/*
 * Implements the formatter by handing dates, numbers and length limits to DateUtils, NumberUtils
 * and StringUtils, using the locale fixed at construction.
 */
package renretia.util;

import java.util.Date;
import java.util.Locale;

import renretia.util.html.AbstractFormatter;

public class FormatterImpl extends AbstractFormatter {
    
    private final Locale locale;
    private final DateUtils dateUtils;
    
    public FormatterImpl(Locale locale, DateUtils dateUtils) {
        this.locale = locale;
        this.dateUtils = dateUtils;
    }
    
    @Override
    public String formatDate(Date date, String format) {
        return dateUtils.getLocalisedDateAsString(date, format, locale);
    }
    
    @Override
    public String formatNumber(Number number, String format) {
        return NumberUtils.format(number, format, locale);
    }
    
    @Override
    public String toRoundedString(long number) {
        return NumberUtils.toRoundedString(number);
    }
    
    @Override
    public String limitLength(String s, int length) {
        return StringUtils.limitLength(s, length);
    }
    
    @Override
    public String formatAsCssName(String name) {
        
        // Null or empty names are returned unchanged. Otherwise a leading digit gets a "_" prefix.
        // The name is then lowercased, spaces become hyphens, and anything other than ASCII
        // letters, digits, underscores and hyphens is removed: "2nd Place!" becomes "_2nd-place".
        if (name != null && name.length() > 0) {
            
            if (Character.isDigit(name.charAt(0))) {
                name = "_" + name;
            }
            
            return name.toLowerCase()
                .replaceAll(" ", "-")
                .replaceAll("[^\\w -]", "");
            
        } else {
            return name;
        }
    }
    
}
