/*
 * A callback that receives a set of strings as its result.
 */
package com.evviza.protodvr.activities;

import java.util.Set;

public interface FavoritesCallback {
    void receiveResults(Set<String> set);
}
