/*
 * Adds paging to request builders. setLimit sends "limit", while setOffset keeps a reference to
 * the one "offset" parameter it created so repeated calls rewrite its value instead of adding
 * duplicates. Subclasses rebuilt from a RequestDescription can relink an existing offset through
 * the protected setOffset.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.ParameterValue;
import ru.gartador.request.RequestBuilder;
import ru.gartador.request.RequestDescription;
import ru.gartador.utils.RequestPerformer;

public abstract class ListRequestBuilder extends RequestBuilder {

    private ParameterValue offsetValue;

    public ListRequestBuilder(RequestDescription rd) {
	super(rd);
    }

    public ListRequestBuilder(Context context, RequestPerformer<?> performer) {
	super(context, performer);
    }

    public ListRequestBuilder setLimit(int limit){
	addSimpleParameter("limit", String.valueOf(limit));
	return this;
    }

    public ListRequestBuilder setOffset(int offset){
	String value = String.valueOf(offset);
	if(offsetValue == null){
	    ParameterValue offsetValue = new ParameterValue();
	    offsetValue.setName("offset");
	    offsetValue.setValue(value);

	    // The new parameter is put straight into the result's simple-parameter list, so the object
	    // kept in the field is the one that is sent and later edits reach it.
	    getResult().getSimpleParameters().getChildren().add(offsetValue);

	    this.offsetValue = offsetValue;
	}else{
	    offsetValue.setValue(value);
	}
	return this;
    }

    @Override
    public void clear() {
	super.clear();
	// Dropping the reference makes the next setOffset after clear add a new offset parameter
	// instead of editing the old object.
	offsetValue = null;
    }

    protected void setOffset(ParameterValue offsetValue) {
	this.offsetValue = offsetValue;
    }

    /**
     * Returns 0 when no offset was set; after setOffset(40) it returns 40.
     */
    public int getOffsetValue(){
	return (offsetValue == null) ? 0 : Integer.parseInt(offsetValue.getValue());
    }
}
