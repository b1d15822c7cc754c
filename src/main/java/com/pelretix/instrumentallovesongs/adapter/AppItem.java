package com.pelretix.instrumentallovesongs.adapter;

/**
 * One entry of the More apps grid: an app (view type 0) or an ad slot (view type 1).
 */
public class AppItem
{
	private int id;
	private String name;
	private String imageUrl;
	private String link;
	private int viewType;

	public AppItem()
	{
	}

	public AppItem(int id, String name, String imageUrl, String link)
	{
		this.id = id;
		this.name = name;
		this.imageUrl = imageUrl;
		this.link = link;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	public String getLink()
	{
		return link;
	}

	public int getViewType()
	{
		return viewType;
	}

	public void setViewType(int viewType)
	{
		this.viewType = viewType;
	}
}
