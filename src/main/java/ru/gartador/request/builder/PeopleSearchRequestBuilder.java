/*
 * Builds FIND_PEOPLE requests with paging from ListRequestBuilder and a set of optional filters.
 * The nested enums map each choice to the text the API expects through getName and toString. Most
 * setters skip null, empty or zero input so the filter is left out, while distance, age and
 * activity are always added as decimal text.
 */
package ru.gartador.request.builder;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.Collection;

import ru.gartador.data.Gender;
import ru.gartador.request.Operation;
import ru.gartador.utils.Format;
import ru.gartador.utils.RequestPerformer;

public class PeopleSearchRequestBuilder extends ListRequestBuilder {

	/**
	 * Separator for list-valued filters such as type and except_ids.
	 */
	static final String COMMA = ",";
	/**
	 * Shortest name, in characters, that setName will send.
	 */
	static final int MIN_NAME = 2;

	/**
	 * toString returns the API word, so setState sends "online" for ONLINE.
	 */
	public static enum State {
		ALL("all"),
		OFFLINE("offline"),
		ONLINE("online");

		private String name;

		private State(String v) {
			name = v;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return getName();
		}

	}

	public static enum Order {
		DISTANCE("dist"),
		TIME("time");

		private String name;

		private Order(String v) {
			this.name = v;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return getName();
		}


	}

	public static enum Type {
		ALL("all"),
		NO_FRIEND("nofriend"),
		FRIEND("friend"),
		INVITED_ME("inv_me"),
		INVITED_BY_ME("inv_by_me"),
		NOT_MY_CONTACTS("no_my_contacts");

		private String name;
		private Type(String v) {
			name = v;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return getName();
		}

	}

	public PeopleSearchRequestBuilder(Context context,
			RequestPerformer<?> performer) {
		super(context, performer);
	}

	@Override
	public Operation getOperation() {
		return Operation.FIND_PEOPLE;
	}

	public PeopleSearchRequestBuilder setTypes(Collection<Type> types){
		// Null or empty collections add nothing, so no empty type filter is sent.
		if(types!=null && !types.isEmpty()){
			addSimpleParameter("type", Format.join(COMMA, types));
		}
		return this;
	}

	public PeopleSearchRequestBuilder setCoords(Location loc){
		if(loc!=null){
			// The boxed Double stays null when the location has no accuracy, which tells the later
			// step to leave out pos_precision.
			Double d = null;
			if(loc.hasAccuracy()){
				// getAccuracy returns a float that is widened to double, so an accuracy of 25 is
				// sent as "25.0".
				d = new Double(loc.getAccuracy());
			}
			addSimpleParameter("lat", String.valueOf(loc.getLatitude()));
			addSimpleParameter("lng", String.valueOf(loc.getLongitude()));

			if(d!=null){
				addSimpleParameter("pos_precision", String.valueOf(d));
			}
		}

		return this;
	}

	public PeopleSearchRequestBuilder setDistance(int meters){
		addSimpleParameter("dist", String.valueOf(meters));

		return this;
	}

	public PeopleSearchRequestBuilder setName(String name){
		// TextUtils.isEmpty also covers null; names shorter than MIN_NAME are dropped, so "A" adds
		// nothing while "Al" is sent.
		if(!TextUtils.isEmpty(name)){
			if(name.length()>=MIN_NAME){
				addSimpleParameter("name", name);
			}
		}
		return this;
	}

	public PeopleSearchRequestBuilder setAgeTo(int ageTo){
		addSimpleParameter("age_to", String.valueOf(ageTo));

		return this;
	}

	public PeopleSearchRequestBuilder setAgeFrom(int ageFrom){
		addSimpleParameter("age_from", String.valueOf(ageFrom));

		return this;
	}

	public PeopleSearchRequestBuilder setGender(int gender){
		// Zero means no gender filter; other codes are turned into API text by Gender.getApiValue.
		if(gender!=0){
			addSimpleParameter("sex", Gender.getApiValue(gender));
		}
		return this;
	}

	public PeopleSearchRequestBuilder setState(State state){
		if(state!=null){
			addSimpleParameter("state", state.toString());
		}
		return this;
	}

	public PeopleSearchRequestBuilder setExceptIds(Collection<Integer> ids){
		// Null or empty collections add nothing; otherwise the ids are joined with COMMA into one
		// except_ids value.
		if(ids!=null && !ids.isEmpty()){
			addSimpleParameter("except_ids", Format.join(COMMA, ids));
		}
		return this;
	}

	public PeopleSearchRequestBuilder setLastActive(int v){
		addSimpleParameter("last_active", String.valueOf(v));

		return this;
	}

	public PeopleSearchRequestBuilder setLastActiveHour(int v){
		addSimpleParameter("last_active_hour", String.valueOf(v));

		return this;
	}

	public PeopleSearchRequestBuilder setOrder(Order order){
		// Uses getName, which gives the same text as toString, for example "dist" for DISTANCE.
		if(order!=null){
			addSimpleParameter("order", order.getName());
		}
		return this;
	}

	public PeopleSearchRequestBuilder setWithoutGroups(boolean value){
		addSimpleParameter("without_groups", value);
		return this;
	}
}
