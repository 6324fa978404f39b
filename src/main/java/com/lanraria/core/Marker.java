/*
 * Declares no members, so implementing it adds only a type.
 */
package com.lanraria.core;

public interface Marker {
}
