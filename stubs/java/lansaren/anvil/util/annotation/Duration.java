/*
 * Stand-in for the maker's marker annotation: the value is a duration in the given unit.
 */
package lansaren.anvil.util.annotation;

import java.lang.annotation.Documented;
import java.util.concurrent.TimeUnit;

@Documented
public @interface Duration {
    TimeUnit timeUnit() default TimeUnit.MILLISECONDS;
}
