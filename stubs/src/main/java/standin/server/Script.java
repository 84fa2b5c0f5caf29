// Stand-in server plugin's script reader (no game counterpart): one event a line,
// `<eventId> <typed fields...>`, written into a frame body the way the plugin writes it.
package standin.server;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

final class Script {
    private Script() {}

    /** Splits on spaces outside double quotes; inside quotes, \" and \\ are escapes. */
    static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean quoted = false, any = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted && c == '\\' && i + 1 < line.length()) {
                token.append(line.charAt(++i));
            } else if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (!quoted && Character.isWhitespace(c)) {
                if (any) out.add(token.toString());
                token.setLength(0);
                any = false;
            } else {
                token.append(c);
                any = true;
            }
        }
        if (quoted) throw new IllegalArgumentException("Unclosed quote in: " + line);
        if (any) out.add(token.toString());
        return out;
    }

    /** Writes one typed field, for example {@code utf:Hello}, {@code varint:2}, {@code hex:0aff}. */
    static void write(FriendlyByteBuf buf, String field) {
        int colon = field.indexOf(':');
        if (colon < 0) throw new IllegalArgumentException("Field without a type: " + field);
        String value = field.substring(colon + 1);
        switch (field.substring(0, colon)) {
            case "utf" -> buf.writeUtf(value);
            case "bool" -> buf.writeBoolean(Boolean.parseBoolean(value));
            case "byte" -> buf.writeByte(Integer.parseInt(value));
            case "short" -> buf.writeShort(Integer.parseInt(value));
            case "int" -> buf.writeInt(Integer.parseInt(value));
            case "varint" -> buf.writeVarInt(Integer.parseInt(value));
            case "long" -> buf.writeLong(Long.parseLong(value));
            case "varlong" -> buf.writeVarLong(Long.parseLong(value));
            case "float" -> buf.writeFloat(Float.parseFloat(value));
            case "double" -> buf.writeDouble(Double.parseDouble(value));
            case "uuid" -> buf.writeUUID(UUID.fromString(value));
            case "hex" -> buf.writeBytes(HexFormat.of().parseHex(value));
            case "bytes" -> buf.writeByteArray(HexFormat.of().parseHex(value));
            default -> throw new IllegalArgumentException("Unknown field type: " + field);
        }
    }

    /**
     * Reads fields by a layout such as {@code "utf varint varint"} into their script form;
     * {@code varint*bytes} is a VarInt count followed by that many fields. Left-over bytes are
     * shown as {@code hex:}.
     */
    static String read(FriendlyByteBuf buf, String layout) {
        StringBuilder out = new StringBuilder();
        for (String type : layout.split(" ")) {
            if (type.isEmpty()) continue;
            if (type.startsWith("varint*")) {
                int count = buf.readVarInt();
                out.append(" varint:").append(count);
                for (int i = 0; i < count; i++) out.append(readOne(buf, type.substring(7)));
            } else {
                out.append(readOne(buf, type));
            }
        }
        if (buf.isReadable()) out.append(" hex:").append(hex(buf));
        return out.toString();
    }

    private static String readOne(FriendlyByteBuf buf, String type) {
        Object value = switch (type) {
            case "utf" -> quote(buf.readUtf());
            case "bool" -> buf.readBoolean();
            case "int" -> buf.readInt();
            case "varint" -> buf.readVarInt();
            case "float" -> buf.readFloat();
            case "double" -> buf.readDouble();
            case "bytes" -> HexFormat.of().formatHex(buf.readByteArray());
            default -> throw new IllegalArgumentException(type);
        };
        return " " + type + ":" + value;
    }

    static String hex(FriendlyByteBuf buf) {
        byte[] rest = new byte[buf.readableBytes()];
        buf.readBytes(rest);
        return HexFormat.of().formatHex(rest);
    }

    private static String quote(String s) {
        return s.isEmpty() || s.chars().anyMatch(c -> c == ' ' || c == '"' || c == '\\')
                ? '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"' : s;
    }
}
