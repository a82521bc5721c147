/*
 * Reads the paging values count, limit and offset. syncData hands them to the parent context only
 * when it is a ListResultContext; with any other parent the values are dropped.
 */
package ru.gartador.response.parser.processor;

import ru.gartador.response.parser.context.ListResultContext;

public class ListProcessor extends ElementProcessor {

    public final static ElementProcessor.Descriptor DESCRIPTOR = new ElementProcessor.Descriptor() {
        @Override
        public ElementProcessor createProcessor() {
            return new ListProcessor();
        }
    };

    /**
     * -1 marks a value the response did not supply.
     */
    private int limit = -1;
    private int offset = -1;
    private int count = -1;

    @Override
    public boolean processValue(String id, String value) {
        boolean result = true;
        if ("count".equals(id)) {
            count = Integer.parseInt(value);
        }
        else if ("limit".equals(id)) {
            limit = Integer.parseInt(value);
        }
        else if ("offset".equals(id)) {
            offset = Integer.parseInt(value);
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * Returns the parsed count; a subclass field with the same name does not change it.
     */
    protected int getCount() {
        return count;
    }

    @Override
    public void syncData() {
        if (context instanceof ListResultContext) {
            ((ListResultContext)context).initializeList(limit, offset, count);
        }
    }
}
