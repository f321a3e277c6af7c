/*
 * A mutable bean that holds a user's profile, contact details, credentials, dates and flags, with
 * one plain getter and setter per field.
 */
package com.eltevel.usersrv.model;

import java.util.Date;

/**
 * 用户信息，字段顺序即protostuff缓存的字段编号，不可调整
 */
public class User {
	/**
	 * A primitive int, so it is 0 until setUserId is called; the example sets it from the id that
	 * addUser returns.
	 */
	private int userId;
	private String username;
	private String nickname;
	/**
	 * Holds whatever value the caller sets; this class does no hashing or checking.
	 */
	private String password;
	private String sex;
	private String email;
	private String userpic;
	private String msn;
	private String qq;
	/**
	 * The wrapper Boolean fields showMSN, showQQ and director may be null, which means unset,
	 * whereas landlord and vUser are primitives that default to false.
	 */
	private Boolean showMSN;
	private Boolean showQQ;
	private String mobile;
	private String aboutMyself;
	/**
	 * A nullable Integer, so a missing area is null rather than 0.
	 */
	private Integer areaId;
	/**
	 * Kept as a free-form String; this class enforces no date format.
	 */
	private String birthday;
	private Boolean director;
	/**
	 * The Date fields store the reference the setter receives, so changing that Date later also
	 * changes this user.
	 */
	private Date regdate;
	private Date lastLoginTime;
	private String ip;
	private Date memberExpiry;
	private Integer verifyType;
	private boolean landlord;
	private boolean vUser;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUserpic() {
		return userpic;
	}

	public void setUserpic(String userpic) {
		this.userpic = userpic;
	}

	public String getMsn() {
		return msn;
	}

	public void setMsn(String msn) {
		this.msn = msn;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	/**
	 * Returns the wrapper, which may be null; callers that unbox it to boolean must check for null
	 * first.
	 */
	public Boolean isShowMSN() {
		return showMSN;
	}

	public void setShowMSN(Boolean showMSN) {
		this.showMSN = showMSN;
	}

	public Boolean isShowQQ() {
		return showQQ;
	}

	public void setShowQQ(Boolean showQQ) {
		this.showQQ = showQQ;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAboutMyself() {
		return aboutMyself;
	}

	public void setAboutMyself(String aboutMyself) {
		this.aboutMyself = aboutMyself;
	}

	public Integer getAreaId() {
		return areaId;
	}

	public void setAreaId(Integer areaId) {
		this.areaId = areaId;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public Boolean isDirector() {
		return director;
	}

	public void setDirector(Boolean director) {
		this.director = director;
	}

	public Date getRegdate() {
		return regdate;
	}

	public void setRegdate(Date regdate) {
		this.regdate = regdate;
	}

	public Date getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(Date lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Date getMemberExpiry() {
		return memberExpiry;
	}

	public void setMemberExpiry(Date memberExpiry) {
		this.memberExpiry = memberExpiry;
	}

	public Integer getVerifyType() {
		return verifyType;
	}

	public void setVerifyType(Integer verifyType) {
		this.verifyType = verifyType;
	}

	public boolean isLandlord() {
		return landlord;
	}

	public void setLandlord(boolean landlord) {
		this.landlord = landlord;
	}

	/**
	 * The accessor pair uses the property name VUser for the field vUser.
	 */
	public boolean isVUser() {
		return vUser;
	}

	public void setVUser(boolean vUser) {
		this.vUser = vUser;
	}
}
