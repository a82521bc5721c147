/*
 * Builds one SocialEventData per event element. EventProcessor reads the event's own values in
 * processValue, and the nested processors declared here each build one piece (time and source,
 * image, description, comment) and post it to their context. The ChildContext from childContext()
 * sorts posted objects by runtime type: some go straight onto the shared SocialEventData and
 * others into lists. syncData applies coordinates if both were valid, attaches the lists and posts
 * the finished event to the parent context.
 */
package ru.gartador.response.parser.processor;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import ru.gartador.data.EventDescription;
import ru.gartador.data.ImageData;
import ru.gartador.data.PersonData;
import ru.gartador.data.SocialEventData;
import ru.gartador.data.TargetableData;
import ru.gartador.response.parser.ParserContext;

public class EventProcessor extends ElementProcessor {
    /**
     * A new instance per call keeps each event's state separate.
     */
    public final static ElementProcessor.Descriptor DESCRIPTOR = new ElementProcessor.Descriptor() {
        @Override
        public ElementProcessor createProcessor() {
            return new EventProcessor();
        }
    };

    /**
     * Routes child posts by runtime type, either onto the shared SocialEventData or into lists
     * that syncData attaches later.
     */
    private static final class ChildContext extends ParserContext {
        private ArrayList<TargetableData> links = new ArrayList<TargetableData>();
        private ArrayList<ImageData> imageLinks = new ArrayList<ImageData>();
        private ArrayList<EventDescription> eventDescriptions = new ArrayList<EventDescription>();
        private SocialEventData data;

        public ChildContext(SocialEventData data) {
            this.data = data;
        }

        @Override
        public void postData(Object v) {
            // Null posts are dropped. PersonData is tested before TargetableData, so a value that
            // is both becomes the author rather than a link.
            if (v != null) {
                if (v instanceof PersonData) {
                    data.setWhoDid((PersonData)v);
                } else if (v instanceof TargetableData) {
                    links.add((TargetableData) v);
                } else if (v instanceof String[]) {
                    // Expects the three-element array from EventActionProcessor.syncData: index 0,
                    // the raw datetime, is unused, index 1 is the display time text and index 2
                    // the source text, which may be null.
                    String[] info = (String[]) v;
                    data.setTimeAgoStr(info[1]);
                    data.setHowDid(info[2]);
                } else if (v instanceof ImageData) {
                    imageLinks.add((ImageData)v);
                } else if (v instanceof EventDescription) {
                    eventDescriptions.add((EventDescription)v);
                } else if (v instanceof String) {
                    data.setMessage((String)v);
                } else if (DEBUG) Log.d("ElementProcessor", "Ignore " + v);
            }
        }

        public ArrayList<TargetableData> getLinks() {
            return links;
        }

        public ArrayList<ImageData> getImageData() {
            return imageLinks;
        }

        public ArrayList<EventDescription> getEventDescriptions() {
            return eventDescriptions;
        }
    }

    /**
     * Shared with childContext below, so it must stay above that field: Java runs field
     * initialisers in order, and childContext would otherwise capture null.
     */
    private SocialEventData data = new SocialEventData(null, null, null, null, null);

    int coordsCount = 0;
    double lat, lon;

    private ChildContext childContext = new ChildContext(data);

    @Override
    public boolean processValue(String id, String value) {
        // Returns true when the id is one this processor consumes and false for any other id.
        boolean result = true;
        if ("event_id".equals(id)) {
            data.setId(Integer.parseInt(value));
        }
        else if ("comments_count_text".equals(id)) {
            data.setCommentsCount(value);
        }
        else if ("has_comments".equals(id)) {
            // Only the exact string "1" means true; "0", "true" or an empty value all give false.
            data.setHasComments("1".equals(value));
        }
        else if ("lat".equals(id)) {
            // Blank coordinates are skipped without counting, so an event with lat and lng left
            // empty gets no location.
            if (!TextUtils.isEmpty(value)) {
                ++coordsCount;
                lat = Double.parseDouble(value);
            }
        }
        else if ("lng".equals(id)) {
            if (!TextUtils.isEmpty(value)) {
                ++coordsCount;
                lon = Double.parseDouble(value);
            }
        }
        else {
            result = false;
        }
        return result;
    }

