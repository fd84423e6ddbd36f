// Stand-in for the Jimi image library, which no served registry has: only the members NDNoise
// calls, handing the real work to javax.imageio.
package com.sun.jimi.core;

import java.awt.Image;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Jimi {
	// Reads the file; null when no reader knows its format.
	public static Image getImage(String aFileName) throws IOException {
		return ImageIO.read(new File(aFileName));
	}

	// The format is taken from the file name's extension, e.g. "x-NDN.png" gives "png".
	public static JimiWriter createJimiWriter(String aFileName) {
		return new JimiWriter(aFileName.substring(aFileName.lastIndexOf('.')+1));
	}
}
