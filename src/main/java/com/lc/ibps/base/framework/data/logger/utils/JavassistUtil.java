/*
 * Builds bean classes at runtime with Javassist for the data logger. createDynamicPoClass returns
 * a class by name if it already loads, or else makes a new one in a class pool, tags it with
 * @Table and passes it to a caller-supplied callback that adds its members. The callback is
 * expected to call createNormalField, createObjectField or createListField. Each of these adds a
 * private field with Swagger and marker annotations plus a setter and getter. The object and list
 * variants first build their nested type through createDynamicPoClass with the same callback, so a
 * whole type tree is built recursively in one shared pool.
 */
package com.lc.ibps.base.framework.data.logger.utils;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.optional.Pair;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.data.logger.annotations.FieldList;
import com.lc.ibps.base.framework.data.logger.annotations.FieldObject;
import com.lc.ibps.base.framework.data.logger.annotations.ModelId;
import com.lc.ibps.base.framework.data.logger.annotations.Table;

import io.swagger.annotations.ApiModelProperty;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.StringMemberValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;

/**
 * Javassist动态对象类工具
 */
public class JavassistUtil {
    private static final Logger logger = LoggerFactory.getLogger(JavassistUtil.class);

    /**
     * Returns the class named className, building it only when it cannot be loaded. The static
     * lock serializes all calls; the nested calls from createObjectField and createListField run
     * on the same thread and re-enter it. The callback receives the new CtClass paired with
     * pairSecondObject and must return true once it has added the fields, or a BaseException built
     * from ERROR_SYSTEM_CLASS_CREATE_FAILED is thrown.
     */
    public static synchronized Class<?> createDynamicPoClass(CtClass parentDynamicPoClass, String className,
                                                Object pairSecondObject,
                                                final Function<Pair<CtClass, Object>, Boolean> createFieldAndMethodFunction,
                                                String tableName, String tableValue) throws CannotCompileException, NotFoundException {
        Class<?> clazz;
        try {
            // A null loader lets Spring use its default class loader; when the name already loads,
            // no pool work is done and the callback is not called.
            clazz = ClassUtils.forName(className, null);
        } catch (ClassNotFoundException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Class [{}] cannot found!", className);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Creating class [{}] by javassist.", className);
            }
            // Nested types reuse the parent's pool so the parent's field declarations can resolve
            // them by name; top-level types use the default pool.
            ClassPool pool = BeanUtils.isEmpty(parentDynamicPoClass) ? ClassPool.getDefault() : parentDynamicPoClass.getClassPool();
            // Adds the class path that loaded this utility so the pool can resolve this
            // application's annotation and field types.
            pool.insertClassPath(new ClassClassPath(JavassistUtil.class));
            //获取内存中的class
            CtClass dynamicPoClass = pool.getOrNull(className);
            // A CtClass already in the pool but with no declared fields is rebuilt from scratch;
            // one that already has fields is reused as is, without running the callback again.
            if (dynamicPoClass == null || BeanUtils.isEmpty(dynamicPoClass.getDeclaredFields())) {
                dynamicPoClass = createDynamicPoClass(className, pool);
                Annotation tableAnnotation = createTableAnnotation(dynamicPoClass, tableName, tableValue);
                addClassAnnotation(dynamicPoClass, tableAnnotation);

                Boolean isOk = createFieldAndMethodFunction.apply(Pair.of(dynamicPoClass, pairSecondObject));
                if (!isOk) {
                    throw new BaseException(StateEnum.ERROR_SYSTEM_CLASS_CREATE_FAILED.getCode(), String.format(StateEnum.ERROR_SYSTEM_CLASS_CREATE_FAILED.getText(), className), className);
                }
            }
            // toClass freezes a CtClass, so a pool entry converted earlier must be defrosted
            // before it can be converted again.
            if (dynamicPoClass.isFrozen()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Class [{}] is frozen class, defrost it now.", className);
                }
                dynamicPoClass.defrost();
            }
            // Loads the generated bytecode as a real Class, which also freezes the CtClass.
            return dynamicPoClass.toClass();
        }

        return clazz;
    }

    /**
     * makeClass creates an empty public class extending Object; if the pool already holds that
     * name, the new definition replaces it.
     */
    private static CtClass createDynamicPoClass(String className, ClassPool pool) throws CannotCompileException {
        //定义类
        return pool.makeClass(className);
    }

    /**
     * <pre>
     * 描述：创建属性
     * </pre>
     *
     * @param dynamicPoClass
     * @param fieldType
     * @param fieldName
     * @param swaggerValue
     * @throws CannotCompileException
     */
    public static void createNormalField(CtClass dynamicPoClass,
                                         String fieldType,
                                         String fieldName,
                                         String swaggerValue) throws CannotCompileException {

        // CtField.make compiles this declaration text, so fieldType must be a name the pool can
        // resolve; e.g. fieldType "String" and fieldName "id" give "private String id;".
        CtField field = CtField.make(StringUtil.build("private ", fieldType, " ", fieldName, ";"), dynamicPoClass);
        dynamicPoClass.addField(field);

        List<Annotation> annotations = new ArrayList<>();
        annotations.add(createSwaggerAnnotation(dynamicPoClass, swaggerValue));
        // Only a Date field, written as the simple or the fully qualified name, also gets
        // @JsonFormat; other types carry only @ApiModelProperty.
        if ("Date".equals(fieldType) || "java.util.Date".equals(fieldType)) {
            annotations.add(createJsonFormatAnnotation(dynamicPoClass));
        }

        addFieldAnnotation(dynamicPoClass, field, annotations.toArray(new Annotation[0]));

        // Accessor names are "set" or "get" joined to
        // DataLogUtil.firstWordsToUpperCase(fieldName); CtNewMethod builds bodies that write and
        // read the field directly.
        dynamicPoClass.addMethod(CtNewMethod.setter(StringUtil.build("set", DataLogUtil.firstWordsToUpperCase(fieldName)), field));
        dynamicPoClass.addMethod(CtNewMethod.getter(StringUtil.build("get", DataLogUtil.firstWordsToUpperCase(fieldName)), field));
    }

    /**
     * 创建对象字段
     */
    public static void createObjectField(CtClass dynamicPoClass, String fieldType,
                                         String simpleClassName,
                                         Object pairSecondObject,
                                         final Function<Pair<CtClass, Object>, Boolean> createFieldAndMethodFunction,
                                         String tableName,
                                         String tableValue,
                                         String modelIdValue,
                                         String fieldName,
                                         String swaggerValue) throws CannotCompileException, NotFoundException {
        // Makes sure the field's type exists before the declaration below is compiled against it.
        // The nested class is built in this class's pool, carries its own @Table from tableName
        // and tableValue, and is filled by the same callback with pairSecondObject.
        createDynamicPoClass(dynamicPoClass, fieldType, pairSecondObject, createFieldAndMethodFunction, tableName, tableValue);

        CtField field = CtField.make(StringUtil.build("private ", fieldType, " ", fieldName, ";"), dynamicPoClass);
        dynamicPoClass.addField(field);

        List<Annotation> annotations = new ArrayList<>();
        annotations.add(createSwaggerAnnotation(dynamicPoClass, swaggerValue));
        // @ModelId carries modelIdValue; @FieldObject marks a single nested object, as opposed to
        // the @FieldList fields made by createListField.
        annotations.add(createModelIdAnnotation(dynamicPoClass, modelIdValue));
        annotations.add(createFieldObjectAnnotation(dynamicPoClass));

        addFieldAnnotation(dynamicPoClass, field, annotations.toArray(new Annotation[0]));

        dynamicPoClass.addMethod(CtNewMethod.setter(StringUtil.build("set", DataLogUtil.firstWordsToUpperCase(fieldName)), field));
        dynamicPoClass.addMethod(CtNewMethod.getter(StringUtil.build("get", DataLogUtil.firstWordsToUpperCase(fieldName)), field));
    }

    /**
     * 创建对象列表字段
     */
    public static void createListField(CtClass dynamicPoClass, String fieldType,
                                       String simpleClassName,
                                       Object pairSecondObject,
                                       final Function<Pair<CtClass, Object>, Boolean> createFieldAndMethodFunction,
                                       String tableName,
                                       String tableValue,
                                       String modelIdValue,
                                       String fieldName,
                                       String swaggerValue) throws CannotCompileException, NotFoundException {
        // Builds or loads the element type first, as createObjectField does for its field type.
        createDynamicPoClass(dynamicPoClass, fieldType, pairSecondObject, createFieldAndMethodFunction, tableName, tableValue);

        // Javassist编译器不支持泛型，元素类型写入泛型签名
        CtField field = CtField.make(StringUtil.build("private java.util.List ", fieldName, ";"), dynamicPoClass);
        // Converts the dotted name to class-file form, e.g. com.a.Item becomes
        // Ljava/util/List<Lcom/a/Item;>;, so reflection's getGenericType reports List<Item>
        // although the declared type is raw.
        field.setGenericSignature(StringUtil.build("Ljava/util/List<L", fieldType.replace('.', '/'), ";>;"));
        dynamicPoClass.addField(field);
        List<Annotation> annotations = new ArrayList<>();
        annotations.add(createSwaggerAnnotation(dynamicPoClass, swaggerValue));
        annotations.add(createModelIdAnnotation(dynamicPoClass, modelIdValue));
        // @FieldList marks the field as a list of nested objects.
        annotations.add(createFieldListAnnotation(dynamicPoClass));

        addFieldAnnotation(dynamicPoClass, field, annotations.toArray(new Annotation[0]));

        dynamicPoClass.addMethod(CtNewMethod.setter(StringUtil.build("set", DataLogUtil.firstWordsToUpperCase(fieldName)), field));
        dynamicPoClass.addMethod(CtNewMethod.getter(StringUtil.build("get", DataLogUtil.firstWordsToUpperCase(fieldName)), field));
    }

    /**
     * 添加类上的注解
     *
     * @param dynamicPoClass
     * @param annotations
     */
    private static void addClassAnnotation(CtClass dynamicPoClass, Annotation... annotations) {
        // Nothing is added for an empty annotation list.
        if (BeanUtils.isEmpty(annotations))
            return;
        ClassFile classFile = dynamicPoClass.getClassFile();
        ConstPool constPool = classFile.getConstPool();
        // A visible attribute is needed so the annotations can be read by reflection on the loaded
        // class. Every annotation in it must be built on this class file's constant pool, which is
        // why each create method takes the owning CtClass.
        AnnotationsAttribute annotationsAttribute = new AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag);
        for (Annotation annotation : annotations) {
            annotationsAttribute.addAnnotation(annotation);
        }
        classFile.addAttribute(annotationsAttribute);
    }

    /**
     * 添加字段上的注解
     *
     * @param dynamicPoClass
     * @param field
     * @param annotations
     */
    private static void addFieldAnnotation(CtClass dynamicPoClass, CtField field, Annotation... annotations) {
        if (BeanUtils.isEmpty(annotations))
            return;

        ClassFile classFile = dynamicPoClass.getClassFile();
        ConstPool constPool = classFile.getConstPool();
        // Works like addClassAnnotation but attaches to the field's FieldInfo; callers pass all of
        // a field's annotations in one call so they land in a single attribute.
        AnnotationsAttribute annotationsAttribute = new AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag);
        for (Annotation annotation : annotations) {
            annotationsAttribute.addAnnotation(annotation);
        }
        field.getFieldInfo().addAttribute(annotationsAttribute);


    }

    /**
     * 创建FieldObject注解
     *
     * @param dynamicPoClass
     * @return
     */
    private static Annotation createFieldObjectAnnotation(CtClass dynamicPoClass) {
        ClassFile classFile = dynamicPoClass.getClassFile();
        ConstPool constPool = classFile.getConstPool();
        // Marker annotation with no members set.
        return new Annotation(FieldObject.class.getCanonicalName(), constPool);
    }

    /**
     * 创建FieldList注解
     *
     * @param dynamicPoClass
     * @return
     */
    private static Annotation createFieldListAnnotation(CtClass dynamicPoClass) {
        ClassFile classFile = dynamicPoClass.getClassFile();
        ConstPool constPool = classFile.getConstPool();
        return new Annotation(FieldList.class.getCanonicalName(), constPool);
    }

    /**
     * <pre>
     * 描述：创建Swagger API注解
     * </pre>
     *
     * @param dynamicPoClass
     * @return
     */
    private static Annotation createSwaggerAnnotation(CtClass dynamicPoClass, String swaggerValue) {
        ClassFile classFile = dynamicPoClass.getClassFile();
        ConstPool constPool = classFile.getConstPool();
        Annotation annotation = new Annotation(ApiModelProperty.class.getCanonicalName(), constPool);
        // Only the value member is set; swaggerValue is the field's description, e.g. "主键" for id
        // in main.
        annotation.addMemberValue("value", new StringMemberValue(swaggerValue, constPool));
        return annotation;
    }

    /**
     * <pre>
     * 描述：创建Json date format注解
     * </pre>
     *
     * @param dynamicPoClass
     * @return
     */
    private static Annotation createJsonFormatAnnotation(CtClass dynamicPoClass) {
        ClassFile classFile = dynamicPoClass.getClassFile();
        ConstPool constPool = classFile.getConstPool();
        Annotation annotation = new Annotation(JsonFormat.class.getCanonicalName(), constPool);
        // Fixed values: Jackson writes Date fields as year-month-day hour:minute:second in GMT+8.
        annotation.addMemberValue("pattern", new StringMemberValue("yyyy-MM-dd HH:mm:ss", constPool));
        annotation.addMemberValue("timezone", new StringMemberValue("GMT+8", constPool));
        return annotation;
    }

    /**
     * <pre>
     * 描述：创建动态对象类ModelId注解
     * </pre>
     *
     * @param dynamicPoClass
     * @return
     */
    private static Annotation createModelIdAnnotation(CtClass dynamicPoClass, String modelIdValue) {
        ClassFile classFile = dynamicPoClass.getClassFile();
        ConstPool constPool = classFile.getConstPool();
        Annotation annotation = new Annotation(ModelId.class.getCanonicalName(), constPool);
        annotation.addMemberValue("value", new StringMemberValue(modelIdValue, constPool));
        return annotation;
    }

    /**
     * <pre>
     * 描述：创建动态对象类的表注解
     * </pre>
     *
     * @param subDynamicPoClass
     * @return
     */
    private static Annotation createTableAnnotation(CtClass subDynamicPoClass, String tableName, String tableValue) {
        ClassFile classFile = subDynamicPoClass.getClassFile();
        ConstPool constPool = classFile.getConstPool();
        Annotation tableAnnotation = new Annotation(Table.class.getCanonicalName(), constPool);
        // tableName goes into the name member and tableValue into value.
        tableAnnotation.addMemberValue("name", new StringMemberValue(tableName, constPool));
        tableAnnotation.addMemberValue("value", new StringMemberValue(tableValue, constPool));
        return tableAnnotation;
    }

    /**
     * Builds a sample class TestDynamicPo with two String properties, id and mingCheng, and prints
     * its declared fields and methods.
     */
    public static void main(String[] args) throws CannotCompileException, NotFoundException {
        Class<?> clazz = createDynamicPoClass(null, "com.lc.ibps.TestDynamicPo", null, new Function<Pair<CtClass, Object>, Boolean>() {
            @Override
            public Boolean apply(Pair<CtClass, Object> t) {
                try {
                    createNormalField(t.getFirst(), "String", "id", "主键");
                    createNormalField(t.getFirst(), "String", "mingCheng", "名称");
                } catch (CannotCompileException e) {
                    // Returning false makes createDynamicPoClass throw a BaseException.
                    return false;
                }
                return true;
            }
        }, "test", "测试");
        System.out.println(clazz);

        System.out.println("------------属性列表------------");
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            System.out.println(field.getType() + "\t" + field.getName());
        }

        System.out.println("------------方法列表------------");
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            System.out.println(method.getReturnType() + "\t" + method.getName() + "\t" + Arrays.toString(method.getParameterTypes()));
        }
    }
}
