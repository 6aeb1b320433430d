/*
 * Models a worker task as a mutable bean plus two enums. TaskFrequency tells date-based schedules
 * from production-based ones, and TaskStatus feeds the derived isCompleted and isPending checks.
 * The synced flag is kept out of JSON, so it exists only on this side and callers reset it after
 * local edits.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

/**
 * A task instance for the workers of a machine, due by date or, for production based
 * frequencies, after a roasted volume, number of batches or roasting time. Tasks changed here stay
 * unsynced until they are sent to the server.
 */
public class WorkerTask {

    public enum TaskFrequency {
        DAILY, WEEKLY, WORKING_DAYS, MONTHLY, HALF_YEARLY, YEARLY, ONE_TIME, ROAST_VOLUME, ROAST_NUMBER, ROAST_DURATION;

        /**
         * Due after an amount of production instead of a date.
         */
        public boolean isProductionBased() {
            // Exactly three frequencies count as production based, so ROAST_NUMBER gives true
            // while WEEKLY and ONE_TIME give false, like the other seven.
            return this == ROAST_VOLUME || this == ROAST_NUMBER || this == ROAST_DURATION;
        }
    }

    public enum TaskStatus {
        TO_DO, IN_PROGRESS, DONE, NOT_DONE
    }

    private Long _id;

    private String _name;

    private String _detail;

    private String _comment;

    private TaskFrequency _frequency;

    private TaskStatus _status;

    private Date _dueDate;

    private Date _completionDate;

    /**
     * Boxed, so null stands for no count; it stays null until setOverdueDays is called.
     */
    private Integer _overdueDays;

    private Measure _productionThreshold;

    /**
     * Held as a Measure beside productionThreshold, so both carry a unit; this class never reads
     * or compares either one.
     */
    private Measure _dueProductionValue;

    private User _assignedTo;

    private boolean _missed;

    // tasks come synced from the server; local changes reset the flag
    private boolean _synced = true;

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getDetail() {
        return _detail;
    }

    public void setDetail(String detail) {
        _detail = detail;
    }

    public String getComment() {
        return _comment;
    }

    public void setComment(String comment) {
        _comment = comment;
    }

    public TaskFrequency getFrequency() {
        return _frequency;
    }

    public void setFrequency(TaskFrequency frequency) {
        _frequency = frequency;
    }

    public TaskStatus getStatus() {
        return _status;
    }

    public void setStatus(TaskStatus status) {
        _status = status;
    }

    public Date getDueDate() {
        return _dueDate;
    }

    public void setDueDate(Date dueDate) {
        _dueDate = dueDate;
    }

    public Date getCompletionDate() {
        return _completionDate;
    }

    public void setCompletionDate(Date completionDate) {
        _completionDate = completionDate;
    }

    public Integer getOverdueDays() {
        return _overdueDays;
    }

    public void setOverdueDays(Integer overdueDays) {
        _overdueDays = overdueDays;
    }

    public Measure getProductionThreshold() {
        return _productionThreshold;
    }

    public void setProductionThreshold(Measure productionThreshold) {
        _productionThreshold = productionThreshold;
    }

    public Measure getDueProductionValue() {
        return _dueProductionValue;
    }

    public void setDueProductionValue(Measure dueProductionValue) {
        _dueProductionValue = dueProductionValue;
    }

    public User getAssignedTo() {
        return _assignedTo;
    }

    public void setAssignedTo(User assignedTo) {
        _assignedTo = assignedTo;
    }

    public boolean isMissed() {
        return _missed;
    }

    public void setMissed(boolean missed) {
        _missed = missed;
    }

    /**
     * Ignored by Jackson, so a task read from JSON keeps the default true and a written task never
     * carries the flag.
     */
    @JsonIgnore
    public boolean isSynced() {
        return _synced;
    }

    @JsonIgnore
    public void setSynced(boolean synced) {
        _synced = synced;
    }

    /**
     * Done or marked as won't do.
     */
    @JsonIgnore
    public boolean isCompleted() {
        // A null status makes both this and isPending false; each of the four statuses makes
        // exactly one of them true.
        return _status == TaskStatus.DONE || _status == TaskStatus.NOT_DONE;
    }

    /**
     * Still to do or in progress.
     */
    @JsonIgnore
    public boolean isPending() {
        // This is the complement of isCompleted for any non-null status: IN_PROGRESS gives true
        // here and false there.
        return _status == TaskStatus.TO_DO || _status == TaskStatus.IN_PROGRESS;
    }
}
