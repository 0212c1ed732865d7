/*
 * Player kinds the app can pick; STREAM is the only one.
 */
package com.zalnoren.chleh2018;

public enum PlayerType {
    STREAM
}
