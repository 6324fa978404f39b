/*
 * Method annotation with a required string name, retained at runtime so that it can be read by
 * reflection.
 */
package com.lanraria.android.json.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.METHOD})
public @interface RPCMethod
{
	public String value();
}
