package com.mineTro.minetro.libs.jackson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that marks the enum constant to use as default when an unknown
 * enum value is deserialized.
 *<p>
 * This works only within Java enumerations. At most one value may be annotated with {@link JsonEnumDefaultValue}.
 * <p>
 * For example any unknown values would map to UNKNOWN_COLOR:
 *
 *<pre>
 *  public enum Color {
 *     RED, YELLOW, GREEN, BLACK, @JsonEnumDefaultValue UNKNOWN_COLOR;
 *   }
 *</pre>
 */
@Target({ ElementType.ANNOTATION_TYPE, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotation
public @interface JsonEnumDefaultValue { }
