/*
 * Checks that BaseTestCase rolls each test back. H2 supplies an embedded database holding an item
 * table, plus a transaction manager over it. insertsARow sees its own row inside the transaction,
 * and theRowIsGone, which runs once the transaction has ended, expects the table to be empty.
 */
package com.lc.ibps.base.framework.test;

import static org.junit.Assert.assertEquals;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.transaction.AfterTransaction;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * A service's test on BaseTestCase: each test runs in a transaction that is rolled back.
 */
@ContextConfiguration(classes = RolledBackTest.H2.class)
public class RolledBackTest extends BaseTestCase {

	public static class H2 {
		@Bean
		public DataSource dataSource() {
			// A unique name gives each context its own database. The table is created here, before
			// any test's transaction begins.
			DataSource dataSource = new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).generateUniqueName(true).build();
			new JdbcTemplate(dataSource).execute("create table item (id int primary key)");
			return dataSource;
		}

		@Bean
		public PlatformTransactionManager transactionManager(DataSource dataSource) {
			return new DataSourceTransactionManager(dataSource);
		}
	}

	@Test
	public void insertsARow() {
		jdbcTemplate.update("insert into item (id) values (1)");
		assertEquals(1, countRowsInTable("item"));
	}

	/**
	 * Runs after the rollback, outside the transaction, so a count of 0 proves the insert was
	 * undone.
	 */
	@AfterTransaction
	public void theRowIsGone() {
		assertEquals(0, countRowsInTable("item"));
	}
}
