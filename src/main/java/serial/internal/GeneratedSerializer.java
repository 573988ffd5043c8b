/*
 * A serializer that also reports the serializers for its children and type parameters. The helper
 * returns the shared empty array for any serializer passed in and ignores that argument.
 */
package serial.internal;

import serialization.Serializer;

public interface GeneratedSerializer extends Serializer {
    public abstract Serializer[] childSerializers();
    public Serializer[] typeParametersSerializers();

    public static abstract class SerializerHelper {
        public static Serializer[] emptySerializers(GeneratedSerializer generatedSerializer) {
            return EmptySerializers.EMPTY;
        }
    }
}
