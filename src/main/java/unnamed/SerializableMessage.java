/*
 * Abstract base for messages that report a serialized size for a schema and write themselves to a
 * CodedOutput.
 */
package unnamed;

import java.io.IOException;

public abstract class SerializableMessage {
    protected int memoizedHashCode;

    public abstract int getSerializedSize(MessageSchema schema);

    public abstract void writeTo(CodedOutput output) throws IOException;
}
