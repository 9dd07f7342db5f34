/*
 * Combines the data source and output connection interfaces into one connection type.
 */
package com.jalrorel.game.zumzum;

public interface Connection extends DataSource, OutputConnection {
}
