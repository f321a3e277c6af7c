/*
 * A plain bean that pairs a user id with an area code string.
 */
package com.eltevel.usersrv.model;

/**
 * 用户行为：地区编码
 */
public class UserBehavior {
	private int userId;
	private String areaCode;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}
}
