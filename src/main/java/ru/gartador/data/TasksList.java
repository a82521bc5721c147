package ru.gartador.data;

/**
 * Task list with the active and completed counters, which start at -1, meaning not yet known.
 */
public class TasksList extends GroupedItemsList<TaskData> {
    private static final long serialVersionUID = 8912657240951388411L;

    private int activeCount = -1;
    private int completedCount = -1;

    public TasksList(final GroupedItemsList<TaskData> c) {
        super(c);
    }

    public int getActiveCount() {
        return activeCount;
    }

    public void setActiveCount(final int activeCount) {
        this.activeCount = activeCount;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public void setCompletedCount(final int completedCount) {
        this.completedCount = completedCount;
    }

    /**
     * True only once both counts have been set to a value of zero or more.
     */
    public boolean isValid() {
        return activeCount >= 0 && completedCount >= 0;
    }
}
