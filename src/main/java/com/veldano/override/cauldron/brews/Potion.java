package com.veldano.override.cauldron.brews;

/**
 * The recipe a native process applies; handed on as is.
 */
public class Potion {

}
