// Stand-in for the Siemens phone API (com.siemens.mp.media): creates a Player for a MIDI resource.
package com.siemens.mp.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Manager
{
    public static Player createPlayer(String locator) throws IOException
    {
        InputStream in = Manager.class.getResourceAsStream(locator);
        if (in == null) {
            throw new IOException("no resource " + locator);
        }
        try {
            return new Player(new BufferedInputStream(in));
        } finally {
            in.close();
        }
    }
}
