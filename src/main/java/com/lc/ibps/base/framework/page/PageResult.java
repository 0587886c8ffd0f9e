/*
 * Holds the page number, the page size and the total count, and derives the row offset for a query
 * from the page number and page size.
 */
package com.lc.ibps.base.framework.page;

import java.io.Serializable;

/**
 * 分页信息
 */
public class PageResult implements Serializable {

	private static final long serialVersionUID = 5373584468722137316L;

	private final int page;
	private final int limit;
	private final int totalCount;

	public PageResult(int page, int limit, int totalCount) {
		this.page = page;
		this.limit = limit;
		this.totalCount = totalCount;
	}

	/**
	 * 当前页的偏移量
	 */
	public int getOffset() {
		// Pages count from 1, so page 3 with limit 10 gives offset 20, and page 1 gives 0.
		return (page - 1) * limit;
	}

	public int getLimit() {
		return limit;
	}
}
