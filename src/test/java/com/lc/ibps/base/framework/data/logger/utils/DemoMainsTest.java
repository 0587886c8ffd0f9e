package com.lc.ibps.base.framework.data.logger.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.util.StreamUtils;

/**
 * Each demo main runs in a JVM of its own, as its README command runs it.
 */
public class DemoMainsTest {

	@Test
	public void javassistMainPrintsItsClass() throws Exception {
		String out = run(JavassistUtil.class);
		assertTrue(out, out.contains("class com.lc.ibps.TestDynamicPo"));
		assertTrue(out, out.contains("class java.lang.String\tmingCheng"));
		assertTrue(out, out.contains("void\tsetMingCheng\t[class java.lang.String]"));
	}

	@Test
	public void byteBuddyMainPrintsBothClasses() throws Exception {
		String out = run(ByteBuddyUtil.class);
		assertTrue(out, out.contains("com.lc.ibps.TestDynamicPo\n"));
		assertTrue(out, out.contains("com.lc.ibps.TestDynamicPo1\n"));
		assertTrue(out, out.contains("interface java.util.List\tgetList\t[]"));
	}

	private static String run(Class<?> main) throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), main.getName())
				.redirectErrorStream(true).start();
		String out = StreamUtils.copyToString(process.getInputStream(), StandardCharsets.UTF_8);
		assertEquals(out, 0, process.waitFor());
		return out;
	}
}
