// Stand-in for Minecraft's Vec3Argument: parses "x y z" with ~ for source-relative parts.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/**
 * Parses world coordinates only: unlike Minecraft's argument, the caret form for positions local
 * to where the source faces is not read, and error messages are fixed English text rather than
 * translated ones.
 */
public final class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    private Vec3Argument() {
    }

    public static Vec3Argument vec3() {
        return new Vec3Argument();
    }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getPosition(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        Coordinate x = readCoordinate(reader, true);
        expectSpace(reader);
        Coordinate y = readCoordinate(reader, false);
        expectSpace(reader);
        return new Coordinates(x, y, readCoordinate(reader, true));
    }

    private static void expectSpace(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            throw reader.error("Incomplete (expected 3 coordinates)");
        }
        reader.skip();
    }

    /** A whole absolute x or z names a block, so it is moved to the block's centre, as Minecraft does. */
    private static Coordinate readCoordinate(StringReader reader, boolean centerWhole) throws CommandSyntaxException {
        if (!reader.canRead()) {
            throw reader.error("Expected a coordinate");
        }
        boolean relative = reader.peek() == '~';
        if (relative) {
            reader.skip();
            if (!reader.canRead() || reader.peek() == ' ') {
                return new Coordinate(true, 0.0D);
            }
        }
        int start = reader.getCursor();
        double value = reader.readDouble();
        boolean whole = reader.getString().substring(start, reader.getCursor()).indexOf('.') < 0;
        return new Coordinate(relative, !relative && centerWhole && whole ? value + 0.5D : value);
    }

    private record Coordinate(boolean relative, double value) {
        double resolve(double origin) {
            return relative ? origin + value : value;
        }
    }

    public record Coordinates(Coordinate x, Coordinate y, Coordinate z) {
        public Vec3 getPosition(CommandSourceStack source) {
            Vec3 origin = source.getPosition();
            return new Vec3(x.resolve(origin.x), y.resolve(origin.y), z.resolve(origin.z));
        }
    }
}
