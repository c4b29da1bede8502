/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.message.api;

import fr.brisalor.saturne.api.model.access.BlockDescription;

import java.util.List;

/**
 * A block of a message: its fields by position and its child blocks by child position.
 */
public interface IMessageBlock {

    /** The field at that position, or null when it is absent or erased. */
    IMessageField<?> getField(int index);

    /** The fields the block holds, in position order; absent or erased ones are left out. */
    List<IMessageField<?>> getFields();

    int getAllFieldsSize();

    /** The child blocks at that child position; empty, never null. */
    List<IMessageBlock> getBlock(int index);

    /** One group per child position. */
    List<List<IMessageBlock>> getChildren();

    IMessageBlock getParent();

    int getFirstLine();

    void eraseField(int index);

    BlockDescription getStandardBlockDescription();
}
