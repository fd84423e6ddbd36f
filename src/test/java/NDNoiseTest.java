import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test starts the real program as main does, answers its file chooser and uses its buttons.
class NDNoiseTest {
	@TempDir
	File dir;
	NDNoise ndn;

	@AfterEach
	void close() throws Exception {
		if (ndn!=null) SwingUtilities.invokeAndWait(() -> {
			ndn.expertFrame.dispose();
			ndn.dispose();
		});
	}

	static final int[] COLORS={0xC03020,0x30A040,0x2040C0,0xE0E0E0};

	// Four flat areas of COLORS, each channel with random noise of up to aNoise.
	static BufferedImage picture(int aW, int aH, int aNoise) {
		BufferedImage aImg=new BufferedImage(aW,aH,BufferedImage.TYPE_INT_RGB);
		Random aRandom=new Random(1);
		for (int y=0;y<aH;y++) for (int x=0;x<aW;x++) {
			int aCoul=COLORS[2*x/aW+2*(2*y/aH)];
			int aRGB=0;
			for (int s=0;s<24;s+=8) aRGB|=Math.max(0,Math.min(255,((aCoul>>s)&255)+aRandom.nextInt(2*aNoise+1)-aNoise))<<s;
			aImg.setRGB(x,y,aRGB);
		}
		return aImg;
	}

	File write(BufferedImage aImg, String aName) throws Exception {
		File aFile=new File(dir,aName);
		ImageIO.write(aImg,"png",aFile);
		return aFile;
	}

	// Mean absolute channel difference between two pictures.
	static double distance(BufferedImage aA, BufferedImage aB) {
		double aSum=0;
		for (int y=0;y<aA.getHeight();y++) for (int x=0;x<aA.getWidth();x++) {
			for (int s=0;s<24;s+=8) aSum+=Math.abs(((aA.getRGB(x,y)>>s)&255)-((aB.getRGB(x,y)>>s)&255));
		}
		return aSum/(3*aA.getWidth()*aA.getHeight());
	}

	static void waitFor(BooleanSupplier aCondition) throws Exception {
		for (int i=0;!aCondition.getAsBoolean();i++) {
			assertTrue(i<1200,"timed out");
			Thread.sleep(50);
		}
	}

	// Starts the program on a thread of the test, as main, and loads aFile with the start-up chooser,
	// or cancels it when aFile is null.
	void start(File aFile) throws Exception {
		Thread aMain=new Thread(() -> NDNoise.main(new String[0]));
		aMain.start();
		waitFor(() -> (ndn=(NDNoise)Arrays.stream(Frame.getFrames()).filter(f -> f instanceof NDNoise && f.isDisplayable()).findFirst().orElse(null))!=null);
		if (aFile==null) answer(JFileChooser::cancelSelection);
		else choose(aFile);
		aMain.join();
	}

	// Waits for the program's file chooser, answers it in the event thread and waits until it is done.
	void answer(Consumer<JFileChooser> aAnswer) throws Exception {
		waitFor(() -> ndn.chooser.isShowing());
		SwingUtilities.invokeAndWait(() -> aAnswer.accept(ndn.chooser));
		waitFor(() -> !ndn.chooser.isShowing());
		SwingUtilities.invokeAndWait(() -> {});
	}

	void choose(File aFile) throws Exception {
		answer(c -> {
			c.setSelectedFile(aFile);
			c.approveSelection();
		});
	}

	void click(JButton aButton) throws Exception {
		SwingUtilities.invokeLater(aButton::doClick);
		SwingUtilities.invokeAndWait(() -> {});
	}

	// Presses Calc or Fast, then any other buttons, and waits for the end of the run: Save is turned
	// off first, as only a run that succeeds turns it on, and Load comes back on last.
	void calc(JButton... aButtons) throws Exception {
		ndn.saveButton.setEnabled(false);
		for (JButton aButton : aButtons) click(aButton);
		waitFor(() -> ndn.saveButton.isEnabled() && ndn.loadButton.isEnabled());
	}

