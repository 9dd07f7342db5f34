/*
 * A Loadable that can also open a data stream for writing.
 */
package com.jalrorel.game.zumzum;

import java.io.DataOutputStream;
import java.io.IOException;

public interface OutputConnection extends Loadable {
	public abstract DataOutputStream openOutputStream() throws IOException;
}
