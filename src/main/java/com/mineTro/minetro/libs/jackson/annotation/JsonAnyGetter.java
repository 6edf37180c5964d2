package com.mineTro.minetro.libs.jackson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker annotation that can be used to define a non-static,
 * "getter" method used for outputting "dynamic properties", as Maps with String
 * keys (and values of any type).
 *<p>
 * Annotation can also be used on a Map-valued field.
 */
@Target({ ElementType.ANNOTATION_TYPE, ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotation
public @interface JsonAnyGetter
{
    /**
     * Parameter used to allow disabling of annotation; should rarely
     * be used, but may be useful for some use cases.
     */
    public boolean enabled() default true;
}
