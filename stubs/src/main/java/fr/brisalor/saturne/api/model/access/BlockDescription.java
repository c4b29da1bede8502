/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.api.model.access;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of the norm: its dotted id, its fields by position, its child blocks by child position.
 */
public class BlockDescription implements MessageElementDescription {

    private final String id;
    final List<FieldDescription> fields = new ArrayList<>();
    final List<BlockDescription> children = new ArrayList<>();
    BlockDescription parent;

    BlockDescription(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<FieldDescription> getFields() {
        return fields;
    }

    public List<BlockDescription> getChildren() {
        return children;
    }

    /** Null for a root block (S10.G00.00, S90.G00.90). */
    public BlockDescription getParent() {
        return parent;
    }
}
