/*
 * Reads and writes uncompressed NBT limited to compounds, lists of compounds, strings, bytes and
 * ints. Reading walks the tags recursively from a compound root into NbtCompound maps, Lists,
 * Strings, Bytes and Integers, and writing maps those same Java types back to tag ids. Writing
 * builds the whole file in memory before handing it to an atomic file write. Any other tag or
 * value type fails with an IOException.
 */
package lgf.launcher.core.nbt;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lgf.launcher.core.io.JsonFiles;

/**
 * Lecture et écriture minimales du format NBT non compressé.
 *
 * <p>Types supportés : compounds, listes de compounds, chaînes, octets et entiers.
 * Les autres sont refusés.</p>
 */
public final class NbtIO {

    /**
     * Tag ids from the NBT format; every id not listed here is rejected when read.
     */
    private static final int TAG_END = 0;
    private static final int TAG_BYTE = 1;
    private static final int TAG_INT = 3;
    private static final int TAG_STRING = 8;
    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;

    private NbtIO() {}

    /**
     * Lit un fichier NBT dont la racine est un compound.
     *
     * @throws IOException si le fichier est absent, tronqué ou d'un type non supporté
     */
    public static NbtCompound read(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            // Only a compound root is accepted, and its name is skipped; write always stores an
            // empty root name, so any original name is lost on a round trip.
            int rootType = in.readUnsignedByte();
            if (rootType != TAG_COMPOUND) {
                throw new IOException("racine non-Compound : tag " + rootType);
            }
            int nameLen = in.readUnsignedShort();
            in.skipNBytes(nameLen);
            return readCompoundPayload(in);
        } catch (EOFException e) {
            throw new IOException("fichier NBT tronqué", e);
        }
    }

    private static NbtCompound readCompoundPayload(DataInputStream in) throws IOException {
        NbtCompound compound = new NbtCompound();
        // Loops until the end tag; a repeated name overwrites the earlier value but keeps its
        // first position.
        while (true) {
            int type = in.readUnsignedByte();
            if (type == TAG_END) {
                return compound;
            }
            int nameLen = in.readUnsignedShort();
            byte[] nameBytes = in.readNBytes(nameLen);
            // readNBytes returns fewer bytes at end of stream instead of throwing, so the length
            // is checked.
            if (nameBytes.length != nameLen) {
                throw new EOFException("nom de tag tronqué");
            }
            // Names and strings are decoded as standard UTF-8, not the modified UTF-8 of
            // DataInputStream.readUTF.
            compound.put(new String(nameBytes, StandardCharsets.UTF_8), readPayload(in, type));
        }
    }

    private static Object readPayload(DataInputStream in, int type) throws IOException {
        return switch (type) {
            // Bytes are signed, ranging from -128 to 127.
            case TAG_BYTE -> in.readByte();
            case TAG_INT -> in.readInt();
            case TAG_STRING -> {
                int len = in.readUnsignedShort();
                byte[] bytes = in.readNBytes(len);
                if (bytes.length != len) throw new EOFException("chaîne NBT tronquée");
                yield new String(bytes, StandardCharsets.UTF_8);
            }
            case TAG_LIST -> readList(in);
            case TAG_COMPOUND -> readCompoundPayload(in);
            default -> throw new IOException("tag NBT non supporté : " + type);
        };
    }

    private static List<NbtCompound> readList(DataInputStream in) throws IOException {
        int elemType = in.readUnsignedByte();
        int count = in.readInt();
        // An empty list may carry the end tag as its element type; this is accepted only with a
        // count of 0.
        if (elemType == TAG_END && count == 0) return new ArrayList<>();
        if (elemType != TAG_COMPOUND) {
            throw new IOException("liste NBT non supportée, type d'élément : " + elemType);
        }
        ArrayList<NbtCompound> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            list.add(readCompoundPayload(in));
        }
        return list;
    }

    // ------------------------------------------------------------------
    // Écriture
    // ------------------------------------------------------------------

    /**
     * Réécrit le fichier NBT, atomiquement.
     */
    public static void write(Path file, NbtCompound root) throws IOException {
        // Serialised in memory first, so an unsupported value throws before the file is touched.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            out.writeByte(TAG_COMPOUND);
            // Matches read, which skips the root name.
            out.writeShort(0); // nom de la racine, vide
            writeCompoundPayload(out, root);
        }
        JsonFiles.writeAtomic(file, buffer.toByteArray());
    }

    private static void writeCompoundPayload(DataOutputStream out, NbtCompound compound) throws IOException {
        for (Map.Entry<String, Object> entry : compound.entrySet()) {
            writeNamedTag(out, entry.getKey(), entry.getValue());
        }
        out.writeByte(TAG_END);
    }

    private static void writeNamedTag(DataOutputStream out, String name, Object value) throws IOException {
        // The type id is resolved first, so a null or unsupported value throws before its name is
        // written.
        out.writeByte(typeIdFor(value));
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        // The length is written as 16 bits, matching readUnsignedShort on the way in.
        out.writeShort(nameBytes.length);
        out.write(nameBytes);
        writeValue(out, value);
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        switch (value) {
            case Byte b -> out.writeByte(b);
            case Integer i -> out.writeInt(i);
            case String s -> {
                byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
                out.writeShort(bytes.length);
                out.write(bytes);
            }
            case List<?> list -> {
                // Lists are always tagged as compound lists, even when empty (count 0), which
                // readList accepts through its normal loop.
                out.writeByte(TAG_COMPOUND);
                out.writeInt(list.size());
                for (Object element : list) {
                    writeCompoundPayload(out, (NbtCompound) element);
                }
            }
            case NbtCompound compound -> writeCompoundPayload(out, compound);
            default -> throw new IOException("valeur NBT non supportée : " + (value == null ? "null" : value.getClass()));
        }
    }

    /**
     * Must stay in step with writeValue: each type written there needs its matching id here, or
     * the written tag would not parse back.
     */
    private static int typeIdFor(Object value) throws IOException {
        return switch (value) {
            case Byte ignored -> TAG_BYTE;
            case Integer ignored -> TAG_INT;
            case String ignored -> TAG_STRING;
            case List<?> ignored -> TAG_LIST;
            case NbtCompound ignored -> TAG_COMPOUND;
            case null, default -> throw new IOException("valeur NBT non supportée : " + (value == null ? "null" : value.getClass()));
        };
    }
}
