/*
 * A Loadable that can also open its content as a DataInputStream.
 */
package com.jalrorel.game.zumzum;

import java.io.DataInputStream;
import java.io.IOException;

public interface DataSource extends Loadable {
    DataInputStream openDataInput() throws IOException;
}
