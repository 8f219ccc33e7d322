/*
 * Declares one callback that receives a menu item id and returns a boolean.
 */
package com.obvimex.snaptales.navigationmenu;

public interface SnapTalesMenuInterface {
	public abstract boolean menuProcess(int itemID);

}
