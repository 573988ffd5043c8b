/*
 * Contract for building a serializer object from a class reference and a list.
 */
package serial.internal;

import java.util.List;

import types.ClassReference;

public interface SerializerFactory {
    public Object createSerializer(ClassReference classRef, List list);
}
