/*
 * Holds a page of query results as an ordinary ArrayList, together with the paging details that
 * produced it.
 */
package com.lc.ibps.base.framework.page;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 带分页信息的列表
 */
public class PageList<E> extends ArrayList<E> {

	private static final long serialVersionUID = -2964457658291848427L;

	private final PageResult pageResult;

	public PageList(Collection<? extends E> c, PageResult pageResult) {
		// Copies the given elements, so later changes to c do not affect this list.
		super(c);
		this.pageResult = pageResult;
	}

	public PageResult getPageResult() {
		return pageResult;
	}
}
