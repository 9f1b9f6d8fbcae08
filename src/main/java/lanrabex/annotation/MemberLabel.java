/*
 * Runtime-retained annotation that attaches one required string label to a field or method,
 * readable through reflection.
 */
package lanrabex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface MemberLabel {

    String value();
}
