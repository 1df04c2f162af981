/*
 * Declares an empty public class that holds no fields or methods.
 */
package com.melvodex.ultraconnect.utils;

public class XMLDOMParser {
}
