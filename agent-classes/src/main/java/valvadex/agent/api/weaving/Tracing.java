/*
 * Method annotation kept at runtime; its tx element is optional and defaults to an empty string.
 */
package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD) 
@Retention(RetentionPolicy.RUNTIME)
public @interface Tracing {
	public String tx() default "";
}
