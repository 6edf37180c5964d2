package com.mineTro.minetro.libs.jackson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation a Jackson annotation can use to indicate it is a Jackson specific annotation.
 * Currently mostly used for filtering annotations, and not definitive in any manner, not used for 
 * annotation handling.
 */
@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JacksonAnnotation { }
