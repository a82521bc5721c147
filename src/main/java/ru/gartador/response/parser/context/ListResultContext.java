/*
 * Collects parsed items of one element type into a GroupedItemsList and hands that list out as the
 * parse model. The parser pushes each item through postData, which checks the object's type
 * against elementClass when dev mode is on and then calls addElement. addGroups and initializeList
 * record grouping and paging values alongside the items. The nested subclasses only fix the
 * element class. The two extended variants wrap the same list, in a new ExtendedList on each
 * getModel call, with an extra string and, for places, a coupon button flag.
 */
package ru.gartador.response.parser.context;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import ru.gartador.Constants;
import ru.gartador.data.AlbumData;
import ru.gartador.data.CommentData;
import ru.gartador.data.CouponData;
import ru.gartador.data.EventType;
import ru.gartador.data.ExtendedList;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.MeetingData;
import ru.gartador.data.NotificationSettingsData;
import ru.gartador.data.PersonData;
import ru.gartador.data.PhotoData;
import ru.gartador.data.PlaceData;
import ru.gartador.data.PlaceType;
import ru.gartador.response.parser.ParserContext;

public class ListResultContext<T> extends ParserContext {
	
	/**
	 * Type checking in postData runs only when this flag, taken from Constants.DEV_MODE, is true;
	 * otherwise every non-null object is added through an unchecked cast.
	 */
	private static final boolean CHECKS_ENABLE = Constants.DEV_MODE;

	/**
	 * Runtime class token used by postData because T is erased; objects of a subclass are accepted
	 * too, since the check uses isAssignableFrom.
	 */
	private final Class<T> elementClass;
	
	/**
	 * Holds the items and their sort groups; getModel returns this same instance, so later
	 * additions are visible to whoever already holds the model.
	 */
	private GroupedItemsList<T> elements = new GroupedItemsList<T>();
	
	/**
	 * Paging values recorded by initializeList; this class only stores and returns them, and they
	 * do not limit how many elements are added.
	 */
	private int limit;
	private int offset;
	private int count;
	
	
	public ListResultContext(Class<T> elementClass) {
		this.elementClass = elementClass;
	}
	
	public void initializeList(int limit, int offset, int count) {
		this.limit = limit;
		this.offset = offset;
		this.count = count;
	}
	
	public void addGroups(ArrayList<GroupedItemsList.SortGroup> groups) {
		elements.setGroups(groups);
	}
	
	public void addElements(Collection<T> elements) {
		// Skips the copy when the caller passes this context's own list, for example one taken
		// from getElements, so its items are not appended onto themselves.
		if (elements != this.elements) {
			this.elements.addAll(elements);
		}
	}
	
	public void addElement(T element) {
		elements.add(element);
	}
	
	/**
	 * Lets subclasses swap the whole backing list; later addElement and getModel calls work on the
	 * new one.
	 */
	protected void setElements(GroupedItemsList<T> elements) {
		this.elements = elements;
	}
	
	@Override
	public void postData(Object data) {
		// Null data is dropped without logging.
		if (data != null) {
			// A mismatched object is logged and dropped: with elementClass PlaceData, posting a
			// PersonData logs an error and leaves the list unchanged.
			if (CHECKS_ENABLE && !elementClass.isAssignableFrom(data.getClass())) {
				Log.e("Gartador", "Ignore data of type " + data.getClass() + " = " + data);
			} else addElement((T)data);
		}
	}
	
	
	public int getLimit() {
		return limit;
	}
	
	public int getOffset() {
		return offset;
	}
	
	public int getCount() {
		return count;
	}
	
	public GroupedItemsList<T> getElements() {
		return elements;
	}
	
	@Override
	public Serializable getModel() {
		return  elements;
	}	
	
	//////Contexts/////

	public static class PersonsListContext extends ListResultContext<PersonData> {

		public PersonsListContext() {
			super(PersonData.class);
		}
		
	}	
	
	public static class PlacesListContext extends ListResultContext<PlaceData> {

		public PlacesListContext() {
			super(PlaceData.class);
		}
		
	}	
	
	public static class PlacesTypesContext extends ListResultContext<PlaceType> {

		public PlacesTypesContext() {
			super(PlaceType.class);
		}
		
	}

	public static class EventTypesContext extends ListResultContext<EventType> {

		public EventTypesContext() {
			super(EventType.class);
		}
		
	}
	
	public static class CouponsListContext extends ListResultContext<CouponData> {

		public CouponsListContext() {
			super(CouponData.class);
		}
		
	}	
	
	public static class MeetingsContext extends ListResultContext<MeetingData> {

		public MeetingsContext() {
			super(MeetingData.class);
		}
		
	}	
	
	public static class NotificationSettingsContext extends ListResultContext<NotificationSettingsData> {

		public NotificationSettingsContext() {
			super(NotificationSettingsData.class);
		}
		
	}	

	////Extended/////

	public static class ExtendedPersonsListContext extends PersonsListContext {

		/**
		 * Null unless setMessage is called; getModel passes it to ExtendedList as it is.
		 */
		private String message = null;
		
		public ExtendedPersonsListContext() {
		}
		
		public String getMessage() {
			return message;
		}
		
		public void setMessage(String message) {
			this.message = message;
		}
		
		/**
		 * Builds a new ExtendedList around the current element list on each call, paired with the
		 * message.
		 */
		@Override
		public ExtendedList<PersonData> getModel() {
			return new ExtendedList<PersonData>(getElements(), message);
		}
		
	}	
	
	public static class ExtendedPlacesListContext extends PlacesListContext {

		private String userAddress = null;
		/**
		 * -1 means not set; getModel forwards the flag to the ExtendedList only when some other
		 * value was stored.
		 */
		private int showCouponBtn = -1;
		
		public ExtendedPlacesListContext() {
		}
		
		public String getUserAddress() {
			return userAddress;
		}
		
		public void setUserAddress(String userAddress) {
			this.userAddress = userAddress;
		}
		
		public int getShowCouponBtn() {
			return showCouponBtn;
		}
		
		public void setShowCouponBtn(int showCouponBtn) {
			this.showCouponBtn = showCouponBtn;
		}
		
		@Override
		public ExtendedList<PlaceData> getModel() {
			// userAddress fills the same constructor slot that the persons variant uses for its
			// message.
			ExtendedList<PlaceData> extendedList = new ExtendedList<PlaceData>(getElements(), userAddress);
			if (showCouponBtn != -1) {
				extendedList.setShowCouponBtn(showCouponBtn);
			}
			return extendedList;
		}
		
	}
	
	public static class AlbumListContext extends ListResultContext<AlbumData> {

		public AlbumListContext() {
			super(AlbumData.class);
		}
		
	}
	
	public static class PhotoListContext extends ListResultContext<PhotoData> {

		public PhotoListContext() {
			super(PhotoData.class);
		}
		
	}
	
	public static class CommentsListContext extends ListResultContext<CommentData> {

		public CommentsListContext() {
			super(CommentData.class);
		}
		
	}

	
}
