// Stand-in for the Jimi image library's writer: only the members NDNoise calls, handing the real
// work to javax.imageio.
package com.sun.jimi.core;

import java.awt.Image;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class JimiWriter {
	String format;
	Image source;

	JimiWriter(String aFormat) {
		format=aFormat;
	}

	public void setSource(Image aImg) {
		source=aImg;
	}

	public void putImage(String aFileName) throws IOException {
		if (!ImageIO.write((RenderedImage)source,format,new File(aFileName))) throw new IOException("No writer for format "+format);
	}
}
