/*
 * Marks a method that RPC must hand to the UIThread helper instead of calling directly.
 */
package com.lanraria.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface MethodRunOnUIThread { }
