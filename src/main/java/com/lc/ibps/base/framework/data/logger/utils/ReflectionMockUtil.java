/*
 * Produces sample instances of bean classes for the data logger. mock creates an object through
 * the no-argument constructor and gives the id property a fresh UniqueIdUtil id. It then walks the
 * remaining bean properties found by java.beans.Introspector, and setValue writes a fixed
 * placeholder chosen by each property's type.
 */
package com.lc.ibps.base.framework.data.logger.utils;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Objects;

/**
 * 反射工具类
 */
public class ReflectionMockUtil {
    /**
     * 模拟类属性值
     *
     * @param clazz  待模拟类
     * @param idAttr 待模拟类ID属性
     * @return
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     * @throws IntrospectionException
     */
    public static Object mock(Class<?> clazz, String idAttr) throws NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, IntrospectionException {
        // A null class yields null. idAttr must name a property with a public setter taking
        // String, or getMethod throws NoSuchMethodException.
        if (Objects.isNull(clazz)) return null;

        // 获得类的实例
        Object data = clazz.newInstance();

        // 设置ID属性值
        Method setId = clazz.getMethod(StringUtil.build("set", DataLogUtil.firstWordsToUpperCase(idAttr)), String.class);
        setId.invoke(data, UniqueIdUtil.getId());
        // 获取类属性（不含Object的属性），剔除id属性
        PropertyDescriptor[] pds = Introspector.getBeanInfo(clazz, Object.class).getPropertyDescriptors();
        for (PropertyDescriptor pd : pds) {
            if (!idAttr.equals(pd.getName()))
                setValue(pd, data);
        }
        return data;
    }

    /**
     * 赋值属性值
     *
     * @param pd
     * @param data
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     */
    private static void setValue(PropertyDescriptor pd, Object data) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method setMethod = pd.getWriteMethod();
        // Read-only properties are left untouched.
        if (Objects.isNull(setMethod)) return;

        Class<?> propertyType = pd.getPropertyType();
        // Each type is matched in both wrapper and primitive form, since invoke unboxes the
        // argument for primitive setters; e.g. an int or Integer property gets 1, and a long gets
        // 1L.
        if (Boolean.class.equals(propertyType) || boolean.class.equals(propertyType)) {
            setMethod.invoke(data, true);
            return;

        } else if (Character.class.equals(propertyType) || char.class.equals(propertyType)) {
            setMethod.invoke(data, 'C');
            return;

        } else if (Long.class.equals(propertyType) || long.class.equals(propertyType)) {
            setMethod.invoke(data, 1L);
            return;

        } else if (Integer.class.equals(propertyType) || int.class.equals(propertyType)) {
            setMethod.invoke(data, 1);
            return;

        } else if (Short.class.equals(propertyType) || short.class.equals(propertyType)) {
            setMethod.invoke(data, (short) 1);
            return;

        } else if (Byte.class.equals(propertyType) || byte.class.equals(propertyType)) {
            setMethod.invoke(data, (byte) 1);
            return;

        } else if (Double.class.equals(propertyType) || double.class.equals(propertyType)) {
            setMethod.invoke(data, 1.0d);
            return;

        } else if (Float.class.equals(propertyType) || float.class.equals(propertyType)) {
            setMethod.invoke(data, 1.0f);
            return;

        } else if (Date.class.equals(propertyType)) {
            setMethod.invoke(data, new Date());
            return;

        } else if (String.class.equals(propertyType)) {
            setMethod.invoke(data, "string");
            return;
        }
    }
}
