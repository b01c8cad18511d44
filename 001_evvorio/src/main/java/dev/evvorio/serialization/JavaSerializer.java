/*
 * Converts objects to byte arrays and back with Java's built-in object serialization, turning any
 * failure into an unchecked EvvorioException.
 */
package dev.evvorio.serialization;

import dev.evvorio.EvvorioException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class JavaSerializer implements Serializer {

    @Override
    public byte[] serialize(Object object) {
        try (
                var byteArrayOutputStream = new ByteArrayOutputStream();
                var objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        ) {
            objectOutputStream.writeObject(object);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            // A NotSerializableException, raised when the object graph holds a class that is not
            // serializable, is an IOException and ends up here.
            throw new EvvorioException("Could not serialize task", e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T deserialize(byte[] source) {
        try (
                var objectInputStream = new ObjectInputStream(new ByteArrayInputStream(source));
        ) {
            // The cast is unchecked, so a type mismatch shows up as a ClassCastException in the
            // caller, not inside this try.
            return (T) objectInputStream.readObject();
        } catch (Exception e) {
            // This also catches ClassNotFoundException, raised when the bytes name a class that is
            // not on the classpath.
            throw new EvvorioException("could not deserialize callable", e);
        }
    }
}
