/*
 * Builds one PhotoData. processValue fills its id, texts, image URLs, owner, comment count and
 * dates, while the context from childContext wraps posted author and place objects onto the same
 * PhotoData. syncData then posts the photo to the parent context.
 */
package ru.gartador.response.parser.processor;

import ru.gartador.data.AuthorData;
import ru.gartador.data.PersonData;
import ru.gartador.data.PhotoData;
import ru.gartador.data.PlaceData;
import ru.gartador.data.PlaceForPhoto;
import ru.gartador.response.parser.ParserContext;

public class PhotoProcessor extends ElementProcessor {
    public final static ElementProcessor.Descriptor DESCRIPTOR = new ElementProcessor.Descriptor() {
        @Override
        public PhotoProcessor createProcessor() {
            return new PhotoProcessor();
        }
    };

    private PhotoData data = new PhotoData();

    @Override
    public boolean processValue(String key, String value) {
        // Every key returns true, including unknown ones. Numeric keys use unguarded parse calls,
        // so a malformed value throws; place_id is stored as the owner id.
        if ("id".equals(key)) {
            data.setId(Long.parseLong(value));
        }
        else if ("can_edit".equals(key)) {
            data.setEditable("1".equals(value));
        }
        else if ("title".equals(key)) {
            data.setTitle(value);
        }
        else if ("description".equals(key)) {
            data.setDescription(value);
        }
        else if ("image".equals(key)) {
            data.setImageMainUrl(value);
        }
        else if ("image_original".equals(key)) {
            data.setImageOriginalUrl(value);
        }
        else if ("image_preview".equals(key)) {
            data.setImagePreviewUrl(value);
        }
        else if ("place_id".equals(key)) {
            data.setOwnerId(Long.parseLong(value));
        }
        else if ("comments_count".equals(key)) {
            data.setCommentsCount(Integer.parseInt(value));
        }
        else if ("create_date".equals(key)) {
            // create_date goes through parseDate, while create_date_text keeps the display text
            // separately.
            data.setCreateDate(parseDate(value));
        }
        else if ("create_date_text".equals(key)) {
            data.setCreateDateString(value);
        }
        else if ("is_nice".equals(key)) {
            data.setNice(parseBoolean(value));
        }
        return true;
    }

    @Override
    public void syncData() {
        context.postData(data);
    }

    @Override
    public ParserContext childContext() {
        // Each call makes a new context, but every one of them writes into this processor's
        // PhotoData.
        return new ParserContext() {
        @Override
        public void postData(Object v) {
            // These are two independent checks rather than else-if, so a value that is both a
            // PersonData and a PlaceData sets both author and place; null and other types are
            // ignored.
            if (v instanceof PersonData) {
                data.setAuthor(new AuthorData((PersonData) v));
            }
            if (v instanceof PlaceData) {
                data.setPlace(new PlaceForPhoto((PlaceData) v));
            }
        }
    };
    }
}
