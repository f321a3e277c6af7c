/*
 * A reduced user view that holds the id, username, nickname, director flag and picture, as a plain
 * bean.
 */
package com.eltevel.usersrv.model;

/**
 * 用户简要信息
 */
public class UserSimpleInfo {
	private int userId;
	private String username;
	private String nickname;
	private Boolean director;
	private String userpic;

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

	/**
	 * Returns the nullable Boolean field directly, so an unset flag comes back as null and
	 * unboxing it throws NullPointerException.
	 */
	public Boolean isDirector() {
		return director;
	}

	public void setDirector(Boolean director) {
		this.director = director;
	}

	public String getUserpic() {
		return userpic;
	}

	public void setUserpic(String userpic) {
		this.userpic = userpic;
	}
}
