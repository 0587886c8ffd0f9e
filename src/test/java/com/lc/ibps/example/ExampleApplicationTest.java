/*
 * Runs ExampleApplication.main with System.out captured, then checks the printed lines for three
 * numeric ids, the two task results and the data log entry.
 */
package com.lc.ibps.example;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ExampleApplicationTest {

	@Test
	public void theExamplePrintsWhatItDid() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			ExampleApplication.main(new String[] { "--spring.main.banner-mode=off" });
		} finally {
			// Restoring stdout in the finally block keeps later tests' output even if main throws.
			System.setOut(out);
		}
		String text = printed.toString("UTF-8");
		// (?s) lets .* match across line breaks.
		assertTrue(text, text.matches("(?s).*Ids: \\d+, \\d+, \\d+\n.*"));
		assertTrue(text, text.contains("Tasks ok: true, results: {sum=3, thread=executor-service-thread-pool-default-ibps-example"));
		assertTrue(text, text.contains("Data log of 1: [{\"changeId\":\"1\""));
	}
}
