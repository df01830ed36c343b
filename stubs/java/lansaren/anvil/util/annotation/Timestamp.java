/*
 * Stand-in for the maker's marker annotation: the value is an epoch timestamp.
 */
package lansaren.anvil.util.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface Timestamp {
}
