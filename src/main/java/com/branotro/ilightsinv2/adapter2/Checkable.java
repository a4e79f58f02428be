/*
 * Declares an empty marker interface with no methods to implement.
 */
package com.branotro.ilightsinv2.adapter2;

public interface Checkable {
}
