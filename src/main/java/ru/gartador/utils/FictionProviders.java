/*
 * Supplies four factories through which GroupedItemsList gets fiction elements, each a subclass of
 * a real data type that also implements the fiction interface. Every createItem call returns a new
 * instance. In each class, setFictionName writes the name into the field that getIndexName reads
 * back, so an element is indexed by the name it was given. The unique-object variant keeps its own
 * name, group id, group type and count, while the notification-settings variant stores its group
 * id as the sort group id.
 */
package ru.gartador.utils;

import ru.gartador.data.CouponData;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.NotificationSettingsData;
import ru.gartador.data.PersonData;
import ru.gartador.data.UniqueObject;

public final class FictionProviders {
    
    /**
     * The transient modifier has no effect here, because static fields are never part of
     * serialized state.
     */
    public static final transient GroupedItemsList.FictionElementProvider COUPON_FICTION_PROVIDER = new GroupedItemsList.FictionElementProvider() {
        
        @Override
        public FictionCouponData createItem() {
            return new FictionCouponData();
        }
    };
    
    public static final GroupedItemsList.FictionElementProvider PERSON_FICTION_PROVIDER = new GroupedItemsList.FictionElementProvider() {
        
        @Override
        public FictionPersonData createItem() {
            return new FictionPersonData();
        }
    };
    
    public static final GroupedItemsList.FictionElementProvider UNIQUE_OBJ_FICTION_PROVIDER = new GroupedItemsList.FictionElementProvider() {
        
        @Override
        public GroupedItemsList.FictionElement createItem() {
            return new FictionUniqueObject();
        }
    };
    
    public static final GroupedItemsList.FictionElementProvider NOTIF_SETTINGS_FICTION_PROVIDER = new GroupedItemsList.FictionElementProvider() {
        
        @Override
        public FictionNotificationSettingsData createItem() {
            return new FictionNotificationSettingsData();
        }
    };
    
    /**
     * The fiction name is stored as the coupon title, and getIndexName reads it back from that
     * title.
     */
    static class FictionCouponData extends CouponData implements GroupedItemsList.FictionElement {

        /**
         * An explicit id keeps serialization from depending on the compiler-computed default.
         */
        private static final long serialVersionUID = -5886081872727027539L;

        FictionCouponData() {
        }
        
        @Override
        public String getIndexName() {
            return getTitle();
        }

        @Override
        public void setFictionName(String name) {
            setTitle(name);
        }
    }
    
    /**
     * The fiction name is stored as the person's first name, and the index name is read from that
     * first name.
     */
    static class FictionPersonData extends PersonData implements GroupedItemsList.FictionElement {

        private static final long serialVersionUID = 2154499003982586396L;

        FictionPersonData() {
        }
        
        @Override
        public void setFictionName(String name) {
            setFirstName(name);
        }
        
        @Override
        public String getIndexName() {
            return getFirstName();
        }

    }

    /**
     * Unlike the other variants, this one keeps the name in its own field and also carries
     * extended group data. Until the setters run, the name and group type are null and the group
     * id and count are 0.
     */
    static class FictionUniqueObject extends UniqueObject implements GroupedItemsList.FictionElementExtended {

        private static final long serialVersionUID = -2895985155908529809L;

        private String name;
        
        private int groupId;
        
        private String groupType;
        
        private int elementsCount;
        
        FictionUniqueObject() {
        }
        
        @Override
        public String getIndexName() {
            return name;
        }

        @Override
        public int getGroupId() {
            return groupId;
        }

        @Override
        public void setGroupId(int id) {
            groupId = id;
        }

        @Override
        public void setFictionName(String name) {
            this.name = name;
        }

        @Override
        public int getCount() {
            return elementsCount;
        }

        @Override
        public void setCount(int count) {
            elementsCount = count;
        }

        @Override
        public String getGroupType() {
            return groupType;
        }

        @Override
        public void setGroupType(String groupType) {
            this.groupType = groupType;
        }
    }
    
    /**
     * Uses the title as the name and maps the group id onto the inherited sort group id, so both
     * getters and setters work through the data class's own fields.
     */
    static class FictionNotificationSettingsData extends NotificationSettingsData implements GroupedItemsList.FictionElement {

        private static final long serialVersionUID = 1951802768560392466L;

        FictionNotificationSettingsData() {
        }
        
        @Override
        public String getIndexName() {
            return getTitle();
        }

        @Override
        public void setFictionName(String name) {
            setTitle(name);
        }

        @Override
        public int getGroupId() {
            return getSortGroupId();
        }

        @Override
        public void setGroupId(int id) {
            setSortGroupId(id);
        }
    }
    
    /**
     * Holds constants only, so it cannot be instantiated.
     */
    private FictionProviders() {}
}
