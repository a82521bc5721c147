/*
 * Builds one EventType from id, title and state values and posts it to the parent context in
 * syncData; a state of "1" marks it active and any other value inactive.
 */
package ru.gartador.response.parser.processor;

import ru.gartador.data.EventType;

public class EventTypeProcessor extends ElementProcessor {
    public final static ElementProcessor.Descriptor DESCRIPTOR = new ElementProcessor.Descriptor() {
        @Override
        public EventTypeProcessor createProcessor() {
            return new EventTypeProcessor();
        }
    };

    private EventType data = new EventType();

    @Override
    public boolean processValue(String id, String value) {
        // Returns true for every id, so unknown keys are reported as handled.
        if ("id".equals(id)) {
            data.setId(Long.parseLong(value));
        }
        else if ("title".equals(id)) {
            data.setTitle(value);
        }
        else if ("state".equals(id)) {
            data.setActive("1".equals(value));
        }
        return true;
    }

    @Override
    public void syncData() {
        context.postData(data);
    }
}
