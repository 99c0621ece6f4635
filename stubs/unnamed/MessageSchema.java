// Stand-in for the protobuf runtime's schema type that SerializableMessage names.
package unnamed;

public interface MessageSchema {
}
