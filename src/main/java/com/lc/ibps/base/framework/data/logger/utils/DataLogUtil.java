/*
 * Compares two versions of a bean by reflection and turns their differences into
 * CompareChangeResult records marked create, update or delete. compareEntity chooses the path from
 * which side is null, then passes one results list and one date format down through
 * createCreateChanges, createUpdateChanges and createRemoveChanges. Those methods recurse into
 * child objects marked @FieldObject and child lists marked @FieldList when the compare-sub flag is
 * true. Properties come from bean introspection, but their annotations are read from the backing
 * fields found by walking up the class hierarchy. @FieldIgnore, @FieldIgnores and
 * Table.ignoreFields drop properties, and @ModelId names the key property of a child model.
 */
package com.lc.ibps.base.framework.data.logger.utils;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.data.logger.annotations.FieldChinese;
import com.lc.ibps.base.framework.data.logger.annotations.FieldIgnore;
import com.lc.ibps.base.framework.data.logger.annotations.FieldIgnores;
import com.lc.ibps.base.framework.data.logger.annotations.FieldList;
import com.lc.ibps.base.framework.data.logger.annotations.FieldObject;
import com.lc.ibps.base.framework.data.logger.annotations.ModelId;
import com.lc.ibps.base.framework.data.logger.annotations.Table;
import com.lc.ibps.base.framework.data.logger.entity.CompareChangeResult;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

import io.swagger.annotations.ApiModelProperty;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述: 数据日志工具类
 */
public class DataLogUtil {

    private static final Logger logger = LoggerFactory.getLogger(DataLogUtil.class);

