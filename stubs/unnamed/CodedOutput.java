// Stand-in for the protobuf runtime's coded output stream that SerializableMessage names.
package unnamed;

public interface CodedOutput {
}
