/*
 * Stand-in for the maker's marker annotation: the value is read as unsigned.
 */
package lansaren.anvil.util.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface Unsigned {
}
