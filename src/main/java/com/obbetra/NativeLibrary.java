/*
 * Declares an empty public class in com.obbetra with no members.
 */
package com.obbetra;

public class NativeLibrary {
}
