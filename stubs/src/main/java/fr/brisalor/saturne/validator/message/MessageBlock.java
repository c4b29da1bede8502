/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.message;

import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A block read from a message. The message root, above the two root blocks, has no description:
 * its group 0 holds S10.G00.00 and its group 1 S90.G00.90.
 */
public class MessageBlock implements IMessageBlock {

    private final BlockDescription description;
    private final MessageBlock parent;
    private final int firstLine;
    private final IMessageField<?>[] fields;
    private final List<List<IMessageBlock>> children = new ArrayList<>();

    /** A block of the norm, placed under its parent at the child position its description gives. */
    public MessageBlock(BlockDescription description, MessageBlock parent, int firstLine) {
        this.description = description;
        this.parent = parent;
        this.firstLine = firstLine;
        this.fields = new IMessageField<?>[description.getFields().size()];
        for (int i = 0; i < description.getChildren().size(); i++) {
            children.add(new ArrayList<>());
        }
        if (parent != null) {
            parent.children.get(parent.description == null ? (description.getId().startsWith("S90") ? 1 : 0)
                    : parent.description.getChildren().indexOf(description)).add(this);
        }
    }

    /** The message root, with its two groups. */
    public MessageBlock() {
        this.description = null;
        this.parent = null;
        this.firstLine = 1;
        this.fields = new IMessageField<?>[0];
        children.add(new ArrayList<>());
        children.add(new ArrayList<>());
    }

    public void setField(int index, IMessageField<?> field) {
        fields[index] = field;
    }

    @Override
    public IMessageField<?> getField(int index) {
        return fields[index];
    }

    @Override
    public List<IMessageField<?>> getFields() {
        return Arrays.stream(fields).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public int getAllFieldsSize() {
        return fields.length;
    }

    @Override
    public List<IMessageBlock> getBlock(int index) {
        return children.get(index);
    }

    @Override
    public List<List<IMessageBlock>> getChildren() {
        return children;
    }

    @Override
    public IMessageBlock getParent() {
        return parent;
    }

    @Override
    public int getFirstLine() {
        return firstLine;
    }

    @Override
    public void eraseField(int index) {
        fields[index] = null;
    }

    @Override
    public BlockDescription getStandardBlockDescription() {
        return description;
    }
}
