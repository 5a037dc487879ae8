/*
 * Marker annotation with no members, placed on types and kept at runtime for reflective checks.
 */
package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE) 
@Retention(RetentionPolicy.RUNTIME)
 public @interface SkipLoad {  
 }
