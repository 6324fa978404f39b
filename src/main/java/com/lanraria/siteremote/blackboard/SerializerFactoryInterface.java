/*
 * Supplies a BinarySerializerInterface on each Create call.
 */
package com.lanraria.siteremote.blackboard;

public interface SerializerFactoryInterface
{
    BinarySerializerInterface Create ();
}
