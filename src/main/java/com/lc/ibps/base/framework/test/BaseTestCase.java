/*
 * Base class for Spring-backed JUnit 4 tests, where each test runs in a transaction rolled back
 * afterward, so database changes do not persist between tests.
 */
package com.lc.ibps.base.framework.test;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.test.annotation.Rollback;
import org.springframework.test.context.junit4.AbstractTransactionalJUnit4SpringContextTests;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

@RunWith(SpringJUnit4ClassRunner.class)
@Rollback
@Transactional
public class BaseTestCase extends AbstractTransactionalJUnit4SpringContextTests {
	/**
	 * getClass() returns the concrete subclass, so log output is named after the actual test
	 * class.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	@Test
	public void test() {

	}
}
