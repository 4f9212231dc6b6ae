/*
 * Lists the player kinds; STREAM is the only one.
 */
package com.rensalia.janetjacksonmadefornow;

/**
 * The kind of player; sent as its ordinal in the PLAYER_TYPE extra (0 = STREAM).
 */
public enum PlayerType {
    STREAM
}
