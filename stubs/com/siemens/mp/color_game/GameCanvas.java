// Stand-in for the Siemens phone API (com.siemens.mp.color_game): hands on to MIDP 2.0's GameCanvas.
package com.siemens.mp.color_game;

public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas
{
    protected GameCanvas(boolean suppressKeyEvents)
    {
        super(suppressKeyEvents);
    }
}
