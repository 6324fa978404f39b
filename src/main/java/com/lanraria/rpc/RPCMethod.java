/*
 * Replaces a method's Java name in its RPC call name, after the class prefix.
 */
package com.lanraria.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface RPCMethod {
     public String value();
}
