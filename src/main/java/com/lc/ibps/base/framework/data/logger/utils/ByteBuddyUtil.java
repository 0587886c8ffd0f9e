/*
 * Generates and loads classes at runtime with ByteBuddy: flat persistence classes built from a
 * list of field descriptions and tagged with table, Swagger and model annotations, and
 * Elasticsearch subclasses whose Document index name may carry a tenant suffix. Each builder
 * lazily returns an already defined class with the same name, and only otherwise defines a new one
 * and injects it into the system class loader. Separate helpers redefine an existing class in
 * place through the installed agent and write its bytecode to a folder. A few print helpers dump
 * declared fields and methods for inspection.
 */
package com.lc.ibps.base.framework.data.logger.utils;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.optional.Pair;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.data.logger.annotations.FieldList;
import com.lc.ibps.base.framework.data.logger.annotations.FieldObject;
import com.lc.ibps.base.framework.data.logger.annotations.ModelId;
import com.lc.ibps.base.framework.data.logger.annotations.Table;
import com.lc.ibps.base.framework.data.logger.entity.DynamicFieldInfo;
import com.lc.ibps.base.saas.context.TenantContext;

import io.swagger.annotations.ApiModelProperty;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javassist.CannotCompileException;
import javassist.NotFoundException;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.annotation.AnnotationDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.dynamic.loading.ClassReloadingStrategy;
import net.bytebuddy.matcher.ElementMatchers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.util.ClassUtils;

public class ByteBuddyUtil {
	private static final Logger logger = LoggerFactory.getLogger(ByteBuddyUtil.class);

	static {
		// Attaches the ByteBuddy agent once, when the class initializes, so that the
		// ClassReloadingStrategy.fromInstalledAgent() calls below can replace loaded class
		// definitions; any exception thrown here escapes the static initializer and leaves the
		// whole class unusable.
		net.bytebuddy.agent.ByteBuddyAgent.install();
	}

