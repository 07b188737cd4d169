package lgf.launcher.core.nbt;

import java.util.LinkedHashMap;

/**
 * Un compound NBT : table ordonnée de tags nommés.
 *
 * <p>L'ordre d'insertion des clés est conservé à l'écriture.</p>
 */
public final class NbtCompound extends LinkedHashMap<String, Object> {
}
