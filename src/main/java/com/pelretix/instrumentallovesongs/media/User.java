/*
 * Uploader record read by Gson; copy returns a new User with the same id, avatar URL and username,
 * which Track.clone uses.
 */
package com.pelretix.instrumentallovesongs.media;

import com.google.gson.annotations.SerializedName;

public class User
{
	@SerializedName(value = "id")
	private String userId;
	
	@SerializedName(value = "avatar_url")
	private String avatarUrl;
	
	@SerializedName(value = "username")
	private String username;

	public User(String username)
	{
		this.username = username;
	}
	
	public User copy()
	{
		return new User(userId, avatarUrl, username);
	}
	
	public User(String userId, String avatarUrl, String username)
	{
		this.userId = userId;
		this.avatarUrl = avatarUrl;
		this.username = username;
	}
}
