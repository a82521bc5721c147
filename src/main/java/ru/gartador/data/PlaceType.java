/*
 * Describes one place category that can hold child categories: a parent id, group title, item
 * count, keywords and icon, plus a PlaceTypesList of children. Each new object starts with its own
 * empty children list, so getChildrenTypes returns null only after setChildrenTypes is given null.
 */
package ru.gartador.data;

import java.io.Serializable;

public class PlaceType
				extends UniqueObject
				implements Serializable {
	
	private static final long serialVersionUID = 8237805615434942273L;
	
	private long parentId;
	private String groupTitle;
	private int itemsCount;
	private String keywords;
	private String icon;
	private PlaceTypesList childrenTypes = new PlaceTypesList();
	
	public long getParentId() {
		return parentId;
	}
	public String getGroupTitle() {
		return groupTitle;
	}
	public int getItemsCount() {
		return itemsCount;
	}
	public String getKeywords() {
		return keywords;
	}
	public String getIcon() {
		return icon;
	}
	public PlaceTypesList getChildrenTypes() {
		return childrenTypes;
	}
	
	public void setParentId(long parentId) {
		this.parentId = parentId;
	}
	public void setGroupTitle(String groupTitle) {
		this.groupTitle = groupTitle;
	}
	public void setItemsCount(int itemsCount) {
		this.itemsCount = itemsCount;
	}
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public void setChildrenTypes(PlaceTypesList childrenTypes) {
		this.childrenTypes = childrenTypes;
	}
	
	/**
	 * Returns true only for negative ids; an id of 0 gives false.
	 */
	public boolean isPseudo() {
		return this.getId() < 0;
	}
	
	/**
	 * Returns the group title, which is null until setGroupTitle has been called.
	 */
	@Override	public String toString() {
		return getGroupTitle();
	}
}
