// Stand-in for FML's @Mod: marks a mod's entry class with its mod id and, optionally, the sides it loads on.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();

    /** Empty: loads on every side. */
    Dist[] dist() default {};
}