    @Override
    public ParserContext childContext() {
        return childContext;
    }

    @Override
    public void syncData() {
        // Needs both counts and non-zero values. Example: lat "55.75" with lng "" gives count 1,
        // so nothing is set. lat sent twice with no lng gives count 2, but lon is still 0, so
        // nothing is set either. A coordinate of exactly 0 is likewise treated as absent.
        if (coordsCount==2 && lat != 0 && lon != 0 ) {
            data.setLatLon(lat, lon);
        }
        // The event gets whatever ChildContext has gathered by the time syncData runs, and the
        // parent receives the event only after that.
        data.setLinks(childContext.getLinks());
        data.setImageData(childContext.getImageData());
        data.setEventDescriptions(childContext.getEventDescriptions());
        context.postData(data);
    }

    public static final class EventActionProcessor extends ElementProcessor {
        public final static ElementProcessor.Descriptor DESCRIPTOR = new ElementProcessor.Descriptor() {
            @Override
            public EventActionProcessor createProcessor() {
                return new EventActionProcessor();
            }
        };

        /**
         * howDid stays null if using_os_type_text never arrives, while both time fields default to
         * empty strings.
         */
        private String howDid = null;
        private String datetime = "";
        private String datetimeString = "";

        @Override
        public boolean processValue(String id, String value) {
            boolean result = true;
            if ("using_os_type_text".equals(id)) {
                howDid = value;
            }
            else if ("datetime".equals(id)) {
                datetime = value;
            }
            else if ("datetime_text".equals(id)) {
                datetimeString = value;
            }
            else {
                result = false;
            }
            return result;
        }

        @Override
        public void syncData() {
            // Element order matters, because ChildContext reads index 1 as the display time and
            // index 2 as the source.
            context.postData(new String[] {datetime, datetimeString, howDid});
        }
    }

    public static final class ImagesProcessor extends ElementProcessor {
        public final static ElementProcessor.Descriptor DESCRIPTOR = new ElementProcessor.Descriptor() {
            @Override
            public ImagesProcessor createProcessor() {
                return new ImagesProcessor();
            }
        };

        private ImageData data = new ImageData();

        @Override
        public boolean processValue(String id, String value) {
            boolean result = true;
            if ("imglink".equals(id)) {
                data.setImageLink(Uri.parse(value));
            }
            else if ("width".equals(id)) {
                // Width and height use Integer.parseInt, so a non-numeric value throws instead of
                // being skipped.
                data.setImageWidth(Integer.parseInt(value));
            }
            else if ("height".equals(id)) {
                data.setImageHeight(Integer.parseInt(value));
            }
            else {
                result = false;
            }
            return result;
        }

        @Override
        public void syncData() {
            context.postData(data);
        }
    }

    public static final class EventDescriptionProcessor extends ElementProcessor {
        public final static ElementProcessor.Descriptor DESCRIPTOR = new ElementProcessor.Descriptor() {
            @Override
            public ElementProcessor createProcessor() {
                return new EventDescriptionProcessor();
            }
        };

        private EventDescription ev = new EventDescription();

        @Override
        public boolean processValue(String id, String value) {
            boolean result = true;
            if ("before_message".equals(id)) {
                ev.setBeforeMessage(value);
            }
            else if ("after_message".equals(id)) {
                ev.setAfterMessage(value);
            }
            else if ("type".equals(id)) {
                ev.setType(value);
            }
            else if ("title".equals(id)) {
                ev.setTitle(value);
            }
            else {
                result = false;
            }
            return result;
        }

        @Override
        public void syncData() {
            context.postData(ev);
        }
    }

    public static final class EventCommentProcessor extends ElementProcessor {
        public final static ElementProcessor.Descriptor DESCRIPTOR = new ElementProcessor.Descriptor() {
            @Override
            public ElementProcessor createProcessor() {
                return new EventCommentProcessor();
            }
        };

        /**
         * Defaults to empty, so an element with no comment value still posts "", and ChildContext
         * sets the event message to it.
         */
        private String comment = "";

        @Override
        public boolean processValue(String id, String value) {
            boolean result = true;
            if ("comment".equals(id)) {
                comment = value;
            }
            else {
                result = false;
            }
            return result;
        }

        @Override
        public void syncData() {
            context.postData(comment);
        }
    }
}
