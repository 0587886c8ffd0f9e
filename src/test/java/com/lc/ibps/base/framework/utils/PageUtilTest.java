/*
 * Tests PageUtil.buildList, which cuts one page out of a list from a page number, a page size and
 * a total, and returns a PageList that carries the PageResult it was given.
 */
package com.lc.ibps.base.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PageUtilTest {

	private static final List<Integer> TEN = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);

	@Test
	public void aPageIsCutFromTheCollection() {
		// Page 2 of size 3 starts at index 3 and gives 4, 5, 6. Page 4 starts at index 9, so only
		// 10 remains.
		PageResult second = new PageResult(2, 3, 10);
		List<Integer> page = PageUtil.buildList(TEN, second);
		assertEquals(Arrays.asList(4, 5, 6), page);
		assertSame(second, ((PageList<Integer>) page).getPageResult());
		assertEquals(Arrays.asList(10), PageUtil.buildList(TEN, 4, 3, 10));
	}

	@Test
	public void pastTheEndOrEmptyGivesAnEmptyPage() {
		// Page 5 of size 3 would start at index 12 and page 6 of size 2 at index 10, both at or
		// past the 10 items, so each page is empty.
		assertEquals(Collections.emptyList(), PageUtil.buildList(TEN, 5, 3, 10));
		assertEquals(Collections.emptyList(), PageUtil.buildList(TEN, 6, 2, 10));
		PageResult first = new PageResult(1, 3, 0);
		List<Integer> empty = PageUtil.buildList(Collections.<Integer>emptyList(), first);
		assertEquals(Collections.emptyList(), empty);
		assertSame(first, ((PageList<Integer>) empty).getPageResult());
	}
}
