/*
 * Holds one phone number or e-mail of a contact together with its label, avatar address, date
 * text, checkbox state and a group id. The group id stored by setGroupId is what getSortGroupId
 * reports, so a GroupedItemsList can sort the detail into its group.
 */
package ru.gartador.contacts;

import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.UniqueObject;

/**
 * One phone or e-mail of a contact, from the address book or from the server.
 */
public class ContactDetail extends UniqueObject implements GroupedItemsList.SortGroupAware {

  private static final long serialVersionUID = -6839511962081547721L;

  /** Phone number or e-mail. */
  private String value;
  /** Label such as "mobile". */
  private String type;
  private String avatarUrl;
  private String dateText;
  private boolean checkboxState;
  /**
   * Returned as the sort group id, and zero until setGroupId is called, so details that are never
   * given a group all share group 0.
   */
  private int groupId;

  public String getValue() {
    return value;
  }

  public void setValue(final String value) {
    this.value = value;
  }

  public String getType() {
    return type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  public String getAvatarUrl() {
    return avatarUrl;
  }

  public void setAvatarUrl(final String avatarUrl) {
    this.avatarUrl = avatarUrl;
  }

  public String getDateText() {
    return dateText;
  }

  public void setDateText(final String dateText) {
    this.dateText = dateText;
  }

  public boolean getCheckboxState() {
    return checkboxState;
  }

  public void setCheckboxState(final boolean checkboxState) {
    this.checkboxState = checkboxState;
  }

  public void setGroupId(final int groupId) {
    this.groupId = groupId;
  }

  @Override
  public int getSortGroupId() {
    return groupId;
  }

}
