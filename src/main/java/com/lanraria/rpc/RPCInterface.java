/*
 * Replaces a class's fully qualified name as the prefix of its RPC call names.
 */
package com.lanraria.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface RPCInterface {
    public String value();
}
