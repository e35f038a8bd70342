/*
 * Turns @name mentions and #tag hashtags in a field value's actual and display text into HTML
 * links.
 */
package renretia.search.processors.response;

import renretia.model.Value;
import renretia.search.processors.AbstractNamedFieldValueProcessor;

/**
 * Markup twitter names (@name) and hash tags (#tag) 
 */
public class TweetMarkupProcessor extends AbstractNamedFieldValueProcessor<String> {

	@Override
	public Value<String> processValue(Value<String> value) {	
		value.setActual(this.markup(value.getActual()));
		if (value.hasDisplay())
			value.setDisplay(this.markup(value.getDisplay()));
		return value;
	}

	private String markup(String string) {	
		// "@bob" becomes "@" followed by an external profile link whose text is "bob". The handle
		// is captured in group 1.
		string = string.replaceAll("@([A-Za-z0-9_]*)", "@<a href=\"http://twitter.com/$1\" class=\"external twitter user\" target=\"_blank\">$1</a>");
		// "#news" becomes an internal search link with query=%23news, where %23 is the URL
		// encoding of '#'. The link text $0 is the whole match, including the '#'.
		string = string.replaceAll("#([A-Za-z0-9_]*)", "<a href=\"?query=%23$1\" class=\"internal twitter hashtag\">$0</a>");
		
		return string;
	}
}
