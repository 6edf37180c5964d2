package com.mineTro.minetro.libs.jackson.annotation;

import java.lang.annotation.Annotation;

/**
 * Optional marker interface that {@link JacksonAnnotation} values can define,
 * used in cases where information on underlying annotation is needed
 */
public interface JacksonAnnotationValue<A extends Annotation> {
    /**
     * Type for which this instance can be used as value.
     *
     * @return Type of associated annotation
     */
    Class<A> valueFor();
}
