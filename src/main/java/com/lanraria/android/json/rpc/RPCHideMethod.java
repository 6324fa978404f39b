/*
 * Marker annotation for methods, kept at runtime so that code using reflection can detect it.
 */
package com.lanraria.android.json.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.METHOD})
public @interface RPCHideMethod
{
}
