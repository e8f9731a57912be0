// Stand-in for net.minecraft.commands.arguments.coordinates.WorldCoordinate (Minecraft), not shipped: one absolute or ~relative coordinate.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public record WorldCoordinate(boolean relative, double value) {
    public double get(double source) { return relative ? value + source : value; }

    /** Reads "~", "~n" or "n"; an absolute whole number gets +0.5 when centerCorrect. */
    public static WorldCoordinate parseDouble(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        if (!reader.canRead()) throw Vec3Argument.ERROR_NOT_COMPLETE.createWithContext(reader);
        if (reader.peek() == '^') throw Vec3Argument.ERROR_MIXED_TYPE.createWithContext(reader);
        boolean relative = reader.peek() == '~';
        if (relative) reader.skip();
        int start = reader.getCursor();
        double value = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
        boolean whole = !reader.getString().substring(start, reader.getCursor()).contains(".");
        if (!relative && centerCorrect && whole) value += 0.5;
        return new WorldCoordinate(relative, value);
    }
}
