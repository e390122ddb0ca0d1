package com.obvanex.appcloud.core.appui.beans;

import java.io.Serializable;

/**
 * UI 控件扩展属性
 */
public class UIAttribute implements Serializable {

	/**
	 * 数据NAME
	 */
	private String name = "";

	/**
	 * get name value
	 * 
	 * @return the name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * set name
	 * 
	 * @param aname
	 *            the name to set
	 */
	public final void setName(final String aname) {
		// Stores the argument as given. Passing null replaces the empty-string default, and
		// getName then returns null. The same holds for setValue.
		this.name = aname;
	}

	/**
	 * set value
	 * 
	 * @param avalue
	 *            the value to set
	 */
	public final void setValue(final String avalue) {
		this.value = avalue;
	}

	/**
	 * get value
	 * 
	 * @return the value
	 */
	public final String getValue() {
		return value;
	}

	/**
	 * 数据VALUE
	 */
	private String value = "";
}
