/*
 * Builds one TargetableData from an object's type name, URL, avatar URL and id, and posts it to
 * the parent context; inside an event, ChildContext adds it to the link list.
 */
package ru.gartador.response.parser.processor;

import android.util.Log;

import ru.gartador.data.TargetType;
import ru.gartador.data.TargetableData;

public class LinkProcessor extends ElementProcessor {

    public final static ElementProcessor.Descriptor DESCRIPTOR = new ElementProcessor.Descriptor() {
        @Override
        public ElementProcessor createProcessor() {
            return new LinkProcessor();
        }
    };

    private TargetableData data = new TargetableData();

    @Override
    public boolean processValue(String id, String value) {
        boolean result = true;
        if ("object_name".equals(id)) {
            data.setObjectType(TargetType.parse(value));
        } else if ("object_url".equals(id)) {
            data.setObjectUrl(value);
        } else if ("avatar44".equals(id)) {
            data.setAvatarUrl(value);
        } else if ("object_id".equals(id)) {
            // A non-numeric id does not abort parsing: it is logged and stored as 0 instead.
            try {
                data.setObjectId(Long.parseLong(value));
            } catch (NumberFormatException e) {
                Log.d("ElementProcessor", "Wrong ID...", e);
                data.setObjectId(0L);
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void syncData() {
        context.postData(data);
    }
}