    /**
     * Reads the value of the property named by unique through its public getter. A null object
     * yields an empty string rather than null.
     */
    public static Object getPrimaryValue(String unique, Object object) {
        if (Objects.isNull(object)) {
            return "";
        }
        try {
            Class<?> clazz = object.getClass();
            // The getter name is "get" plus the capitalised key, so "id" resolves to getId(); only
            // public methods, inherited ones included, are found.
            Method getId = clazz.getMethod(StringUtil.build("get", DataLogUtil.firstWordsToUpperCase(unique)));
            return getId.invoke(object);
        } catch (Exception e) {
            // A missing getter becomes the field-check BaseException; any other reflection
            // failure, such as an exception thrown inside the getter, is wrapped in a
            // RuntimeException.
            if (e instanceof NoSuchMethodException) {
                throw new BaseException(StateEnum.ERROR_SYSTEM_CHECK_FIELDS_AND_REENTER.getCode(), String.format(StateEnum.ERROR_SYSTEM_CHECK_FIELDS_AND_REENTER.getText()));
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a flat list of field-level changes between two snapshots of one entity. unique names
     * the key property used as the change id, and isCompareSub controls whether child objects and
     * lists are also compared.
     */
    public static List<CompareChangeResult> compareEntity(String unique, Object oldObject, Object newObject, Boolean isCompareSub) {
        List<CompareChangeResult> results = new ArrayList<>();
        // A new SimpleDateFormat is made on each call and shared only down this call's recursion,
        // because SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            if (Objects.isNull(oldObject) && Objects.nonNull(newObject)) {
                createCreateChanges(null, null, null, unique, newObject, isCompareSub, results, dateFormat);
            } else if (Objects.nonNull(oldObject) && Objects.nonNull(newObject) && oldObject.getClass() == newObject.getClass()) {
                createUpdateChanges(null, null, null, unique, oldObject, newObject, isCompareSub, results, dateFormat);
            } else if (Objects.nonNull(oldObject) && Objects.isNull(newObject)) {
                createRemoveChanges(null, null, null, unique, oldObject, isCompareSub, results, dateFormat);
            } else {
                // Reached when both objects are null or when their classes differ.
                throw new BaseException(StateEnum.ERROR_LOG_CANNOT_COMPARE.getCode(), StateEnum.ERROR_LOG_CANNOT_COMPARE.getText());
            }
            return results;
        } catch (Exception e) {
            // BaseExceptions from the branches above are rethrown unchanged, so their codes are
            // not wrapped again by the handlers below.
            if (e instanceof BaseException) {
                throw (BaseException) e;
            }
            if (e instanceof NoSuchMethodException) {
                throw new BaseException(StateEnum.ERROR_SYSTEM_CHECK_FIELDS_AND_REENTER.getCode(), String.format(StateEnum.ERROR_SYSTEM_CHECK_FIELDS_AND_REENTER.getText(), e), e);
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Emits one "create" record for each non-empty plain property of newObject, with old value
     * "N/A". changeId, tableName and tableValue are null at the top level and carry the parent's
     * id and table when called for a child.
     */
    private static void createCreateChanges(Object changeId, String tableName, String tableValue, String unique, Object newObject, Boolean isCompareSub, List<CompareChangeResult> results, SimpleDateFormat dateFormat) throws NoSuchMethodException, IntrospectionException, NoSuchFieldException, IllegalAccessException, InvocationTargetException {
        Class<?> clazz = newObject.getClass();
        Method getId = clazz.getMethod(StringUtil.build("get", DataLogUtil.firstWordsToUpperCase(unique)));
        // This key value becomes the currentChangeId of every record made here and the changeId of
        // every record made for this object's children.
        Object id = getId.invoke(newObject);
        // Passing Object.class as the stop class leaves out the class property that comes from
        // getClass().
        PropertyDescriptor[] pds = Introspector.getBeanInfo(clazz, Object.class).getPropertyDescriptors();
        for (PropertyDescriptor pd : pds) {
            String name = pd.getName();
            // This check must come first: it also skips properties with no backing field, so the
            // field lookups in the sub-field checks below always find a field.
            if (DataLogUtil.isFiledIgnore(newObject, name)) {
                continue;
            }
            Method readMethod = pd.getReadMethod();
            Object newValue = readMethod.invoke(newObject);
            // A one-to-one child is followed only when sub-comparison is on, the value is
            // non-empty, it extends AbstractPo and the field names its key through @ModelId.
            if (DataLogUtil.isSubFiledOneToOne(newObject, name)) {
                if (!isCompareSub) {
                    continue;
                }
                if (BeanUtils.isEmpty(newValue)) {
                    continue;
                }
                if (!BeanUtils.isInherit(newValue.getClass(), AbstractPo.class)) {
                    continue;
                }
                String subUnique = DataLogUtil.getModelId(newObject, name);
                if (StringUtil.isBlank(subUnique)) {
                    logger.warn("Sub model<{}> id is null of object<{}>.Check the annotation of com.lc.ibps.base.framework.data.logger.annotations.ModelId value.", name, clazz.getName());
                    continue;
                }
                // The child's records take this object's key as changeId and this object's table,
                // so they are filed under their parent.
                DataLogUtil.createCreateChanges(id, getTableName(clazz), getTableValue(clazz), subUnique, newValue, isCompareSub, results, dateFormat);
            } else if (DataLogUtil.isSubFiledOneToMany(newObject, name)) {
                if (!isCompareSub) {
                    continue;
                }
                if (BeanUtils.isEmpty(newValue)) {
                    continue;
                }
                // A value that is not a List is skipped silently even though the field carries
                // @FieldList.
                if (!BeanUtils.isInherit(newValue.getClass(), List.class)) {
                    continue;
                }
                List<Object> subObjects = (List) newValue;
                if (BeanUtils.isEmpty(subObjects)) {
                    continue;
                }
                String subUnique = DataLogUtil.getModelId(newObject, name);
                if (StringUtil.isBlank(subUnique)) {
                    logger.warn("Sub model<{}> id is null of object<{}>.Check the annotation of com.lc.ibps.base.framework.data.logger.annotations.ModelId value.", name, clazz.getName());
                    continue;
                }
                // Each list element is logged as a separate created child, using the key property
                // from the field's @ModelId.
                for (Object subObject : subObjects) {
                    DataLogUtil.createCreateChanges(id, getTableName(clazz), getTableValue(clazz), subUnique, subObject, isCompareSub, results, dateFormat);
                }
            } else {
                // Dates become yyyy-MM-dd HH:mm:ss text before the emptiness check and before they
                // are stored in the record.
                if (newValue instanceof Date) {
                    newValue = dateFormat.format(((Date) newValue).getTime());
                }
                if (BeanUtils.isEmpty(newValue)) {
                    continue;
                }
                String currentTableName = getTableName(clazz);
                String currentTableValue = getTableValue(clazz);
                // With no parent table (top level), the record uses this class's own table and the
                // last two arguments are null. For a child whose parent table is "t_parent", the
                // record is filed under "t_parent" and the child's own table goes into the last
                // two arguments.
                CompareChangeResult result = new CompareChangeResult(id, StringUtil.isNotBlank(tableName) ? tableName : currentTableName, StringUtil.isNotBlank(tableValue) ? tableValue : currentTableValue, name, DataLogUtil.getFieldChinese(clazz, name), "N/A", newValue, null, "create", "新增", StringUtil.isNotBlank(tableName) ? currentTableName : null, StringUtil.isNotBlank(tableValue) ? currentTableValue : null);
                result.setCurrentChangeId(id);
                // changeId is only set for children; at the top level it stays unset and only
                // currentChangeId identifies the row.
                if (BeanUtils.isNotEmpty(changeId)) {
                    result.setChangeId(changeId);
                }
                results.add(result);
            }

        }
    }

    /**
     * Records a removed object as a single "delete" entry for its key property, with the key as
     * old value and "N/A" as new value. It does not go through the object's other fields or
     * children.
     */
    private static void createRemoveChanges(Object changeId, String tableName, String tableValue, String unique, Object oldObject, Boolean isCompareSub, List<CompareChangeResult> results, SimpleDateFormat dateFormat) throws NoSuchMethodException, IntrospectionException, NoSuchFieldException, IllegalAccessException, InvocationTargetException {
        Class<?> clazz = oldObject.getClass();
        Method getId = clazz.getMethod(StringUtil.build("get", DataLogUtil.firstWordsToUpperCase(unique)));
        Object oldValue = getId.invoke(oldObject);
        String currentTableName = getTableName(clazz);
        String currentTableValue = getTableValue(clazz);
        // The field label is looked up on the key property itself, so the key needs a backing
        // field in the class hierarchy.
        CompareChangeResult result = new CompareChangeResult(oldValue, StringUtil.isNotBlank(tableName) ? tableName : currentTableName, StringUtil.isNotBlank(tableValue) ? tableValue : currentTableValue, unique, DataLogUtil.getFieldChinese(clazz, unique), oldValue, "N/A", null, "delete", "删除", StringUtil.isNotBlank(tableName) ? currentTableName : null, StringUtil.isNotBlank(tableValue) ? currentTableValue : null);
        result.setCurrentChangeId(oldValue);
        if (BeanUtils.isNotEmpty(changeId)) {
            result.setChangeId(changeId);
        }
        results.add(result);
    }

    /**
     * Compares oldObject and newObject property by property and records only the differences.
     * Callers make sure both objects are non-null, and the property list is taken from the old
     * object's class.
     */
    private static void createUpdateChanges(Object changeId, String tableName, String tableValue, String unique, Object oldObject, Object newObject, Boolean isCompareSub, List<CompareChangeResult> results, SimpleDateFormat dateFormat) throws NoSuchMethodException, IntrospectionException, NoSuchFieldException, IllegalAccessException, InvocationTargetException {
        Class<?> clazz = oldObject.getClass();
        Method getId = clazz.getMethod(StringUtil.build("get", DataLogUtil.firstWordsToUpperCase(unique)));
        // The key is read from the new object, so a changed key is logged under its new value.
        Object id = getId.invoke(newObject);
        PropertyDescriptor[] pds = Introspector.getBeanInfo(clazz, Object.class).getPropertyDescriptors();
        for (PropertyDescriptor pd : pds) {
            String name = pd.getName();
            // Ignore rules and sub-field markers are checked on the old object's class, while
            // @ModelId below is read from the new object.
            if (DataLogUtil.isFiledIgnore(oldObject, name)) {
                continue;
            }
            Method readMethod = pd.getReadMethod();
            Object oldValue = readMethod.invoke(oldObject);
            Object newValue = readMethod.invoke(newObject);
            if (DataLogUtil.isSubFiledOneToOne(oldObject, name)) {
                if (!isCompareSub) {
                    continue;
                }
                // Here @ModelId is checked before the values, so a missing annotation logs a
                // warning even when both sides are empty.
                String subUnique = DataLogUtil.getModelId(newObject, name);
                if (StringUtil.isBlank(subUnique)) {
                    logger.warn("Sub model<{}> id is null of object<{}>.Check the annotation of com.lc.ibps.base.framework.data.logger.annotations.ModelId value.", name, clazz.getName());
                    continue;
                }
                // Three cases: a child appeared (create), a child vanished (remove), or both exist
                // with the same AbstractPo class (recursive update). Any other pairing records
                // nothing.
                if (BeanUtils.isEmpty(oldValue) && BeanUtils.isNotEmpty(newValue) && BeanUtils.isInherit(newValue.getClass(), AbstractPo.class)) {
                    DataLogUtil.createCreateChanges(id, getTableName(clazz), getTableValue(clazz), subUnique, newValue, isCompareSub, results, dateFormat);
                } else if (BeanUtils.isNotEmpty(oldValue) && BeanUtils.isEmpty(newValue) && BeanUtils.isInherit(oldValue.getClass(), AbstractPo.class)) {
                    DataLogUtil.createRemoveChanges(id, getTableName(clazz), getTableValue(clazz), subUnique, oldValue, isCompareSub, results, dateFormat);
                } else if (BeanUtils.isNotEmpty(oldValue) && BeanUtils.isNotEmpty(newValue) && BeanUtils.isInherit(oldValue.getClass(), AbstractPo.class) && BeanUtils.isInherit(newValue.getClass(), AbstractPo.class) && oldValue.getClass().equals(newValue.getClass())) {
                    DataLogUtil.createUpdateChanges(id, getTableName(clazz), getTableValue(clazz), subUnique, oldValue, newValue, isCompareSub, results, dateFormat);
                }
            } else if (DataLogUtil.isSubFiledOneToMany(oldObject, name)) {
                if (!isCompareSub) {
                    continue;
                }
                // The list branches follow the same pattern as the one-to-one case: a whole list
                // added, a whole list removed, or both present and matched by key.
                if (BeanUtils.isEmpty(oldValue) && BeanUtils.isNotEmpty(newValue) && BeanUtils.isInherit(newValue.getClass(), List.class)) {
                    List<Object> subObjects = (List) newValue;
                    if (BeanUtils.isEmpty(subObjects)) {
                        continue;
                    }
                    String subUnique = DataLogUtil.getModelId(newObject, name);
                    if (StringUtil.isBlank(subUnique)) {
                        logger.warn("Sub model<{}> id is null of object<{}>.Check the annotation of com.lc.ibps.base.framework.data.logger.annotations.ModelId value.", name, clazz.getName());
                        continue;
                    }
                    for (Object subObject : subObjects) {
                        DataLogUtil.createCreateChanges(id, getTableName(clazz), getTableValue(clazz), subUnique, subObject, isCompareSub, results, dateFormat);
                    }
                } else if (BeanUtils.isNotEmpty(oldValue) && BeanUtils.isEmpty(newValue) && BeanUtils.isInherit(oldValue.getClass(), List.class)) {
                    List<Object> subObjects = (List) oldValue;
                    if (BeanUtils.isEmpty(subObjects)) {
                        continue;
                    }
                    String subUnique = DataLogUtil.getModelId(newObject, name);
                    if (StringUtil.isBlank(subUnique)) {
                        logger.warn("Sub model<{}> id is null of object<{}>.Check the annotation of com.lc.ibps.base.framework.data.logger.annotations.ModelId value.", name, clazz.getName());
                        continue;
                    }
                    for (Object subObject : subObjects) {
                        DataLogUtil.createRemoveChanges(id, getTableName(clazz), getTableValue(clazz), subUnique, subObject, isCompareSub, results, dateFormat);
                    }
                } else if (BeanUtils.isNotEmpty(oldValue) && BeanUtils.isNotEmpty(newValue) && BeanUtils.isInherit(oldValue.getClass(), List.class) && BeanUtils.isInherit(newValue.getClass(), List.class)) {
                    // With both lists present, children are matched by the value of their @ModelId
                    // property, not by their position in the list.
                    String subUnique = DataLogUtil.getModelId(newObject, name);
                    if (StringUtil.isBlank(subUnique)) {
                        logger.warn("Sub model<{}> id is null of object<{}>.Check the annotation of com.lc.ibps.base.framework.data.logger.annotations.ModelId value.", name, clazz.getName());
                        continue;
                    }

                    List<Object> oldSubObjects = (List) oldValue;
                    Map<Object, Object> oldSubObjectMap = transferToMap(subUnique, oldSubObjects);
                    Set<Object> oldSubObjectKeySet = oldSubObjectMap.keySet();

                    List<Object> newSubObjects = (List) newValue;
                    Map<Object, Object> newSubObjectMap = transferToMap(subUnique, newSubObjects);
                    Set<Object> newSubObjectKeySet = newSubObjectMap.keySet();

                    // Removed keys are those only in the old list.
                    Set<Object> removedSubObjectKeySet = new HashSet<>(oldSubObjectKeySet);
                    removedSubObjectKeySet.removeAll(newSubObjectKeySet);
                    for (Object removedSubObjectKey : removedSubObjectKeySet) {
                        DataLogUtil.createRemoveChanges(id, getTableName(clazz), getTableValue(clazz), subUnique, oldSubObjectMap.get(removedSubObjectKey), isCompareSub, results, dateFormat);
                    }

                    // Added keys are those only in the new list.
                    Set<Object> addedSubObjectKeySet = new HashSet<>(newSubObjectKeySet);
                    addedSubObjectKeySet.removeAll(oldSubObjectKeySet);
                    for (Object addedSubObjectKey : addedSubObjectKeySet) {
                        DataLogUtil.createCreateChanges(id, getTableName(clazz), getTableValue(clazz), subUnique, newSubObjectMap.get(addedSubObjectKey), isCompareSub, results, dateFormat);
                    }

                    // Old keys minus removed keys leaves the keys present on both sides. For
                    // example, old keys {a,b} and new keys {b,c} give removed {a}, added {c} and
                    // updated {b}.
                    Set<Object> updatedSubObjectKeySet = new HashSet<>(oldSubObjectKeySet);
                    updatedSubObjectKeySet.removeAll(removedSubObjectKeySet);
                    for (Object updatedSubObjectKey : updatedSubObjectKeySet) {
                        DataLogUtil.createUpdateChanges(id, getTableName(clazz), getTableValue(clazz), subUnique, oldSubObjectMap.get(updatedSubObjectKey), newSubObjectMap.get(updatedSubObjectKey), isCompareSub, results, dateFormat);
                    }
                }
            } else {
                // Both sides are formatted, so two Date objects are compared as text at second
                // precision.
                if (oldValue instanceof Date) {
                    oldValue = dateFormat.format(((Date) oldValue).getTime());
                }
                if (newValue instanceof Date) {
                    newValue = dateFormat.format(((Date) newValue).getTime());
                }
                // A property that is empty on both sides produces no record.
                if (BeanUtils.isEmpty(newValue) && BeanUtils.isEmpty(oldValue)) {
                    continue;
                }
                // A value that goes from empty to set is recorded as "create" for this field, with
                // the empty old value kept as is.
                if (BeanUtils.isEmpty(oldValue) && BeanUtils.isNotEmpty(newValue)) {
                    String currentTableName = getTableName(clazz);
                    String currentTableValue = getTableValue(clazz);
                    CompareChangeResult result = new CompareChangeResult(id, StringUtil.isNotBlank(tableName) ? tableName : currentTableName, StringUtil.isNotBlank(tableValue) ? tableValue : currentTableValue, name, DataLogUtil.getFieldChinese(clazz, name), oldValue, newValue, null, "create", "新增", StringUtil.isNotBlank(tableName) ? currentTableName : null, StringUtil.isNotBlank(tableValue) ? currentTableValue : null);
                    result.setCurrentChangeId(id);
                    if (BeanUtils.isNotEmpty(changeId)) {
                        result.setChangeId(changeId);
                    }
                    results.add(result);
                } else {
                    // 判断新旧值是否相等，只要类型和值相等即视为相等
                    if (!oldValue.equals(newValue)) {
                        // This branch also covers a value that was set and is now null: equals
                        // then returns false and the change is recorded as "update" with a null
                        // new value.
                        String currentTableName = getTableName(clazz);
                        String currentTableValue = getTableValue(clazz);
                        CompareChangeResult result = new CompareChangeResult(id, StringUtil.isNotBlank(tableName) ? tableName : currentTableName, StringUtil.isNotBlank(tableValue) ? tableValue : currentTableValue, name, DataLogUtil.getFieldChinese(clazz, name), oldValue, newValue, null, "update", "编辑", StringUtil.isNotBlank(tableName) ? currentTableName : null, StringUtil.isNotBlank(tableValue) ? currentTableValue : null);
                        result.setCurrentChangeId(id);
                        if (BeanUtils.isNotEmpty(changeId)) {
                            result.setChangeId(changeId);
                        }
                        results.add(result);
                    }
                }
            }
        }
    }

    /**
     * Builds a map from each element's key value to the element, read through the getter named by
     * unique. Empty elements are skipped, a null key is allowed as a HashMap key, and when two
     * elements share a key the later one replaces the earlier.
     */
    private static Map<Object, Object> transferToMap(String unique, List<Object> objects) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Map<Object, Object> map = new HashMap<>();
        if (BeanUtils.isEmpty(objects)) {
            return map;
        }
        for (Object object : objects) {
            if (BeanUtils.isEmpty(object)) {
                continue;
            }
            Method getId = object.getClass().getMethod(StringUtil.build("get", DataLogUtil.firstWordsToUpperCase(unique)));
            Object id = getId.invoke(object);
            map.put(id, object);
        }
        return map;
    }

    private static <T> String getFiledGetMethod(T attachmentModel, String changeField) {
        String method = null;
        // 定位到字段名
        Field field = null;
        Class<?> clazz = attachmentModel.getClass();
        // 循环查找父类
        while (clazz != null && !clazz.getName().toLowerCase().equals("java.lang.object")) {
            try {
                field = clazz.getDeclaredField(changeField);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                clazz = clazz.getSuperclass();
                if (field != null) {
                    break;
                }
            }
        }
        String id = null;
        if (field.isAnnotationPresent(ModelId.class)) {
            ModelId annotation = field.getAnnotation(ModelId.class);
            id = annotation.value().trim();
        }

        // 设置get方法名
        method = StringUtil.build("get", DataLogUtil.firstWordsToUpperCase(id));

        return method;
    }

    /**
     * 描述: 根据类名和字段名获取Swagger注解上对应的中文名，如果没有对应的注解返回N/A
     *
     * @param clazz
     * @param name
     * @return String
     */
    private static String getFieldChinese(Class<?> clazz, String name) throws NoSuchFieldException {
        // The field is looked up in the class hierarchy, so labels declared on a superclass's
        // fields are found too.
        Field field = DataLogUtil.getField(clazz, name);
        field.setAccessible(true);
        // A Swagger ApiModelProperty label takes precedence over @FieldChinese when a field has
        // both.
        if (field.isAnnotationPresent(ApiModelProperty.class)) {
            ApiModelProperty property = field.getAnnotation(ApiModelProperty.class);
            return property.value().trim();
        } else if (field.isAnnotationPresent(FieldChinese.class)) {
            FieldChinese annotation = field.getAnnotation(FieldChinese.class);
            return annotation.value().trim();
        } else {
            return "N/A";
        }
    }

    /**
     * 描述: 获取关联字段标识。主要用于数组模型
     *
     * @param object
     * @param name
     * @return String
     */
    private static String getModelId(Object object, String name) throws NoSuchFieldException {
        // Returns the trimmed @ModelId value, or null without the annotation; callers treat a
        // blank result as missing and log a warning.
        Field field = DataLogUtil.getField(object.getClass(), name);
        field.setAccessible(true);
        if (field.isAnnotationPresent(ModelId.class)) {
            ModelId property = field.getAnnotation(ModelId.class);
            return property.value().trim();
        }
        return null;
    }

    /**
     * 描述: 取得表注解的值
     *
     * @param clazz
     * @return String
     */
    private static String getTableValue(Class<?> clazz) throws NoSuchFieldException {
        // Table.value is the value stored in each record's table-value slot, while getTableName
        // below returns Table.name.
        if (clazz.isAnnotationPresent(Table.class)) {
            Table property = clazz.getAnnotation(Table.class);
            return property.value().trim();
        } else {
            return null;
        }
    }

    /**
     * 描述: 取得数据库表名
     *
     * @param clazz
     * @return String
     */
    private static String getTableName(Class<?> clazz) throws NoSuchFieldException {
        // Classes without @Table give null here, so their records carry no table name unless a
        // parent passes one down.
        if (clazz.isAnnotationPresent(Table.class)) {
            Table property = clazz.getAnnotation(Table.class);
            return property.name().trim();
        } else {
            return null;
        }
    }

    /**
     * 描述: 字符串首字母大写
     *
     * @param str
     * @return String
     */
    public static String firstWordsToUpperCase(String str) {
        // Only the first character is changed. A lower-case ASCII letter is shifted down by 32, so
        // "id" becomes "Id" because 'i' (105) minus 32 is 'I' (73); a string that already starts
        // upper case is returned unchanged.
        char[] charStr = str.toCharArray();
        if (Character.isUpperCase(charStr[0])) {
            return String.valueOf(charStr);
        }
        charStr[0] -= 32;
        return String.valueOf(charStr);
    }

    /**
     * 描述: 根据类名和字段名判断是否是忽略字段
     *
     * @param object
     * @param name
     * @return boolean
     */
    private static boolean isFiledIgnore(Object object, String name) throws NoSuchFieldException {
        // 查找字段
        Field field = DataLogUtil.getField(object.getClass(), name);
        // A property with a getter but no backing field anywhere in the hierarchy, such as a
        // computed getter, is treated as ignored.
        if (Objects.isNull(field)) {
            return true;
        }

        field.setAccessible(true);
        // A field-level @FieldIgnore is checked first, then the class-level @FieldIgnores list,
        // then the ignoreFields list of @Table.
        if (field.isAnnotationPresent(FieldIgnore.class)) {
            return true;
        }

        // These two class-level lists are read only from the object's own runtime class, unlike
        // field annotations, which are found on any superclass.
        FieldIgnores fieldIgnores = object.getClass().getAnnotation(FieldIgnores.class);
        if (Objects.nonNull(fieldIgnores) && BeanUtils.isNotEmpty(fieldIgnores.value()) && Arrays.asList(fieldIgnores.value()).contains(name)) {
            return true;
        }

        Table table = object.getClass().getAnnotation(Table.class);
        if (Objects.nonNull(table) && BeanUtils.isNotEmpty(table.ignoreFields()) && Arrays.asList(table.ignoreFields()).contains(name)) {
            return true;
        }

        return false;
    }

    private static boolean isSubFiledOneToMany(Object object, String name) throws NoSuchFieldException {
        // 查找字段
        Field field = DataLogUtil.getField(object.getClass(), name);
        field.setAccessible(true);
        if (field.isAnnotationPresent(FieldList.class)) {
            return true;
        }
        return false;
    }

    private static boolean isSubFiledOneToOne(Object object, String name) throws NoSuchFieldException {
        // 查找字段
        Field field = DataLogUtil.getField(object.getClass(), name);
        field.setAccessible(true);
        if (field.isAnnotationPresent(FieldObject.class)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first declared field with this name, searching from the given class up through
     * its superclasses. Because the search starts at the subclass, a subclass field hides a
     * superclass field of the same name. Returns null when no class in the chain declares it.
     */
    private static Field getField(Class<?> clazz, String name) {
        Field field = null;
        // 循环查找父类
        while (clazz != null && !clazz.getName().toLowerCase().equals("java.lang.object")) {
            try {
                field = clazz.getDeclaredField(name);
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("根据传来的字段名[%s]没找到对应的字段", name));
                }
            } finally {
                clazz = clazz.getSuperclass();// 这句非常的重要，否则写死就成为死循环了
                // The break sits in finally after the step to the superclass, so the loop stops at
                // the first class that declares the field.
                if (field != null) {
                    break;
                }
            }
        }
        return field;
    }

}
