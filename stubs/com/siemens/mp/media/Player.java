// Stand-in for the Siemens phone API (com.siemens.mp.media): plays a MIDI sequence through javax.sound.midi.
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequencer;

public class Player
{
    private Sequencer sequencer;

    Player(InputStream in) throws IOException
    {
        try {
            try {
                sequencer = MidiSystem.getSequencer();
                sequencer.open();
            } catch (MidiUnavailableException e) {
                // no sound line: the unconnected sequencer still runs the tune
                sequencer = MidiSystem.getSequencer(false);
                sequencer.open();
            }
            sequencer.setSequence(MidiSystem.getSequence(in));
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    public void start()
    {
        if (sequencer.getTickPosition() >= sequencer.getTickLength()) {
            sequencer.setTickPosition(0);
        }
        sequencer.start();
    }
}
