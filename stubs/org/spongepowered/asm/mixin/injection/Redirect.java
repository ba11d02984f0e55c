// Stand-in for Mixin's @Redirect: only what this mod sets (nothing is redirected).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface Redirect {
    String[] method() default {};

    At at();

    int require() default -1;
}
