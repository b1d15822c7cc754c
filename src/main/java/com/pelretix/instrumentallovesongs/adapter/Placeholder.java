/*
 * Empty class with only a no-argument constructor and no state.
 */
package com.pelretix.instrumentallovesongs.adapter;

public class Placeholder {
    public Placeholder(){

    }
}
