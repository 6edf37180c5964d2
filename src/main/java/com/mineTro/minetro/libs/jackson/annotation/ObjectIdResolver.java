package com.mineTro.minetro.libs.jackson.annotation;

/**
 * Interface used for associating Object Ids with POJOs, and resolving
 * them back into POJOs when needed.
 *<p>
 * New instances are created for actual use via {@link #newForDeserialization}.
 */
public interface ObjectIdResolver
{
    /**
     * Method called to associate POJO with given Object Id.
     *
     * @param id Object Id associated with pojo being registered
     * @param pojo POJO instance identified with Object Id.
     */
    public void bindItem(ObjectIdGenerator.IdKey id, Object pojo);

    /**
     * Method called to determine instance that has
     * been assigned given Object Id.
     * 
     * @param id Object Id to look for
     *
     * @return Resolved POJO for id, if any
     */
    public Object resolveId(ObjectIdGenerator.IdKey id);

    /**
     * Method called in order to create new instance to use for resolving.
     */
    public ObjectIdResolver newForDeserialization(Object context);

    /**
     * Method called to check whether this resolver can be used in place
     * of the given resolver.
     */
    public boolean canUseFor(ObjectIdResolver resolverType);

}
