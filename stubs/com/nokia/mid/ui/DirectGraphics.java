// Stand-in for the Nokia UI API's DirectGraphics (a device API no registry serves):
// the device's extended graphics for one Graphics; the code calls none of its members.
package com.nokia.mid.ui;

public interface DirectGraphics
{
}
