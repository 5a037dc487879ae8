package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a weave class: match is class, super, interface or ignore; name is the target class; prefix
 * is put before the renamed original methods.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Weaving {
	/**
	 * A weave class that leaves out match is applied in "class" mode.
	 */
	String match() default "class";

	String name() default "";

	String prefix() default "";
}
