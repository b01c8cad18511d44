/*
 * Checks that JavaSerializer reports failure both ways as EvvorioException: serializing an object
 * that is not Serializable, and deserializing bytes that are not a Java serialization stream.
 */
package dev.evvorio.serialization;

import dev.evvorio.EvvorioException;

import lombok.val;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class JavaSerializerTest {
    @Test
    void failsOnWhatIsNotSerializedJava() {
        val serializer = new JavaSerializer();
        assertThrows(EvvorioException.class, () -> serializer.serialize(new Object()));
        assertThrows(EvvorioException.class, () -> serializer.deserialize(new byte[]{1, 2, 3}));
    }
}
