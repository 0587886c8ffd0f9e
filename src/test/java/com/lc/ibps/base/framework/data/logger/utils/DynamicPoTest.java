package com.lc.ibps.base.framework.data.logger.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.optional.Pair;
import com.lc.ibps.base.framework.data.logger.Order;
import com.lc.ibps.base.framework.data.logger.annotations.FieldList;
import com.lc.ibps.base.framework.data.logger.annotations.FieldObject;
import com.lc.ibps.base.framework.data.logger.annotations.ModelId;
import com.lc.ibps.base.framework.data.logger.annotations.Table;
import com.lc.ibps.base.framework.data.logger.entity.CompareChangeResult;
import com.lc.ibps.base.framework.data.logger.entity.DynamicFieldInfo;
import com.lc.ibps.base.saas.context.TenantContext;

import io.swagger.annotations.ApiModelProperty;

import java.io.File;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

import javassist.ClassPool;
import javassist.CtClass;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.data.elasticsearch.annotations.Document;

public class DynamicPoTest {

	@Document(indexName = "orders", type = "orders", shards = 2)
	public static class EsOrder {
	}

	public static class Plain {
	}

	public static class Serial implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	private static Function<Pair<CtClass, Object>, Boolean> fields(String... names) {
		return pair -> {
			try {
				for (String name : names) {
					JavassistUtil.createNormalField(pair.getFirst(), "String", name, name + "-label");
				}
				return true;
			} catch (Exception e) {
				return false;
			}
		};
	}

