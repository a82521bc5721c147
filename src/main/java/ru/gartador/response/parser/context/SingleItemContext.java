/*
 * Keeps the last object posted to it and returns it as the model. Each nested context watches one
 * numeric response field and posts it through postData. PlanVisitContext and PhotosCountContext
 * post a plain Integer, while NewTasksCountContext wraps the count as the message of an
 * ExtendedList.
 */
package ru.gartador.response.parser.context;

import java.io.Serializable;

import ru.gartador.data.ExtendedList;
import ru.gartador.response.parser.ParserContext;

public class SingleItemContext extends ParserContext {

	private Serializable item = null;

	@Override
	public void postData(Object data) {
		// Each post replaces the previous item; a posted object that is not Serializable fails
		// this cast with ClassCastException.
		item = (Serializable)data;
	}

    @Override
    public Serializable getModel() {
    	return item;
    }




    public static class PlanVisitContext extends SingleItemContext {
    	
    	public PlanVisitContext() {
    		defineSimpleResultHandler(new SimpleResultHandler() {
				
				@Override
				public void handleValue(String name, String value) {
					if ("place_meeting_count".equals(name)) {
						// The boxed Integer is Serializable, so it passes the cast in postData; a
						// value of "3" becomes the model Integer 3.
						postData(Integer.parseInt(value));
					}
				}
			});
    	}
    	
    }
    
    public static class NewTasksCountContext extends SingleItemContext {
    	
    	public NewTasksCountContext() {
    		defineSimpleResultHandler(new SimpleResultHandler() {
				
				@Override
				public void handleValue(String name, String value) {
					if ("tasks_count".equals(name)) {
						// The count travels as the list's message rather than as an element, and
						// no items are added to the list here.
						ExtendedList<Object> result = new ExtendedList<Object>();
						result.setMessage(Integer.parseInt(value));
						postData(result);
					}
				}
			});
    		
    	}
    	
    }

    public static class PhotosCountContext extends SingleItemContext {
    	
    	public PhotosCountContext() {
    		defineSimpleResultHandler(new SimpleResultHandler() {
				
				@Override
				public void handleValue(String name, String value) {
					if ("photos_count".equals(name)) {
						postData(Integer.parseInt(value));
					}
				}
			});
    		
    	}
    	
    }

}
