/*
 * Contract for turning objects into bytes and bytes back into objects.
 */
package dev.evvorio.serialization;

public interface Serializer {

    byte[] serialize(Object object);

    <T> T deserialize(byte[] source);
}
