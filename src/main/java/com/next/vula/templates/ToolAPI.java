/*
 * Marker interface with no members; Unknown is one implementation.
 */
package com.next.vula.templates;

public interface ToolAPI {
}
