package com.lc.ibps.base.framework.data.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.framework.data.logger.Order.Address;
import com.lc.ibps.base.framework.data.logger.Order.Line;
import com.lc.ibps.base.framework.data.logger.entity.CompareChangeResult;
import com.lc.ibps.base.framework.data.logger.utils.DataLogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class DataLogUtilTest {

	private static final Date JAN = date("2024-01-02 03:04:05");
	private static final Date FEB = date("2024-02-03 04:05:06");

	@Test
	public void createListsEveryNonEmptyFieldWithItsLabel() {
		List<CompareChangeResult> rows = DataLogUtil.compareEntity("id", null, new Order("o1", "first", JAN, new Address("a1", "X")), false);
		assertEquals("[created|N/A|N/A|2024-01-02 03:04:05|create, id|主键|N/A|o1|create, name|名称|N/A|first|create]", describe(rows));
		for (CompareChangeResult row : rows) {
			assertEquals("o1", row.getChangeId());
			assertEquals("t_order", row.getTab());
			assertEquals("订单", row.getTabName());
			assertNull(row.getChildTab());
		}
	}

	@Test
	public void updateListsOnlyTheChangedFields() {
		List<CompareChangeResult> rows = DataLogUtil.compareEntity("id", new Order("o1", "first", JAN, null), new Order("o1", "first", FEB, null), false);
		assertEquals("[created|N/A|2024-01-02 03:04:05|2024-02-03 04:05:06|update]", describe(rows));
		assertEquals("[name|名称||second|create]", describe(DataLogUtil.compareEntity("id", new Order("o1", "", JAN, null), new Order("o1", "second", JAN, null), false)));
	}

	@Test
	public void deleteGivesOneRowWithTheUniqueValue() {
		List<CompareChangeResult> rows = DataLogUtil.compareEntity("id", new Order("o1", "first", JAN, null), null, true);
		assertEquals("[id|主键|o1|N/A|delete]", describe(rows));
		assertEquals("o1", DataLogUtil.getPrimaryValue("id", new Order("o1", "first", JAN, null)));
		assertEquals("", DataLogUtil.getPrimaryValue("id", null));
	}

	@Test
	public void subObjectsAndListsAreComparedByTheirIds() {
		Order before = new Order("o1", "first", JAN, new Address("a1", "X"), new Line("l1", 1), new Line("l2", 2));
		Order after = new Order("o1", "first", JAN, new Address("a1", "Y"), new Line("l2", 3), new Line("l3", 4));
		List<CompareChangeResult> rows = DataLogUtil.compareEntity("id", before, after, true);
		assertEquals("[city|N/A|X|Y|update, id|N/A|N/A|l3|create, id|N/A|l1|N/A|delete, qty|N/A|2|3|update, qty|N/A|N/A|4|create]", describe(rows));
		for (CompareChangeResult row : rows) {
			assertEquals("o1", row.getChangeId());
			assertEquals("t_order", row.getTab());
		}
		CompareChangeResult city = rows.stream().filter(r -> "city".equals(r.getChangeField())).findFirst().get();
		assertEquals("t_address", city.getChildTab());
		assertEquals("地址", city.getChildTabName());
		assertEquals("a1", city.getCurrentChangeId());

		List<CompareChangeResult> created = DataLogUtil.compareEntity("id", null, after, true);
		assertEquals(9, created.size());
		assertEquals(4, created.stream().filter(r -> "t_line".equals(r.getChildTab())).count());
		assertEquals("[city|N/A|N/A|Y|create]", describe(filter(created, "city")));
	}

	@Test
	public void badUniqueFieldsAndMismatchedObjectsAreRefused() {
		Order order = new Order("o1", "first", JAN, null);
		expectCode(StateEnum.ERROR_SYSTEM_CHECK_FIELDS_AND_REENTER, () -> DataLogUtil.compareEntity("missing", null, order, false));
		expectCode(StateEnum.ERROR_SYSTEM_CHECK_FIELDS_AND_REENTER, () -> DataLogUtil.getPrimaryValue("missing", order));
		expectCode(StateEnum.ERROR_LOG_CANNOT_COMPARE, () -> DataLogUtil.compareEntity("id", order, new Address("o1", "X"), false));
	}

	@Test
	public void aRowIsWrittenAsJson() throws Exception {
		CompareChangeResult row = DataLogUtil.compareEntity("id", new Order("o1", "first", JAN, null), null, false).get(0);
		JsonNode json = new ObjectMapper().readTree(row.toJsonString());
		assertEquals("o1", json.get("changeId").asText());
		assertEquals("delete", json.get("changeType").asText());
		assertEquals("删除", json.get("changeTypeName").asText());
		assertEquals("N/A", json.get("changeFieldNewValue").asText());
	}

	private static List<CompareChangeResult> filter(List<CompareChangeResult> rows, String field) {
		List<CompareChangeResult> found = new ArrayList<>();
		rows.stream().filter(r -> field.equals(r.getChangeField())).forEach(found::add);
		return found;
	}

	/** field|label|old|new|type of each row, sorted. */
	private static String describe(List<CompareChangeResult> rows) {
		List<String> described = new ArrayList<>();
		for (CompareChangeResult r : rows) {
			described.add(r.getChangeField() + "|" + r.getChangeFieldChinese() + "|" + r.getChangeFieldOldValue() + "|" + r.getChangeFieldNewValue() + "|" + r.getChangeType());
		}
		Collections.sort(described);
		return described.toString();
	}

	private static void expectCode(StateEnum state, Runnable call) {
		try {
			call.run();
			fail();
		} catch (BaseException e) {
			assertEquals(state.getCode(), e.getCode());
		}
	}

	private static Date date(String text) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
