/*
 * Fills a WishOfferData with a wish counter and an offer text from the response, and returns that
 * same object as the model.
 */
package ru.gartador.response.parser.context;

import android.util.Log;

import ru.gartador.data.WishOfferData;
import ru.gartador.response.parser.ParserContext;

public class WishOfferContext extends ParserContext{

    private WishOfferData wishOfferData = new WishOfferData();

    public WishOfferContext() {
        defineSimpleResultHandler(new SimpleResultHandler() {
            @Override
            public void handleValue(String name, String value) {
            	if ("offer_wishes_counter".equals(name)) {
            		// A counter that is not an integer, such as "" or "ten", is logged as a
            		// warning and stored as 0, so parsing continues.
            		try {
            			wishOfferData.setOfferWishesCounter(Integer.parseInt(value));
					} catch (NumberFormatException e) {
						Log.w(getClass().getSimpleName(), e);
						wishOfferData.setOfferWishesCounter(0);
					}
            	}
            	// Not an else-if, but the two names differ, so at most one branch runs for each
            	// pair.
            	if ("text".equals(name)) {
            		wishOfferData.setOfferText(value);
				}
            }
        });
    }

    @Override
    public WishOfferData getModel() {
        return wishOfferData;
    }
}
