/*
 * Builds an ADD_PLACE request describing a new place. Coordinates and ids are sent as decimal
 * text, the title is required, and country, city, street, phone, about, site_url and avg_bill are
 * sent only when non-empty. Wifi goes through the boolean parameter overload, parking is spelled
 * out as words, and the mark is checked against a one-to-five range.
 */
package ru.gartador.request.builder;

import android.content.Context;
import android.text.TextUtils;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class NewPlaceRequestBuilder extends RequestBuilder {

    public NewPlaceRequestBuilder(Context context, RequestPerformer<?> performer){
	super(context, performer);
    }

    /**
     * String.valueOf turns the float into text, so 55.75f is sent as "55.75".
     */
    public NewPlaceRequestBuilder setLat(float lat){
	addSimpleParameter("lat", String.valueOf(lat));
	return this;
    }

    public NewPlaceRequestBuilder setLng(float lng){
	addSimpleParameter("lng", String.valueOf(lng));
	return this;
    }

    public NewPlaceRequestBuilder setTitle(String title){
	// A null or empty title throws IllegalArgumentException at once, unlike the optional fields
	// below, which are skipped quietly.
	if(TextUtils.isEmpty(title)){
	    throw new IllegalArgumentException("Title can't be empty");
	}
	addSimpleParameter("title", title);
	return this;
    }

    public NewPlaceRequestBuilder setTypeId(long id){
	addSimpleParameter("type_id", String.valueOf(id));
	return this;
    }

    public NewPlaceRequestBuilder setSubtypeId(long id){
	addSimpleParameter("subtype_id", String.valueOf(id));
	return this;
    }

    /**
     * Has no emptiness check, unlike the address and detail fields that follow.
     */
    public NewPlaceRequestBuilder setSubtypeText(String text){
	addSimpleParameter("subtype_text", text);
	return this;
    }

    public NewPlaceRequestBuilder setCountry(String text){
	if(!TextUtils.isEmpty(text)){
	    addSimpleParameter("country", text);
	}
	return this;
    }

    public NewPlaceRequestBuilder setCity(String text){
	if(!TextUtils.isEmpty(text)){
	    addSimpleParameter("city", text);
	}
	return this;
    }

    public NewPlaceRequestBuilder setStreet(String text){
	if(!TextUtils.isEmpty(text)){
	    addSimpleParameter("street", text);
	}
	return this;
    }

    public NewPlaceRequestBuilder setPhone(String text){
	if(!TextUtils.isEmpty(text)){
	    addSimpleParameter("phone", text);
	}
	return this;
    }

    public NewPlaceRequestBuilder setAbout(String text){
	if(!TextUtils.isEmpty(text)){
	    addSimpleParameter("about", text);
	}
	return this;
    }

    public NewPlaceRequestBuilder setSiteUrl(String text){
	if(!TextUtils.isEmpty(text)){
	    addSimpleParameter("site_url", text);
	}
	return this;
    }

    public NewPlaceRequestBuilder setAvgBill(String text){
	if(!TextUtils.isEmpty(text)){
	    addSimpleParameter("avg_bill", text);
	}
	return this;
    }

    public NewPlaceRequestBuilder setWifi(boolean wifi){
	addSimpleParameter("wifi", wifi);
	return this;
    }

    public NewPlaceRequestBuilder setParking(boolean parking){
	String parkingText;

	// parking_lot is sent as the text yes or no, while setWifi hands its boolean to an
	// addSimpleParameter overload.
	if(parking){
	    parkingText = "yes";
	}else{
	    parkingText ="no";
	}
	addSimpleParameter("parking_lot", parkingText);
	return this;
    }

    public NewPlaceRequestBuilder setMark(int mark){
	// Zero means no mark and adds nothing; 1 to 5 are sent, and anything else, such as 6 or -1,
	// throws IllegalArgumentException.
	if(mark!=0){
	    if(mark<1 || mark>5){
		throw new IllegalArgumentException("Mark has invalid value");
	    }
	    addSimpleParameter("mark", String.valueOf(mark));
	}
	return this;
    }

    @Override
    public Operation getOperation() {
	return Operation.ADD_PLACE;
    }

}
