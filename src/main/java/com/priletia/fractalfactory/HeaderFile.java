package com.priletia.fractalfactory;

import android.graphics.drawable.Drawable;

/**
 * Definition of Header file class
 */
public class HeaderFile {

	/**
	 * The list shows this name without its last four characters.
	 */
	private String name;
	private Drawable thumbNail;

	public HeaderFile(String name, Drawable thumbNail) {
		super();
		this.name = name;
		this.thumbNail = thumbNail;
	}

	/**
	 * @return File name
	 */
	public String getName(){
		return name;
	}
	
	/**
	 * @return Thumbnail
	 */
	public Drawable getThumbNail(){
		return thumbNail;
	}

}
