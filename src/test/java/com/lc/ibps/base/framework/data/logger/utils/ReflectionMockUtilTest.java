/*
 * Checks that ReflectionMockUtil.mock fills a bean class by reflection, giving the named id
 * property a fresh id from UniqueIdUtil and every other property a fixed value chosen by its type.
 * Mocked is the bean being filled. It has one property of each type the assertions cover.
 */
package com.lc.ibps.base.framework.data.logger.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.id.snowflake.DefaultIdGenerator;

import java.util.Date;

import org.junit.Test;

public class ReflectionMockUtilTest {

	/**
	 * The properties span String, Integer, primitive long, primitive boolean, Date and Object, so
	 * the value mock picks for each type can be asserted separately.
	 */
	public static class Mocked {
		private String id;
		private String name;
		private Integer count;
		private long total;
		private boolean active;
		private Date created;
		private Object other;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Integer getCount() {
			return count;
		}

		public void setCount(Integer count) {
			this.count = count;
		}

		public long getTotal() {
			return total;
		}

		public void setTotal(long total) {
			this.total = total;
		}

		public boolean isActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		public Date getCreated() {
			return created;
		}

		public void setCreated(Date created) {
			this.created = created;
		}

		public Object getOther() {
			return other;
		}

		public void setOther(Object other) {
			this.other = other;
		}
	}

	@Test
	public void theIdComesFromUniqueIdUtilAndTheRestByType() throws Exception {
		// Installs a DefaultIdGenerator through an instance setter before any id is drawn, so the
		// static getUId calls below have a generator without a Spring context.
		new UniqueIdUtil().setIdGenerator(new DefaultIdGenerator());
		// Ids are drawn before and after mock to bracket the one mock took. For example, before
		// 100 and after 102 force the mocked id to be 101, which shows it came from the generator
		// and not from a constant.
		long before = UniqueIdUtil.getUId();
		Mocked mocked = (Mocked) ReflectionMockUtil.mock(Mocked.class, "id");
		long id = Long.parseLong(mocked.getId());
		assertTrue(before < id && id < UniqueIdUtil.getUId());
		assertEquals("string", mocked.getName());
		assertEquals(Integer.valueOf(1), mocked.getCount());
		assertEquals(1L, mocked.getTotal());
		assertEquals(true, mocked.isActive());
		assertNotNull(mocked.getCreated());
		// Object has no type-based value, so the test expects it to stay null.
		assertNull(mocked.getOther());
	}
}
