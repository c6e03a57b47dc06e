/*
 * Declares an empty public interface in com.obbetra with no methods.
 */
package com.obbetra;

public interface Stream {
}
