/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.api.model.access;

/**
 * A field of the norm: its dotted id, its type, its position in its block.
 */
public class FieldDescription implements MessageElementDescription {

    /** The three field types of the norm. Dates are written ddMMyyyy. */
    public enum Type {
        ALPHANUM, NUM, DATE
    }

    private final String fullQualifiedId;
    private final Type type;
    private final int position;
    private final BlockDescription block;

    FieldDescription(String fullQualifiedId, Type type, int position, BlockDescription block) {
        this.fullQualifiedId = fullQualifiedId;
        this.type = type;
        this.position = position;
        this.block = block;
    }

    public String getFullQualifiedId() {
        return fullQualifiedId;
    }

    public Type getType() {
        return type;
    }

    public int getPosition() {
        return position;
    }

    public BlockDescription getBlock() {
        return block;
    }
}
