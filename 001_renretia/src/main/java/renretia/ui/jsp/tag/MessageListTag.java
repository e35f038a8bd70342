/*
 * Renders a response's messages, or an explicitly set message list, as an HTML list. shouldRender
 * and prepare pick the same source: the set list first, else the messages of the given
 * comma-separated types, else all of the response's messages. prepare cuts the chosen messages to
 * the first/last window and renders one ItemDTO per message. html turns query suggestions into
 * links that rerun the suggested query, and other messages into links to their URL.
 */
package renretia.ui.jsp.tag;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import javax.servlet.jsp.JspException;

import renretia.html.ContainerTag;
import renretia.model.Response;
import renretia.model.messages.Message;
import renretia.model.messages.QuerySuggestion;
import renretia.model.messages.URLMessage;
import renretia.ui.jsp.util.CssClassAggregator;
import renretia.util.html.HTMLCleaner;

public class MessageListTag extends AbstractListTag<MessageListTag.ItemDTO> {

    private Response response;
    private String type;
    /**
     * 1-based start position; 0 starts at the beginning.
     */
    private int first;
    /**
     * 1-based inclusive end; 0 or a value past the list size means the end of the list.
     */
    private int last;
    private boolean showUrl;
    private String target;
    private List<Message> messages;

    public MessageListTag() {
        super("message-list", MessageListTag.class);
    }

    @Override
    public boolean shouldRender() {
        // An explicitly set list wins even when empty, and in that case nothing renders.
        if (messages != null) {
            return messages.size() > 0;
        } else if (response != null) {
            if (type != null) {
                return response.getMessages(type.split(",")).size() > 0;
            }
            return response.hasMessages();
        }
        return false;
    }

    @Override
    public void init() {
        // Without an explicit CSS class, the type supplies one, formatted as a CSS name with
        // "-list" appended.
        if (type != null && getCssClass() == null) {
            setCssClass(getFormatter().formatAsCssName(type) + "-list");
        }
    }

    @Override
    public void open() throws JspException, IOException {
        container = ul(cls(getCssClassAggregator().getAggregated()));
    }

    @Override
    public void prepare(Writer writer) throws JspException, IOException {
        final Collection<Message> selectedMessages;
        if (this.messages != null) {
            selectedMessages = this.messages;
        } else if (type != null) {
            selectedMessages = response.getMessages(type.split(","));
        } else {
            selectedMessages = response.getMessages();
        }
        Message[] messages = selectedMessages.toArray(new Message[selectedMessages.size()]);

        // Example: with 5 messages, first=2 and last=4, first becomes 1 and indexes 1 to 3 render,
        // which are messages 2 to 4. Both fields are changed in place.
        if (first > 0 && first <= messages.length) {
            first--;
        }
        if (last == 0 || last > messages.length) {
            last = messages.length;
        }
        // The position passed on is the 0-based index into the whole list, not the rank within the
        // window.
        for (int i = first; i < last; i++) {
            Message message = messages[i];
            render(writer, new MessageListTag.ItemDTO(message, i, i == first, i + 1 == last, showUrl));
        }
    }

    @Override
    public void html(Writer writer, MessageListTag.ItemDTO item) throws JspException, IOException {
        Message message = item.message;
        CssClassAggregator cssClassAggregator;

        if (message instanceof QuerySuggestion) {
            cssClassAggregator = new CssClassAggregator("suggestion", "", "");
            QuerySuggestion qs = (QuerySuggestion) message;
            if (qs.isAutoCorrected()) {
                cssClassAggregator.addCssClass("auto-corrected");
            }
        } else {
            cssClassAggregator = new CssClassAggregator("message", "", "");
        }

        cssClassAggregator.addCssClass("item_" + item.position);
        // Parity follows that index, so the message at index 0 is "even".
        cssClassAggregator.addCssClass(item.position % 2 == 0 ? "even" : "odd");

        if (item.first) {
            cssClassAggregator.addCssClass("first");
        }
        if (item.last) {
            cssClassAggregator.addCssClass("last");
        }

        if (message instanceof QuerySuggestion) {
            QuerySuggestion qs = (QuerySuggestion) message;
            // The link target is the query string of the suggested query, and the label passes
            // through HTMLCleaner.clean before output.
            container.append(li(cls(cssClassAggregator.getAggregated())).with(a(href(queryFactory.getQueryString(qs.getQuery()))).with(text(HTMLCleaner.clean(qs.getLabel())))));
        } else {
            ContainerTag li = li(cls(cssClassAggregator.getAggregated()));
            // TODO need a better way of deciding if the message label should be a link
            String url = null;

            // A URLMessage supplies its URL directly and a URL value gives its external form;
            // otherwise url stays null and href receives null.
            if (message instanceof URLMessage) {
                url = ((URLMessage) message).getUrl();
            } else if (message.getValue() instanceof URL) {
                url = ((URL) message.getValue()).toExternalForm();
            }

            li.append(a(href(url)).with(text(message.getLabel())));
            if (showUrl && url != null) {
                // The extra link shows the URL as its text and gets a target attribute only when
                // target is set.
                li.append(a(href(url), cls("url"), when(target != null, target(target))).with(text(url)));
            }
            li.close().validate();
        }
    }

    @Override
    public void close() throws JspException, IOException {
        container.close();
    }

    public static class ItemDTO {
        @BodyVariable
        private Message message;

        @BodyVariable
        private long position;
        @BodyVariable
        private boolean first;
        @BodyVariable
        private boolean last;

        private boolean showUrl;

        /**
         * Copy constructor that takes every field from another item.
         */
        public ItemDTO(MessageListTag.ItemDTO item) {
            this(item.message, item.position, item.first, item.last, item.showUrl);
        }

        public ItemDTO(Message message, long position, boolean isFirst, boolean isLast, boolean showUrl) {
            this.message = message;
            this.position = position;
            this.first = isFirst;
            this.last = isLast;
            this.showUrl = showUrl;
        }

        public Message getMessage() {
            return message;
        }
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public void setLast(int last) {
        this.last = last;
    }

    public void setShowUrl(boolean showUrl) {
        this.showUrl = showUrl;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }
}
