/*
 * Contract for objects that report their name through getName4.
 */
package com.norvanix.media.stats;

public interface Named {

	public String getName4();

}
