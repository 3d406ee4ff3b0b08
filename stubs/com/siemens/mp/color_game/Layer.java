// Stand-in for the Siemens phone API (com.siemens.mp.color_game): imported by the game, no member used.
package com.siemens.mp.color_game;

public abstract class Layer
{
}
