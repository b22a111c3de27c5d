package com.veldano.restreamer;

/**
 * Marks a restreaming client that reports its errors to {@link ErrorListener}s and its {@link ClientHandler}.
 */
public interface ErrorHandler {

}
