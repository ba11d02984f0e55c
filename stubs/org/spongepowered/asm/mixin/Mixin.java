// Stand-in for Mixin's @Mixin: only what this mod sets (the stand-in applies no mixin).
// Its retention is RUNTIME, not the library's CLASS, because the event bus reads it.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Mixin {
    Class<?>[] value() default {};
}