	// A copy of the current result, which the next run overwrites.
	BufferedImage result() {
		return new BufferedImage(ndn.imgFiltered.getColorModel(),ndn.imgFiltered.copyData(null),false,null);
	}

	// Whether the panel shows aRGB at image point (x,y), read off the screen.
	boolean shows(int x, int y, int aRGB) {
		try {
			Point aP=ndn.imgPanel.getLocationOnScreen();
			return (new Robot().getPixelColor(aP.x+x,aP.y+y).getRGB()&0xFFFFFF)==(aRGB&0xFFFFFF);
		}
		catch(Exception e) {
			return false;
		}
	}

	void view(int aIndex) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			ndn.viewChoice.select(aIndex);
			ndn.itemStateChanged(new ItemEvent(ndn.viewChoice,ItemEvent.ITEM_STATE_CHANGED,ndn.viewChoice.getSelectedItem(),ItemEvent.SELECTED));
		});
	}

	@Test
	void load() throws Exception {
		BufferedImage aPic=picture(40,30,0);
		start(write(aPic,"a.png"));
		assertTrue(ndn.isShowing());
		assertNotNull(ndn.getIconImage());
		assertEquals("Prefer PNG lossless format !",ndn.chooser.getFileFilter().getDescription());
		waitFor(() -> ndn.getTitle().equals("NDNoise V0.4 - a.png - 40 x 30"));
		assertEquals(0,distance(aPic,ndn.img));
		assertEquals(NDNoise.VC_ORIG,ndn.viewChoice.getSelectedIndex());
		assertFalse(ndn.saveButton.isEnabled());
		waitFor(() -> shows(5,5,aPic.getRGB(5,5)));

		// A new picture drops what Calc made from the last one.
		calc(ndn.processButton);
		BufferedImage aPic2=picture(50,20,10);
		click(ndn.loadButton);
		choose(write(aPic2,"b.png"));
		waitFor(() -> ndn.getTitle().equals("NDNoise V0.4 - b.png - 50 x 20"));
		assertEquals(0,distance(aPic2,ndn.img));
		assertNull(ndn.imgFiltered);
		assertFalse(ndn.saveButton.isEnabled());
		assertEquals(NDNoise.VC_ORIG,ndn.viewChoice.getSelectedIndex());
		assertEquals(50,ndn.imgPanel.getPreferredSize().width);

		// Cancel, or a file that is not an image, keeps the picture.
		BufferedImage aImg=ndn.img;
		click(ndn.loadButton);
		answer(JFileChooser::cancelSelection);
		File aText=new File(dir,"c.png");
		Files.writeString(aText.toPath(),"not an image");
		click(ndn.loadButton);
		choose(aText);
		assertSame(aImg,ndn.img);
		assertTrue(ndn.isDisplayable());

		// Load does nothing while a run lasts.
		calc(ndn.processButton,ndn.loadButton);
		boolean aOpened=ndn.chooser.isShowing();
		if (aOpened) answer(JFileChooser::cancelSelection);
		assertFalse(aOpened);
	}

	@Test
	void zoom() throws Exception {
		start(write(picture(100,60,0),"z.png"));
		String[] aSteps={"2.0","1.0","0.83"};
		JButton[] aButtons={ndn.zoomPButton,ndn.zoomMButton,ndn.zoomMButton};
		for (int i=0;i<3;i++) {
			click(aButtons[i]);
			assertEquals("Zoom="+aSteps[i],ndn.zoomLabel.getText());
			double aZoom=Double.parseDouble(aSteps[i]);
			assertEquals(new java.awt.Dimension((int)(100*aZoom),(int)(60*aZoom)),ndn.imgPanel.getPreferredSize());
		}
		// Zooming out stops at 0.1, from where zooming in works again.
		for (int i=0;i<15;i++) click(ndn.zoomMButton);
		assertEquals("Zoom=0.1",ndn.zoomLabel.getText());
		click(ndn.zoomPButton);
		assertEquals("Zoom=0.12",ndn.zoomLabel.getText());
	}

	@Test
	void reset() throws Exception {
		start(write(picture(20,20,0),"r.png"));
		JSlider[] aSliders={ndn.sSlider,ndn.cSlider,ndn.rSlider,ndn.fSlider,ndn.eSlider,ndn.qSlider,ndn.tSlider,ndn.shSlider};
		for (JSlider aSlider : aSliders) aSlider.setValue(33);
		click(ndn.defaultButton);
		int[] aDefaults={60,12,3,10,5,10,0,0};
		for (int i=0;i<aSliders.length;i++) assertEquals(aDefaults[i],aSliders[i].getValue());
	}

	@Test
	void expert() throws Exception {
		start(write(picture(20,20,0),"e.png"));
		click(ndn.expertButton);
		assertTrue(ndn.expertFrame.isShowing());
		assertEquals("Expert tunings",ndn.expertFrame.getTitle());
		String[] aLabels={"Color separation","Color precision","Influence radius (nb pix)","'Fast' factor"};
		for (int i=0;i<4;i++) {
			assertEquals(aLabels[i],((JLabel)ndn.expertFrame.labelPanel.getComponent(i)).getText());
			assertTrue(ndn.expertFrame.sliderPanel.getComponent(i) instanceof JSlider);
		}
		SwingUtilities.invokeAndWait(() -> ndn.expertFrame.dispatchEvent(new WindowEvent(ndn.expertFrame,WindowEvent.WINDOW_CLOSING)));
		assertFalse(ndn.expertFrame.isShowing());
		assertTrue(ndn.isShowing());
		click(ndn.expertButton);
		assertTrue(ndn.expertFrame.isShowing());
	}

	@Test
	void calcAndViews() throws Exception {
		BufferedImage aNoisy=picture(64,48,20);
		start(write(aNoisy,"n.png"));
		// Before any run, Control (Diff) shows the original.
		view(NDNoise.VC_DIFF);
		SwingUtilities.invokeAndWait(ndn::paintPanel);
		waitFor(() -> shows(5,5,aNoisy.getRGB(5,5)));
		calc(ndn.processButton);
		assertTrue(ndn.processButton.isEnabled() && ndn.processFastButton.isEnabled());
		assertEquals(NDNoise.VC_ALTERNATE,ndn.viewChoice.getSelectedIndex());
		BufferedImage aClean=picture(64,48,0);
		assertTrue(distance(ndn.imgFiltered,aClean)<distance(aNoisy,aClean));

		// Original/Filtered swaps the two; the other views show one each.
		int x=0;
		while ((aNoisy.getRGB(x,x)&0xFFFFFF)==(ndn.imgFiltered.getRGB(x,x)&0xFFFFFF)) x++;
		int aX=x;
		waitFor(() -> shows(aX,aX,ndn.imgFiltered.getRGB(aX,aX)));
		waitFor(() -> shows(aX,aX,aNoisy.getRGB(aX,aX)));
		view(NDNoise.VC_FILTERED);
		waitFor(() -> shows(aX,aX,ndn.imgFiltered.getRGB(aX,aX)));
		view(NDNoise.VC_DIFF);
		waitFor(() -> ndn.imgDiff!=null && shows(aX,aX,ndn.imgDiff.getRGB(aX,aX)));
		// Control (Diff) is mid grey just where the result equals the original.
		for (int y=0;y<48;y++) for (int i=0;i<64;i++) {
			boolean aSame=((aNoisy.getRGB(i,y)^ndn.imgFiltered.getRGB(i,y))&0xFFFFFF)==0;
			assertEquals(aSame,(ndn.imgDiff.getRGB(i,y)&0xFFFFFF)==0x7F7F7F);
		}
		view(NDNoise.VC_ORIG);
		waitFor(() -> shows(aX,aX,aNoisy.getRGB(aX,aX)));

		// Calc again gives the same result.
		BufferedImage aFirst=result();
		calc(ndn.processButton);
		assertEquals(0,distance(aFirst,ndn.imgFiltered));
	}

	@Test
	void resharpeningAndRetexturing() throws Exception {
		start(write(picture(64,48,20),"t.png"));
		calc(ndn.processButton);
		BufferedImage aPlain=result();
		ndn.shSlider.setValue(40);
		calc(ndn.processButton);
		assertNotEquals(0,distance(aPlain,ndn.imgFiltered));
		ndn.shSlider.setValue(0);
		ndn.tSlider.setValue(40);
		calc(ndn.processButton);
		assertTrue(distance(ndn.img,ndn.imgFiltered)<distance(ndn.img,aPlain));
		// Resharpening above 91 works as 91.
		ndn.shSlider.setValue(91);
		calc(ndn.processButton);
		BufferedImage aSharp=result();
		ndn.shSlider.setValue(92);
		calc(ndn.processButton);
		assertEquals(0,distance(aSharp,ndn.imgFiltered));
	}

	@Test
	void fast() throws Exception {
		BufferedImage aNoisy=picture(500,400,20);
		start(write(aNoisy,"f.png"));
		calc(ndn.processFastButton);
		java.awt.Rectangle aClip=ndn.clipRect;
		assertEquals(320,aClip.width);
		assertEquals(240,aClip.height);
		assertTrue(new java.awt.Rectangle(0,0,500,400).contains(aClip));
		boolean aChanged=false;
		for (int y=0;y<400;y++) for (int x=0;x<500;x++) {
			boolean aSame=((aNoisy.getRGB(x,y)^ndn.imgFiltered.getRGB(x,y))&0xFFFFFF)==0;
			if (!aClip.contains(x,y)) assertTrue(aSame);
			else aChanged|=!aSame;
		}
		assertTrue(aChanged);
	}

	@Test
	void save() throws Exception {
		// A run with no picture leaves Save off.
		start(null);
		click(ndn.processButton);
		waitFor(() -> !ndn.analyzing && ndn.loadButton.isEnabled());
		assertFalse(ndn.saveButton.isEnabled());
		click(ndn.loadButton);
		choose(write(picture(64,48,20),"s.png"));
		calc(ndn.processButton);
		File[] aProposed=new File[1];
		click(ndn.saveButton);
		answer(c -> {
			aProposed[0]=c.getSelectedFile();
			c.approveSelection();
		});
		assertEquals(new File(dir,"s-NDN.png").getAbsoluteFile(),aProposed[0].getAbsoluteFile());
		assertEquals(0,distance(ndn.imgFiltered,ImageIO.read(aProposed[0])));
	}

	@Test
	void neuQuant() throws Exception {
		start(write(picture(20,20,0),"q.png"));
		// Few distinct colours, more neurons than colours: each keeps (nearly) its own colour.
		BufferedImage aFew=picture(64,64,0);
		NeuQuant aNQ=new NeuQuant(ndn,aFew,16,1,null);
		aNQ.init();
		for (int aCoul : COLORS) {
			int aQ=aNQ.convert(aCoul);
			for (int s=0;s<24;s+=8) assertTrue(Math.abs(((aQ>>s)&255)-((aCoul>>s)&255))<=2,Integer.toHexString(aQ));
		}
		// A noisy picture never gives more colours than the network has neurons.
		BufferedImage aNoisy=picture(64,64,40);
		aNQ=new NeuQuant(ndn,aNoisy,8,1,null);
		aNQ.init();
		HashSet<Integer> aColors=new HashSet<>();
		for (int y=0;y<64;y++) for (int x=0;x<64;x++) aColors.add(aNQ.convert(aNoisy.getRGB(x,y)));
		assertTrue(aColors.size()<=8 && aColors.size()>1);
	}
}
