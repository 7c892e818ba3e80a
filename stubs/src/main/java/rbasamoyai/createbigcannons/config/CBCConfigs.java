// Stand-in for CBC's CBCConfigs: the server config values the project reads, held in memory with CBC's defaults.
package rbasamoyai.createbigcannons.config;

import net.minecraft.world.level.Explosion;

public final class CBCConfigs {
    private static final Server SERVER = new Server();

    private CBCConfigs() {
    }

    public static Server server() {
        return SERVER;
    }

    public static final class Server {
        public final Munitions munitions = new Munitions();
        public final Cannons cannons = new Cannons();
    }

    public static final class Munitions {
        public final Value<DamageRestriction> damageRestriction = new Value<>(DamageRestriction.ALL_DAMAGE);
    }

    public static final class Cannons {
        /** Ticks a quickfiring breech waits after a shot. */
        public final Value<Integer> quickfiringBreechLoadingCooldown = new Value<>(20);
    }

    public static final class Value<T> {
        private T value;

        Value(T value) {
            this.value = value;
        }

        public T get() {
            return value;
        }

        /**
         * In this stub, set() just replaces the stored value. CBC's own config values are read
         * from its server config file.
         */
        public void set(T value) {
            this.value = value;
        }
    }

    /** Whether shell explosions break blocks. */
    public enum DamageRestriction {
        ALL_DAMAGE(Explosion.BlockInteraction.DESTROY),
        NO_EXPLOSIVE_DAMAGE(Explosion.BlockInteraction.KEEP),
        NO_DAMAGE(Explosion.BlockInteraction.KEEP);

        private final Explosion.BlockInteraction interaction;

        DamageRestriction(Explosion.BlockInteraction interaction) {
            this.interaction = interaction;
        }

        public Explosion.BlockInteraction explosiveInteraction() {
            return interaction;
        }
    }
}
