/*
 * Declares a public class that has no members.
 */
package com.obvimex.snaptales.utils;

public class ToolTipManager {

}
