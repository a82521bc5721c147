/*
 * Fills a single PlaceRatingData from the "rating" and "total_votes_count" fields of the response
 * and returns it as the model.
 */
package ru.gartador.response.parser.context;

import java.io.Serializable;

import ru.gartador.data.PlaceRatingData;
import ru.gartador.response.parser.ParserContext;

public class PlaceRatingContext extends ParserContext {

    /**
     * Created up front, so getModel returns an object even if neither field arrives, holding
     * whatever defaults PlaceRatingData has.
     */
    private PlaceRatingData placeRatingData = new PlaceRatingData();

    public PlaceRatingContext() {
        defineSimpleResultHandler(new SimpleResultHandler() {
            @Override
            public void handleValue(String name, String value) {
                if ("rating".equals(name)) {
                    // Values go through Integer.parseInt, so "4" sets 4, and a non-numeric or
                    // empty value throws NumberFormatException out of handleValue.
                    placeRatingData.setRating(Integer.parseInt(value));
                }
                if ("total_votes_count".equals(name)) {
                    placeRatingData.setTotalVotesCount(Integer.parseInt(value));
                }
            }
        });
    }

    @Override
    public Serializable getModel() {
        return placeRatingData;
    }
}