	/**
	 * 修改serialVersionUID，并生成class后再加载
	 * 
	 * @param clazz            待修改的clazz
	 * @param foldor           文件夹，最终会生成：${foldor}/${clazz.getName}.class
	 * @param serialVersionUid 要修改的值
	 * @return
	 */
	public static Class<?> modifyClassOfSerialVersionUID(Class<?> clazz, String foldor, long serialVersionUid) {
		// Both branches redefine the loaded class in place through the agent. The first branch
		// sets the constant value of the existing field, and the second asks ByteBuddy to declare
		// a serialVersionUID with the given value.
		DynamicType.Loaded<?> loaded = null;
		if (hasSerialVersionUID(clazz)) {
			loaded = new ByteBuddy().redefine(clazz).field(ElementMatchers.named("serialVersionUID"))
					.value(serialVersionUid).make()
					.load(ClassLoader.getSystemClassLoader(), ClassReloadingStrategy.fromInstalledAgent());
		} else {
			loaded = new ByteBuddy().redefine(clazz).serialVersionUid(serialVersionUid).make()
					.load(ClassLoader.getSystemClassLoader(), ClassReloadingStrategy.fromInstalledAgent());
		}
		try {
			// Writes the redefined bytecode below foldor; an IOException is rethrown unchecked,
			// after the in-place reload has already taken effect.
			loaded.saveIn(new File(foldor));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return loaded.getLoaded();
	}

	/**
	 * 保存class
	 * 
	 * @param clazz  要读取的字节码
	 * @param foldor 输出的文件夹，最终会生成：${foldor}/${clazz.getName}.class
	 */
	public static void saveClass(Class<?> clazz, String foldor) {
		// Redefines the class without changes only to get its bytecode, which also reloads it
		// through the agent before the save.
		DynamicType.Loaded<?> loaded = new ByteBuddy().redefine(clazz).make()
				.load(ClassLoader.getSystemClassLoader(), ClassReloadingStrategy.fromInstalledAgent());
		try {
			loaded.saveIn(new File(foldor));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * 判断是否含有serialVersionUID字段
	 * 
	 * @param clazz
	 * @return
	 */
	private static boolean hasSerialVersionUID(Class<? extends Object> clazz) {
		// Only fields declared on this class are checked, so a serialVersionUID inherited from a
		// superclass counts as absent.
		Field[] declaredFields = clazz.getDeclaredFields();
		for (Field field : declaredFields) {
			if (field.getName().equals("serialVersionUID")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 构建Po实体类
	 * 
	 * @param className                  类名
	 * @param pairSecondObject           传给createFieldAndMethodFunction的参数
	 * @param createFieldAndMethodFunction   创建字段和方法（返回是否成功及字段列表）
	 * @param tableName                  表名
	 * @param tableValue                 表注释
	 * @return
	 * @throws CannotCompileException 
	 * @throws NotFoundException 
	 * @throws LinkageError 
	 * @throws ClassNotFoundException 
	 */
	public static synchronized Class<?> createDynamicPoClass(String className, Object pairSecondObject,Function<Object,Pair<Boolean,List<DynamicFieldInfo>>> createFieldAndMethodFunction, String tableName, String tableValue) throws CannotCompileException, NotFoundException, LinkageError, ClassNotFoundException {
		// 1、加载类 （类不存在，在面向过程中，虚拟机会抛出异常）
		try {
			// Returns an existing class with this name, so repeated calls reuse the first
			// definition and the field function is not called again. Together with synchronized,
			// this keeps two callers from injecting the same name twice, which would fail with a
			// LinkageError.
			return ClassUtils.forName(className, null);
		} catch (ClassNotFoundException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Class [{}] cannot found!", className);
			}
		}

		// 2、加载失败，使用ByteBuddy生成类
		if (logger.isDebugEnabled()) {
			logger.debug("Creating class [{}] by javassist.", className);
		}

		// 3、构造类
		// 3.1、获取要构造的字段
		Pair<Boolean,List<DynamicFieldInfo>> pair = createFieldAndMethodFunction.apply(pairSecondObject);
		// Fails with the class name in the message when the function reports failure or returns no
		// fields, so an empty class is never defined.
		if (!pair.getFirst() || BeanUtils.isEmpty(pair.getSecond())) {
			throw new BaseException(StateEnum.ERROR_SYSTEM_CLASS_CREATE_FAILED.getCode(), String.format(StateEnum.ERROR_SYSTEM_CLASS_CREATE_FAILED.getText(), className), className);
		}
		// The Table annotation carries the given table name and comment on the type itself.
		DynamicType.Builder<Object> dynamicPoClassBuilder =createDynamicPoClass(className).annotateType(createTableAnnotation(tableName, tableValue));
		List<DynamicFieldInfo> dynamicFieldInfos = pair.getSecond();
		for (DynamicFieldInfo dynamicFieldInfo : dynamicFieldInfos) {
			List<AnnotationDescription> annotations = new ArrayList<>();
			// Every generated property gets an ApiModelProperty annotation, whichever branch below
			// it takes.
			annotations.add(createSwaggerAnnotation(dynamicFieldInfo.getSwaggerValue()));
			// 时间类型暂时按字符串处理
			if ("java.util.Date".equals(dynamicFieldInfo.getFieldClassName())) {
				// This changes the caller's DynamicFieldInfo in place. The renamed type is what
				// the last branch resolves by name.
				dynamicFieldInfo.setFieldClassName("java.lang.String");
			}
			// A non-list field with a model id becomes a property typed by getClazz(), marked with
			// ModelId and FieldObject. defineProperty adds the field together with its getter and
			// setter.
			if (!dynamicFieldInfo.isList() && StringUtil.isNotBlank(dynamicFieldInfo.getModelIdValue())) {
				// 此时为：对象
				annotations.add(createModelIdAnnotation(dynamicFieldInfo.getModelIdValue()));
				annotations.add(createFieldObjectAnnotation());
				dynamicPoClassBuilder = dynamicPoClassBuilder.defineProperty(dynamicFieldInfo.getFieldName(), dynamicFieldInfo.getClazz()).annotateField(annotations.toArray(new AnnotationDescription[0]));
			}else if(dynamicFieldInfo.isList() && StringUtil.isNotBlank(dynamicFieldInfo.getModelIdValue())){
				// 此时为：非基本类型的list
				annotations.add(createModelIdAnnotation(dynamicFieldInfo.getModelIdValue()));
				annotations.add(createFieldListAnnotation());
				// A parameterized List<clazz> keeps the element type in the generic signature of
				// the field and its accessors.
				TypeDescription.Generic generic = TypeDescription.Generic.Builder.parameterizedType(List.class,dynamicFieldInfo.getClazz()).build();
				dynamicPoClassBuilder = dynamicPoClassBuilder.defineProperty(dynamicFieldInfo.getFieldName(), generic).annotateField(annotations.toArray(new AnnotationDescription[0]));
			}else {
				// Every other case ends here, including a list with a blank model id. The type is
				// resolved from the class name, so an unknown name throws ClassNotFoundException
				// and no class is defined.
				dynamicPoClassBuilder = dynamicPoClassBuilder.defineProperty(dynamicFieldInfo.getFieldName(), ClassUtils.forName(dynamicFieldInfo.getFieldClassName(), null)).annotateField(annotations.toArray(new AnnotationDescription[0]));
			}
		}
		// 3.3、加载并返回
		return  loadClass(dynamicPoClassBuilder);
	}
	
	/**
	 * 构建ElasticSearch的继承PO类（该继承类中的属性、方法均与父类一致，只是加上了ES的租户标识）
	 * 
	 * @param superClass                   父类（须带Document注解）
	 * @return
	 * @throws CannotCompileException
	 * @throws NotFoundException
	 * @throws LinkageError
	 * @throws ClassNotFoundException
	 */
	public static synchronized Class<?> createElasticsearchDynamicSubPoClass(Class<?> superClass) throws CannotCompileException,
			NotFoundException, LinkageError, ClassNotFoundException {
		// The name, and so the cached lookup below, differs per tenant when the tenant suffix
		// applies. Each tenant then gets its own subclass of superClass, defined with the same
		// name rules and loaded by injection like the PO classes.
		String className = createElasticsearchDynamicSubPoClassName(superClass);
		// 1、加载类 （类不存在，在面向过程中，虚拟机会抛出异常）
		try {
			return ClassUtils.forName(className, null);
		} catch (ClassNotFoundException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Class [{}] cannot found!", className);
			}
		}

		// 2、加载失败，使用ByteBuddy生成类
		if (logger.isDebugEnabled()) {
			logger.debug("Creating class [{}] by javassist.", className);
		}
		// 3、构造类
		DynamicType.Builder<?> dynamicPoClassBuilder = new ByteBuddy().subclass(superClass).name(className).annotateType(createDocumentAnnotationDescription(superClass));
		// 3.2、加载并返回
		return dynamicPoClassBuilder.make().load(ClassLoader.getSystemClassLoader(),ClassLoadingStrategy.Default.INJECTION).getLoaded();
	}
	
	
	/**
	 * 构建带租户标识的ES类
	 * @param clazz
	 * @return
	 */
	private static String createElasticsearchDynamicSubPoClassName(Class<?> clazz) {
		// The suffix is added only if db.tenant.enabled is true, the tenant is not "-999" and
		// neither ignore flag is set. With class com.a.LogPo and tenant t1, the suffix is appended
		// straight to the canonical name, with no separator, giving com.a.LogPot1.
		String tenantId = TenantContext.getCurrentTenantId();
		// 假如开启多租户则增加租户后缀
    	if (AppUtil.getProperty("db.tenant.enabled", Boolean.class, false)) {
    		// 若当前租户ID为-999则不加后缀
    		if ((!TenantContext.getCurrentTenantId().equals("-999")) && !TenantContext.isIgnoreAll() && !TenantContext.isIgnoreOne()) {
    			return StringUtil.build(clazz.getCanonicalName(),tenantId);
    		}
    	}
    	// With tenancy off, or the tenant excluded, the subclass keeps the superclass's canonical
    	// name.
    	return clazz.getCanonicalName();
	}

	/**
	 * 创建注解Document的key/value
	 * @param clazz 带Document注解的类
	 * @return
	 */
	private static AnnotationDescription createDocumentAnnotationDescription(Class<?> clazz) {
		// A superclass without Document cannot yield an index name, so it is rejected before any
		// class is built.
		Document document = clazz.getAnnotation(Document.class);
		if (Objects.isNull(document)) {
			throw new BaseException(StateEnum.ERROR_SYSTEM_HASNT_ANNOTATION_OF_DOCUMENT.getCode(),String.format(StateEnum.ERROR_SYSTEM_HASNT_ANNOTATION_OF_DOCUMENT.getText(), clazz.getCanonicalName()),clazz.getCanonicalName());
		}
		// indexName和type属性是一样的
		String indexName = document.indexName();
		
		String tenantId = TenantContext.getCurrentTenantId();
		// 假如开启多租户则增加租户后缀
    	if (AppUtil.getProperty("db.tenant.enabled", Boolean.class, false)) {
    		// 若当前租户ID为-999则不加后缀
    		if ((!TenantContext.getCurrentTenantId().equals("-999")) && !TenantContext.isIgnoreAll() && !TenantContext.isIgnoreOne()) {
    			// Uses the same conditions as the class name, but with an underscore: index log
    			// and tenant t1 give log_t1.
    			indexName = StringUtil.build(indexName,"_", tenantId);
    		}
    	}
		
		// Only indexName, type, shards and replicas are copied over. Any other Document attribute
		// on the superclass falls back to its annotation default in the subclass.
		return AnnotationDescription.Builder.ofType(Document.class)
				.define("indexName", indexName).define("type", indexName)
				.define("shards", document.shards()).define("replicas", document.replicas()).build();
	}

	/**
	 * 创建ByteBuddy的定义
	 * 
	 * @param className
	 * @return
	 * @throws CannotCompileException
	 */
	private static DynamicType.Builder<Object> createDynamicPoClass(String className) throws CannotCompileException {
		// A plain Object subclass under the exact requested name, to which the caller adds type
		// annotations and properties.
		return new ByteBuddy().subclass(Object.class)
				.name(className);
	}
	
	/**
	 * 加载类
	 * 
	 * @param dynamicPoClassBuilder
	 * @return
	 */
	private static Class<?> loadClass(DynamicType.Builder<Object> dynamicPoClassBuilder) {
		// Injection defines the class directly in the system class loader, so later lookups by
		// name from that loader find it.
		return dynamicPoClassBuilder.make()
				.load(ClassLoader.getSystemClassLoader(), ClassLoadingStrategy.Default.INJECTION).getLoaded();
	}

	/**
	 * 创建表注解
	 * 
	 * @param tableName  表名
	 * @param tableValue 表注释
	 * @return
	 */
	private static AnnotationDescription createTableAnnotation(String tableName, String tableValue) {
		// Table carries both the table name and its comment.
		return AnnotationDescription.Builder.ofType(Table.class)
				.define("name", tableName).define("value", tableValue).build();
	}

	/**
	 * 创建字段对象
	 * 
	 * @return
	 */
	private static AnnotationDescription createFieldObjectAnnotation() {
		// A marker annotation with no attributes, used for single-object model fields.
		return AnnotationDescription.Builder.ofType(FieldObject.class)
				.build();
	}
	
	/**
	 * 创建字段列表
	 * 
	 * @return
	 */
	private static AnnotationDescription createFieldListAnnotation() {
		// A marker annotation with no attributes, used for list fields that refer to a model.
		return AnnotationDescription.Builder.ofType(FieldList.class)
				.build();
	}

	/**
	 * 创建swagger字段
	 * 
	 * @return
	 */
	private static AnnotationDescription createSwaggerAnnotation(String swaggerValue) {
		// The text becomes the ApiModelProperty value of the field.
		return AnnotationDescription.Builder.ofType(ApiModelProperty.class)
				.define("value", swaggerValue).build();
	}
	
	/**
	 * 创建模型编码字段
	 * 
	 * @return
	 */
	private static AnnotationDescription createModelIdAnnotation(String modelIdValue) {
		// The model id value is stored on the field for model-typed properties.
		return AnnotationDescription.Builder.ofType(ModelId.class)
				.define("value", modelIdValue).build();
	}

	/**
	 * 打印类的属性和方法
	 * @param clazz
	 */
	public static void printClassInfo(Class<?> clazz) {
		// Only members declared on this class are listed, not inherited ones. Each method goes to
		// the logger and is also printed to standard output.
		logger.info("------------属性列表------------");
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			logger.info("{} -> {}", field.getName(), field.getType());
		}

		logger.info("------------方法列表------------");
		Method[] methods = clazz.getDeclaredMethods();
		for (Method method : methods) {
			logger.info("{} -> {} ({})", method.getName(), method.getReturnType(),
					Arrays.toString(method.getParameterTypes()));
			System.out.println(method.getReturnType() + "\t" + method.getName() + "\t"
					+ Arrays.toString(method.getParameterTypes()));
		}
	}

	/**
	 * Builds a sample class with id, name and a List<Object> property, then subclasses it under a
	 * second name to show what a subclass inherits.
	 */
	public static void main(String[] args) throws CannotCompileException, NotFoundException, IOException {
		TypeDescription.Generic generic = TypeDescription.Generic.Builder.parameterizedType(List.class, Object.class).build();
		DynamicType.Builder<Object> dynamicPoClassBuilder = new ByteBuddy().subclass(Object.class)
				.name("com.lc.ibps.TestDynamicPo").annotateType(createTableAnnotation("test", "测试"));
		dynamicPoClassBuilder = dynamicPoClassBuilder.defineProperty("id", String.class).annotateField(createSwaggerAnnotation("主键"));
		dynamicPoClassBuilder = dynamicPoClassBuilder.defineProperty("name", String.class).annotateField(createSwaggerAnnotation("名称"));
		dynamicPoClassBuilder = dynamicPoClassBuilder.defineProperty("list",generic);
		// 3.2、构造并加载
		DynamicType.Unloaded<Object> dynamicPoClass = dynamicPoClassBuilder.make();
		Class<?> clazz = dynamicPoClass.load(ClassLoader.getSystemClassLoader(),ClassLoadingStrategy.Default.INJECTION).getLoaded();
		printClazzInfo(clazz);
		System.out.println("-------------------重新修改class并生成另一个class---------------------");
		// The second class extends the generated one, so its own field list is empty and the
		// fields show up in the inherited section of printClazzInfo.
		DynamicType.Builder<?> redynamicPoClassBuilder = new ByteBuddy().subclass(clazz);
		Class<?> clazz1 = redynamicPoClassBuilder.name("com.lc.ibps.TestDynamicPo1").annotateType(createTableAnnotation("test1", "测试1")).make().load(ClassLoader.getSystemClassLoader(), ClassLoadingStrategy.Default.INJECTION).getLoaded();
		printClazzInfo(clazz1);
	}

	/**
	 * Prints the class's own declared members and those of its direct superclass only, one level
	 * up, with no further ancestors.
	 */
	private static void printClazzInfo(Class<?> clazz) {
		System.out.println("------------类信息------------");
		System.out.println(clazz.getCanonicalName());
		System.out.println(clazz);
		System.out.println(clazz.getClassLoader());
		System.out.println("------------自身属性列表------------");
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			System.out.println(field.getType() + "\t" + field.getName());
		}
		System.out.println("------------继承属性列表------------");
		Field[] superFields = clazz.getSuperclass().getDeclaredFields();
		for (Field field : superFields) {
			System.out.println(field.getType() + "\t" + field.getName());
		}
		System.out.println("------------自身方法列表------------");
		Method[] methods = clazz.getDeclaredMethods();
		for (Method method : methods) {
			System.out.println(method.getReturnType() + "\t" + method.getName() + "\t"
					+ Arrays.toString(method.getParameterTypes()));
		}
		System.out.println("------------继承方法列表------------");
		Method[] superMethods = clazz.getSuperclass().getDeclaredMethods();
		for (Method method : superMethods) {
			System.out.println(method.getReturnType() + "\t" + method.getName() + "\t"
					+ Arrays.toString(method.getParameterTypes()));
		}
	}
}
