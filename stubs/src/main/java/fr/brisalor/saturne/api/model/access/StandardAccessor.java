/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.api.model.access;

import fr.brisalor.saturne.ModelAccessor;
import fr.brisalor.saturne.Standard;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The norm's tree. Blocks, field positions and child positions are read by reflection from the
 * norm's index table (one nested interface per block, with fqid, _NNN / _NNN_fqid for fields and
 * Sxx_G00_yy / Sxx_G00_yy_fqid for children); field types come from a properties file that lists
 * the date and numeric fields (value "date" or "num"); every other field is alphanumeric.
 */
public class StandardAccessor implements ModelAccessor {

    private final Standard standard;
    private final Map<String, BlockDescription> blocks = new HashMap<>();
    private final Map<String, FieldDescription> fields = new HashMap<>();

    public StandardAccessor(String normName, Class<?> indexTable, String fieldTypesResource) {
        this.standard = new Standard(normName);
        Properties types = new Properties();
        try (InputStream in = indexTable.getClassLoader().getResourceAsStream(fieldTypesResource)) {
            if (in == null) {
                throw new IllegalStateException("Norm data file not found: " + fieldTypesResource);
            }
            types.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<Class<?>, BlockDescription> byInterface = new HashMap<>();
        for (Class<?> block : indexTable.getDeclaredClasses()) {
            BlockDescription description = new BlockDescription((String) constant(block, "fqid"));
            byInterface.put(block, description);
            blocks.put(description.getId(), description);
        }
        for (Map.Entry<Class<?>, BlockDescription> entry : byInterface.entrySet()) {
            BlockDescription block = entry.getValue();
            Field[] ints = Arrays.stream(entry.getKey().getDeclaredFields())
                    .filter(f -> f.getType() == int.class && !f.getName().equals("idx"))
                    .sorted(Comparator.comparingInt(f -> (Integer) constant(f)))
                    .toArray(Field[]::new);
            for (Field f : ints) {
                String id = (String) constant(entry.getKey(), f.getName() + "_fqid");
                if (f.getName().startsWith("_")) {
                    String type = types.getProperty(id, "alphanum");
                    FieldDescription field = new FieldDescription(id,
                            type.equals("date") ? FieldDescription.Type.DATE
                                    : type.equals("num") ? FieldDescription.Type.NUM : FieldDescription.Type.ALPHANUM,
                            block.fields.size(), block);
                    block.fields.add(field);
                    fields.put(id, field);
                } else {
                    BlockDescription child = blocks.get(id);
                    child.parent = block;
                    block.children.add(child);
                }
            }
        }
    }

    private static Object constant(Class<?> owner, String name) {
        try {
            return constant(owner.getField(name));
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(owner.getName() + " has no " + name, e);
        }
    }

    private static Object constant(Field field) {
        try {
            return field.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Standard getStandard() {
        return standard;
    }

    /** The block of that dotted id, or null. */
    public BlockDescription getBlockDescription(String fqid) {
        return blocks.get(fqid);
    }

    /** The field of that dotted id; null for a block id or an unknown id. */
    public FieldDescription getFieldDescription(String fqid) {
        return fields.get(fqid);
    }
}
