package com.lc.ibps.base.framework.utils;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 
 * <pre>
 * 功能描述：分页构造工具
 * </pre>
 *
 */
public class PageUtil {

	/**
	 * 
	 * <pre>
	 * 功能描述：
	 * 按分页信息截取集合并构建分页列表(结果不会为null, 没有数据就是空列表)
	 * 分页时的偏移量通过PageResult.getOffset()计算
	 * 参数
	 * 	@param c 全部结果
	 * 	@param pageResult 分页信息
	 * 	@return 当前页的分页列表
	 * </pre>
	 *
	 */
	public static <E> List<E> buildList(Collection<? extends E> c, PageResult pageResult) {
		if (BeanUtils.isEmpty(c)) {
			return new PageList<>(new ArrayList<E>(0), pageResult);
		}

		// Copied because Collection has no subList; the returned page is a view over this copy,
		// not over c.
		List<E> source = new ArrayList<>(c);
		List<E> list = null;

		int start = pageResult.getOffset();
		int end = pageResult.getOffset() + pageResult.getLimit();

		if (c.size() < start) {
			// 超过了范围, 返回空list
			list = new ArrayList<E>(0);
		} else if (start <= c.size() && c.size() <= end) {
			// Example: 25 items, offset 20, limit 10 gives end 30, so items 20 to 24 are returned;
			// an offset equal to the size yields an empty page.
			list = source.subList(start, c.size());
		} else if (c.size() > end) {
			list = source.subList(start, end);
		}

		return new PageList<E>(list, pageResult);
	}

	/**
	 * 
	 * <pre>
	 * 功能描述：
	 * 按页码、单页结果数和总结果数构建分页列表(结果不会为null, 没有数据就是空列表)
	 * 参数
	 * @param c 全部结果
	 * @param page 当前页码
	 * @param limit 单页结果数
	 * @param totalCount 总共结果数
	 * @return 当前页的分页列表
	 * </pre>
	 *
	 */
	public static <E> List<E> buildList(Collection<? extends E> c, int page, int limit, int totalCount) {
		return buildList(c, new PageResult(page, limit, totalCount));
	}
}
