/*
 * Holds one detected change of a record: the table and its name, the field and its label, the old
 * and new values, a time, the change type and its name, and a child table with its name.
 * AbstractDataLogger receives lists of these from DataLogUtil.compareEntity and stores them on the
 * DataLogModel before logging. Every value is typed Object, so callers must cast on reading. The
 * JSON form from toJsonString also serves as toString, so debug output shows each change as JSON.
 */
package com.lc.ibps.base.framework.data.logger.entity;

import com.lc.ibps.base.core.util.JacksonUtil;

import java.io.Serializable;

public class CompareChangeResult implements Serializable {

	private static final long serialVersionUID = 4645392538478068837L;

	/**
	 * Leaves every field null; values are then filled only through the setters.
	 */
	public CompareChangeResult() {
    }

    /**
     * Sets every field except currentChangeId and addNewModel, which stay null until their own
     * setters are called.
     */
    public CompareChangeResult(Object changeId, Object tab, Object tabName, Object changeField, Object changeFieldChinese, Object changeFieldOldValue, Object changeFieldNewValue, Object changeFieldTime,
                               Object changeType, Object changeTypeName, Object childTab, Object childTabName) {
        this.changeId = changeId;
        this.tab = tab;
        this.tabName = tabName;
        this.changeField = changeField;
        this.changeFieldChinese = changeFieldChinese;
        this.changeFieldOldValue = changeFieldOldValue;
        this.changeFieldNewValue = changeFieldNewValue;
        this.changeFieldTime = changeFieldTime;
        this.changeType = changeType;
        this.changeTypeName = changeTypeName;
        this.childTab = childTab;
        this.childTabName = childTabName;
    }

    private Object changeId;
    /**
     * Not set by either constructor, so it is null unless setCurrentChangeId is called.
     */
    private Object currentChangeId;
    private Object tab;
    private Object tabName;
    private Object changeField;
    private Object changeFieldChinese;
    /**
     * 改变前的字段值
     */
    private Object changeFieldOldValue;
    /**
     * 改变后的字段值
     */
    private Object changeFieldNewValue;
    private Object changeFieldTime;
    /**
     * Like currentChangeId, this is set only through its setter and is never filled by the
     * constructor.
     */
    private Object addNewModel;
    private Object changeType;
    private Object changeTypeName;
    private Object childTab;
    private Object childTabName;

    public Object getCurrentChangeId() {
        return currentChangeId;
    }

    public void setCurrentChangeId(Object currentChangeId) {
        this.currentChangeId = currentChangeId;
    }

    public Object getTab() {
        return tab;
    }

    public void setTab(Object tab) {
        this.tab = tab;
    }

    public Object getTabName() {
        return tabName;
    }

    public void setTabName(Object tabName) {
        this.tabName = tabName;
    }

    public Object getChangeTypeName() {
        return changeTypeName;
    }

    public void setChangeTypeName(Object changeTypeName) {
        this.changeTypeName = changeTypeName;
    }

    public Object getChildTabName() {
        return childTabName;
    }

    public void setChildTabName(Object childTabName) {
        this.childTabName = childTabName;
    }

    public Object getChildTab() {
        return childTab;
    }

    public void setChildTab(Object childTab) {
        this.childTab = childTab;
    }

    public Object getChangeType() {
        return changeType;
    }

    public void setChangeType(Object changeType) {
        this.changeType = changeType;
    }

    public Object getAddNewModel() {
        return addNewModel;
    }

    public void setAddNewModel(Object addNewModel) {
        this.addNewModel = addNewModel;
    }

    public Object getChangeId() {
        return changeId;
    }

    public void setChangeId(Object changeId) {
        this.changeId = changeId;
    }

    public Object getChangeField() {
        return changeField;
    }

    public void setChangeField(Object changeField) {
        this.changeField = changeField;
    }

    public Object getChangeFieldChinese() {
        return changeFieldChinese;
    }

    public void setChangeFieldChinese(Object changeFieldChinese) {
        this.changeFieldChinese = changeFieldChinese;
    }

    public Object getChangeFieldOldValue() {
        return changeFieldOldValue;
    }

    public void setChangeFieldOldValue(Object changeFieldOldValue) {
        this.changeFieldOldValue = changeFieldOldValue;
    }

    public Object getChangeFieldNewValue() {
        return changeFieldNewValue;
    }

    public void setChangeFieldNewValue(Object changeFieldNewValue) {
        this.changeFieldNewValue = changeFieldNewValue;
    }

    public Object getChangeFieldTime() {
        return changeFieldTime;
    }

    public void setChangeFieldTime(Object changeFieldTime) {
        this.changeFieldTime = changeFieldTime;
    }


    /**
     * Passes the whole bean to JacksonUtil, so the JSON reflects the field values at the moment of
     * the call, including fields that are still null.
     */
    public String toJsonString(){
        return JacksonUtil.toJsonString(this);
    }

    /**
     * Delegates to the JSON form, so printing a list of these, as in AbstractDataLogger's debug
     * line, prints each element as JSON.
     */
    @Override
    public String toString() {
        return toJsonString();
    }

}
