/*
 * Receives the argument list that a broadcast dispatcher pulled from an intent.
 */
package com.lanraria.rpc;

import java.io.Serializable;
import java.util.ArrayList;

public interface Callable {
    public void call(ArrayList<Serializable> parameters);
}
