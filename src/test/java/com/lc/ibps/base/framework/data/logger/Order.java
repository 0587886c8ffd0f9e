package com.lc.ibps.base.framework.data.logger;

import com.lc.ibps.base.framework.data.logger.annotations.FieldChinese;
import com.lc.ibps.base.framework.data.logger.annotations.FieldIgnore;
import com.lc.ibps.base.framework.data.logger.annotations.FieldIgnores;
import com.lc.ibps.base.framework.data.logger.annotations.FieldList;
import com.lc.ibps.base.framework.data.logger.annotations.FieldObject;
import com.lc.ibps.base.framework.data.logger.annotations.ModelId;
import com.lc.ibps.base.framework.data.logger.annotations.Table;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

import io.swagger.annotations.ApiModelProperty;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A persistent object with a sub-object and sub-list, for the data log tests.
 */
@Table(name = "t_order", value = "订单", ignoreFields = "version")
@FieldIgnores("remark")
public class Order extends AbstractPo {
	private static final long serialVersionUID = 1L;

	@ApiModelProperty("主键")
	private String id;
	@FieldChinese("名称")
	private String name;
	private Date created;
	private Integer version = 1;
	private String remark = "remark";
	@FieldIgnore
	private String secret = "secret";
	@FieldObject
	@ModelId("id")
	private Address address;
	@FieldList
	@ModelId("id")
	private List<Line> lines;

	public Order(String id, String name, Date created, Address address, Line... lines) {
		this.id = id;
		this.name = name;
		this.created = created;
		this.address = address;
		this.lines = lines.length == 0 ? null : Arrays.asList(lines);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Date getCreated() {
		return created;
	}

	public Integer getVersion() {
		return version;
	}

	public String getRemark() {
		return remark;
	}

	public String getSecret() {
		return secret;
	}

	public Address getAddress() {
		return address;
	}

	public List<Line> getLines() {
		return lines;
	}

	@Table(name = "t_address", value = "地址")
	public static class Address extends AbstractPo {
		private static final long serialVersionUID = 1L;
		private String id;
		private String city;

		public Address(String id, String city) {
			this.id = id;
			this.city = city;
		}

		public String getId() {
			return id;
		}

		public String getCity() {
			return city;
		}
	}

	@Table(name = "t_line", value = "明细")
	public static class Line extends AbstractPo {
		private static final long serialVersionUID = 1L;
		private String id;
		private Integer qty;

		public Line(String id, Integer qty) {
			this.id = id;
			this.qty = qty;
		}

		public String getId() {
			return id;
		}

		public Integer getQty() {
			return qty;
		}
	}
}
