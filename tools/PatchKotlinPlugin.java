/*
 * Copies the jar named by the first argument to the path named by the second, entry by entry, and
 * runs only the .class entries through patchClass. patchClass walks the constant pool slot by
 * slot, rewrites each Utf8 constant through unshade, and copies every other constant and the rest
 * of the class unchanged.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.zip.*;

/**
 * Makes the published kotlin-android-extensions compiler plugin (built for
 * kotlin-compiler-embeddable) load in kotlin-maven-plugin's unshaded compiler: in every class's
 * constant pool, org/jetbrains/kotlin/com/intellij/ becomes com/intellij/ (and the dotted form).
 * Usage: java tools/PatchKotlinPlugin.java in.jar out.jar
 */
public class PatchKotlinPlugin {
    public static void main(String[] args) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            // Each output entry is a new ZipEntry that carries only the name, so the entry's other
            // metadata is not copied.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().endsWith(".class")) data = patchClass(data);
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
    }

    static String unshade(String s) {
        return s.replace("org/jetbrains/kotlin/com/intellij/", "com/intellij/")
                .replace("org.jetbrains.kotlin.com.intellij.", "com.intellij.");
    }

    static byte[] patchClass(byte[] b) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(b.length);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(in.readInt());        // magic
        out.writeInt(in.readInt());        // minor, major version
        int count = in.readUnsignedShort();
        out.writeShort(count);
        // Pool slots are numbered from 1 and count is one more than the number of slots, so a
        // count of 10 means slots 1 to 9.
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1:  // Utf8
                    // readUTF and writeUTF use the same two-byte length plus modified UTF-8 layout
                    // as a class-file Utf8 constant, so the length is recomputed. Each slash-form
                    // match drops 21 bytes (34 to 13).
                    out.writeUTF(unshade(in.readUTF()));
                    break;
                case 5: case 6:  // Long, Double take two slots
                    out.writeLong(in.readLong());
                    i++;
                    break;
                // These are the four-byte constants: Integer, Float, NameAndType, Dynamic and
                // InvokeDynamic.
                case 3: case 4: case 12: case 17: case 18:
                    out.writeInt(in.readInt());
                    break;
                case 7: case 8: case 16: case 19: case 20:
                    out.writeShort(in.readUnsignedShort());
                    break;
                case 9: case 10: case 11:
                    out.writeInt(in.readInt());
                    break;
                // A MethodHandle is a one-byte reference kind followed by a two-byte index.
                case 15:
                    out.writeByte(in.readUnsignedByte());
                    out.writeShort(in.readUnsignedShort());
                    break;
                default:
                    throw new IOException("unknown constant pool tag " + tag);
            }
        }
        // Everything after the pool refers to constants by slot index, which the rewrite never
        // changes, so it is copied byte for byte.
        in.transferTo(out);
        return bytes.toByteArray();
    }
}
