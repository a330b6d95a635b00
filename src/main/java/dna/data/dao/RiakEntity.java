/*
 * Marks an entity class and configures the Riak bucket that Riak.addEntityClass creates for it
 * under the database prefix.
 */
package dna.data.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RiakEntity {
    String bucketName();

    boolean allowSiblings() default false;

    boolean lastWriteWins() default false;

    int N() default 3;

    int W() default 2;

    int R() default 2;

}