	@Test
	public void javassistBuildsAPoClassThatCanBeDiffed() throws Exception {
		String pkg = "com.lc.ibps.test.javassist.";
		Function<Pair<CtClass, Object>, Boolean> order = pair -> {
			try {
				CtClass po = pair.getFirst();
				JavassistUtil.createNormalField(po, "String", "id", "主键");
				JavassistUtil.createNormalField(po, "java.util.Date", "created", "创建时间");
				JavassistUtil.createObjectField(po, pkg + "Address", "Address", null, fields("id", "city"), "t_address", "地址", "id", "address", "地址");
				JavassistUtil.createListField(po, pkg + "Line", pkg + "Line", null, fields("id", "qty"), "t_line", "明细", "id", "lines", "明细");
				return true;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
		Class<?> clazz = JavassistUtil.createDynamicPoClass(null, pkg + "Order", null, order, "t_order", "订单");

		assertEquals("t_order", clazz.getAnnotation(Table.class).name());
		assertEquals("主键", clazz.getDeclaredField("id").getAnnotation(ApiModelProperty.class).value());
		assertEquals("yyyy-MM-dd HH:mm:ss", clazz.getDeclaredField("created").getAnnotation(JsonFormat.class).pattern());
		Field address = clazz.getDeclaredField("address");
		assertTrue(address.isAnnotationPresent(FieldObject.class));
		assertEquals("id", address.getAnnotation(ModelId.class).value());
		assertEquals(pkg + "Address", address.getType().getName());
		assertTrue(clazz.getDeclaredField("lines").isAnnotationPresent(FieldList.class));
		assertEquals("java.util.List<" + pkg + "Line>", clazz.getDeclaredField("lines").getGenericType().getTypeName());

		Class<?> line = Class.forName(pkg + "Line");
		Object before = po(clazz, "id", "o1", "lines", Arrays.asList(po(line, "id", "l1", "qty", "1")));
		Object after = po(clazz, "id", "o1", "lines", Arrays.asList(po(line, "id", "l1", "qty", "2"), po(line, "id", "l2", "qty", "3")));
		List<String> rows = new ArrayList<>();
		for (CompareChangeResult row : DataLogUtil.compareEntity("id", before, after, true)) {
			rows.add(row.getChildTab() + "." + row.getChangeField() + "=" + row.getChangeFieldNewValue() + " " + row.getChangeType());
		}
		Collections.sort(rows);
		assertEquals("[t_line.id=l2 create, t_line.qty=2 update, t_line.qty=3 create]", rows.toString());

		assertSame(clazz, JavassistUtil.createDynamicPoClass(null, pkg + "Order", null, order, "t_order", "订单"));
		try {
			JavassistUtil.createDynamicPoClass(null, pkg + "Refused", null, pair -> false, "t", "t");
			fail();
		} catch (BaseException e) {
			assertEquals(StateEnum.ERROR_SYSTEM_CLASS_CREATE_FAILED.getCode(), e.getCode());
		}
	}

	@Test
	public void javassistFindsTheServicesTypesAndDefinesTheClassAgainForAnotherLoader() throws Exception {
		String name = "com.lc.ibps.test.javassist.OrderHolder";
		Function<Pair<CtClass, Object>, Boolean> holder = pair -> {
			try {
				JavassistUtil.createNormalField(pair.getFirst(), Order.class.getName(), "order", "订单");
				return true;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
		CtClass parent = new ClassPool(false).makeClass("com.lc.ibps.test.javassist.Parent");
		ClassLoader original = Thread.currentThread().getContextClassLoader();
		try (URLClassLoader first = new URLClassLoader(new URL[0], original); URLClassLoader second = new URLClassLoader(new URL[0], original)) {
			Thread.currentThread().setContextClassLoader(first);
			assertEquals(Order.class, JavassistUtil.createDynamicPoClass(parent, name, null, holder, "t", "t").getDeclaredField("order").getType());
			Thread.currentThread().setContextClassLoader(second);
			Class<?> again = JavassistUtil.createDynamicPoClass(parent, name, null, holder, "t", "t");
			assertSame(second, again.getClassLoader());
			assertEquals(Order.class, again.getDeclaredField("order").getType());
		} finally {
			Thread.currentThread().setContextClassLoader(original);
		}
	}

	@Test
	public void threadsAskingAtOnceForANewClassAllGetIt() throws Exception {
		List<DynamicFieldInfo> infos = Arrays.asList(info("id", "java.lang.String", null, false, null));
		ExecutorService threads = Executors.newFixedThreadPool(8);
		try {
			for (int round = 0; round < 5; round++) {
				String pkg = "com.lc.ibps.test.concurrent" + round + ".";
				CyclicBarrier start = new CyclicBarrier(8);
				List<Future<List<Class<?>>>> results = new ArrayList<>();
				for (int i = 0; i < 8; i++) {
					results.add(threads.submit(() -> {
						start.await();
						return Arrays.asList(ByteBuddyUtil.createDynamicPoClass(pkg + "ByteBuddyPo", null, input -> Pair.of(true, infos), "t", "t"),
								JavassistUtil.createDynamicPoClass(null, pkg + "JavassistPo", null, fields("id"), "t", "t"));
					}));
				}
				for (Future<List<Class<?>>> result : results) {
					assertEquals(results.get(0).get(), result.get());
				}
			}
		} finally {
			threads.shutdown();
		}
	}

	@Test
	public void byteBuddyBuildsAPoClassFromFieldInfos() throws Exception {
		List<DynamicFieldInfo> infos = Arrays.asList(info("id", "java.lang.String", null, false, null), info("created", "java.util.Date", null, false, null),
				info("address", null, "id", false, Order.Address.class), info("lines", null, "id", true, Order.Line.class));
		Class<?> clazz = ByteBuddyUtil.createDynamicPoClass("com.lc.ibps.test.bytebuddy.Order", null, input -> Pair.of(true, infos), "t_order", "订单");

		assertEquals("订单", clazz.getAnnotation(Table.class).value());
		assertEquals("id-label", clazz.getDeclaredField("id").getAnnotation(ApiModelProperty.class).value());
		assertEquals(String.class, clazz.getDeclaredField("created").getType());
		assertEquals(Order.Address.class, clazz.getMethod("getAddress").getReturnType());
		assertTrue(clazz.getDeclaredField("address").isAnnotationPresent(FieldObject.class));
		Field lines = clazz.getDeclaredField("lines");
		assertTrue(lines.isAnnotationPresent(FieldList.class));
		assertEquals("java.util.List<" + Order.Line.class.getName() + ">", lines.getGenericType().getTypeName());

		try {
			ByteBuddyUtil.createDynamicPoClass("com.lc.ibps.test.bytebuddy.Empty", null, input -> Pair.of(true, Collections.emptyList()), "t", "t");
			fail();
		} catch (BaseException e) {
			assertEquals(StateEnum.ERROR_SYSTEM_CLASS_CREATE_FAILED.getCode(), e.getCode());
		}
	}

	@Test
	public void elasticsearchSubClassesCarryTheTenant() throws Exception {
		assertSame(EsOrder.class, ByteBuddyUtil.createElasticsearchDynamicSubPoClass(EsOrder.class));

		GenericApplicationContext tenantEnabled = new GenericApplicationContext();
		tenantEnabled.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Collections.singletonMap("db.tenant.enabled", "true")));
		tenantEnabled.refresh();
		AppUtil appUtil = new AppUtil();
		appUtil.setApplicationContext(tenantEnabled);
		try {
			TenantContext.setTenantId("-999");
			assertSame(EsOrder.class, ByteBuddyUtil.createElasticsearchDynamicSubPoClass(EsOrder.class));

			TenantContext.setTenantId("t9");
			Class<?> sub = ByteBuddyUtil.createElasticsearchDynamicSubPoClass(EsOrder.class);
			assertEquals(EsOrder.class.getCanonicalName() + "t9", sub.getName());
			assertSame(EsOrder.class, sub.getSuperclass());
			Document document = sub.getAnnotation(Document.class);
			assertEquals("orders_t9", document.indexName());
			assertEquals(2, document.shards());
			try {
				ByteBuddyUtil.createElasticsearchDynamicSubPoClass(Plain.class);
				fail();
			} catch (BaseException e) {
				assertEquals(StateEnum.ERROR_SYSTEM_HASNT_ANNOTATION_OF_DOCUMENT.getCode(), e.getCode());
			}
		} finally {
			TenantContext.clear();
			appUtil.destroy();
			tenantEnabled.close();
		}
	}

	@Test
	public void classFilesAreWrittenUnderTheFolderGiven() throws Exception {
		File folder = Files.createTempDirectory("classes").toFile();
		ByteBuddyUtil.modifyClassOfSerialVersionUID(Serial.class, folder.getPath(), 42L);
		try (URLClassLoader loader = new URLClassLoader(new URL[] { folder.toURI().toURL() }, null)) {
			Field uid = loader.loadClass(Serial.class.getName()).getDeclaredField("serialVersionUID");
			uid.setAccessible(true);
			assertEquals(42L, uid.getLong(null));
		}
		ByteBuddyUtil.saveClass(Plain.class, folder.getPath());
		assertTrue(new File(folder, Plain.class.getName().replace('.', '/') + ".class").isFile());

		File blocked = Files.createTempDirectory("blocked").toFile();
		for (Class<?> clazz : new Class<?>[] { Plain.class, Serial.class }) {
			new File(blocked, clazz.getName().replace('.', '/') + ".class").mkdirs();
		}
		try {
			ByteBuddyUtil.saveClass(Plain.class, blocked.getPath());
			fail();
		} catch (UncheckedIOException expected) {
		}
		try {
			ByteBuddyUtil.modifyClassOfSerialVersionUID(Serial.class, blocked.getPath(), 43L);
			fail();
		} catch (UncheckedIOException expected) {
		}
	}

	private static DynamicFieldInfo info(String name, String className, String modelId, boolean list, Class<?> clazz) {
		DynamicFieldInfo info = new DynamicFieldInfo();
		info.setFieldName(name);
		info.setFieldClassName(className);
		info.setSwaggerValue(name + "-label");
		info.setModelIdValue(modelId);
		info.setList(list);
		info.setClazz(clazz);
		return info;
	}

	private static Object po(Class<?> clazz, Object... values) throws Exception {
		Object po = clazz.getDeclaredConstructor().newInstance();
		for (int i = 0; i < values.length; i += 2) {
			Field field = clazz.getDeclaredField((String) values[i]);
			field.setAccessible(true);
			field.set(po, values[i + 1]);
		}
		return po;
	}
}
