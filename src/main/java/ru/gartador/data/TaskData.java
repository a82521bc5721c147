/*
 * Task item shown in grouped lists, with id, group, title, completion, type, description and icon
 * and description URLs. It reports groupId as its sort group, and FICTION_PROVIDER creates
 * FictionTaskData placeholders whose title serves as the index name. The icon URI is parsed lazily
 * from iconsUrl and cached, and the cache is cleared whenever the URL changes.
 */
package ru.gartador.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ru.gartador.Gartador;

public class TaskData extends UniqueObject implements GroupedItemsList.SortGroupAware {
    
    public static final int TYPE_INPROGRESS = 0;
    
    public static final int TYPE_AVAILABLE = 1;
    
    public static final int TYPE_HISTORY = 2;

    private static final long serialVersionUID = 1533943105592088435L;
    
    /**
     * Factory for placeholder entries; each call returns a new FictionTaskData holding only the
     * default field values.
     */
    public static final GroupedItemsList.FictionElementProvider FICTION_PROVIDER
            = new GroupedItemsList.FictionElementProvider() {
        @Override
        public FictionTaskData createItem() {
            return new FictionTaskData();
        }
    };

    private long taskId = 0;
    
    private int groupId;
    
    private String title;
    
    /**
     * -1 is the value before any percentage has been set.
     */
    private int completedPercent = -1;
    
    private String descriptionUrl;
    
    private int type;
    
    private String iconsUrl;
    
    private String description;
    
    /**
     * Transient cache of the parsed iconsUrl; it is null after deserialization and rebuilt on the
     * next getIconsUri call.
     */
    private transient Uri iconsUri;
    
    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long id) {
        this.taskId = id;
    }
    
    public int getGroupId() {
        return groupId;
    }
    
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }

    public int getCompletedPercent() {
        return completedPercent;
    }
    
    public void setCompletedPercent(int completedPercent) {
        this.completedPercent = completedPercent;
    }

    public String getDescriptionUrl() {
        return descriptionUrl;
    }

    public void setDescriptionUrl(String descriptionUrl) {
        this.descriptionUrl = descriptionUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIconsUrl() {
        return iconsUrl;
    }

    public void setIconsUrl(String iconsUrl) {
        this.iconsUrl = iconsUrl;
        // Clears the cached Uri so the next getIconsUri parses the new URL instead of returning
        // the old one.
        this.iconsUri = null;
    }
    
    /**
     * Returns null while iconsUrl is null; otherwise parses once and reuses the result.
     */
    public Uri getIconsUri() {
        if ((iconsUri == null) && (iconsUrl != null)) {
            iconsUri = Uri.parse(iconsUrl);
        }
        return iconsUri;
    }

    public Intent profileIntent(Context context) {
        return Gartador.taskIntent(context, Uri.parse(descriptionUrl));
    }

    @Override
    public int getSortGroupId() {
        return this.groupId;
    }

    /**
     * True for every type except TYPE_INPROGRESS, so TYPE_AVAILABLE and TYPE_HISTORY are both
     * simple.
     */
    public boolean isSimple() {
        return this.type != TYPE_INPROGRESS;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    /**
     * Placeholder task whose title doubles as its index name: setFictionName stores into the title
     * and getIndexName reads it back.
     */
    static class FictionTaskData extends TaskData
            implements GroupedItemsList.FictionElement {

        private static final long serialVersionUID = -7619861585329475115L;

        @Override
        public String getIndexName() {
            return getTitle();
        }

        @Override
        public void setFictionName(String fictionName) {
            setTitle(fictionName);
        }
        
    }
    
}
