/*
 * Loads a picture into a Swing window, runs a multi-stage noise filter on a worker thread, shows
 * the original, the result, an alternating view or a difference image, and writes the result
 * through Jimi. Each run builds an edge map and does a first edge-guided weighted blur. It then
 * sets up a NeuQuant quantizer from that blur, maps the original pixels through it, and blurs
 * again guided by the quantized colours and the first pass's per-pixel change, with optional
 * sharpening and retexturing at the end. The stages share the image fields, the RADIUS and FACTOR_
 * fields reloaded from the sliders before each stage, and clipRect, which limits the edge, blur,
 * quantization and sharpening stages to a small window in fast mode. Pixels are read and written
 * through each BufferedImage's int[] buffer, and the spare top byte of a pixel carries change
 * values from one stage to the next. Two endless background threads flip the alternating view
 * every second and refresh the title with the stage and percent.
 */
import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/**
 * Window and pipeline in one object: it listens to its own buttons, view list and scroll bars, and
 * is the Runnable that a new worker thread runs for each Calc or Fast click.
 */
public class NDNoise extends JFrame implements ActionListener, ItemListener, AdjustmentListener, Runnable {
	static final String _VERSION="0.4";
	static final String _TITLE="NDNoise V"+_VERSION;
	static final boolean _VIEWALL=false;

	/**
	 * Name of the current stage, shown by the title thread while analyzing is true.
	 */
	String debugString="";

	/**
	 * Divisor applied to each channel's gradient magnitude before the cap at 255; a clean step
	 * from 0 to 255 gives 1020/1.8, about 566, so strong edges saturate.
	 */
	private static final double SCALE=1.8;
	private static final  int _WOBBLE_DELAY=1000; // in ms
	private static final  int _ADVANCE_DELAY=500; // in ms

	JFileChooser chooser=new JFileChooser();

	String inputFileName;

	JScrollPane scrollPanel;
	JPanel imgPanel;
	JSlider cSlider, eSlider, qSlider, shSlider, sSlider, tSlider, rSlider, fSlider;
	JButton expertButton;
	JButton loadButton, defaultButton;
	JButton processFastButton, processButton, saveButton;
	JLabel zoomLabel;
	JButton zoomPButton,zoomMButton;
	/**
	 * The zoom buttons keep it to two decimals and snap it to a whole number when it lands within
	 * 0.1 of one.
	 */
	double zoomFactor=1.0;
	ExpertFrame expertFrame;

	String imgName="(no image)";
	int imgW, imgH;
	/**
	 * All are TYPE_INT_RGB at the loaded image's size. imgEdges holds the smoothed edge map,
	 * imgQuant the quantized colours, imgFiltered the output and imgDiff a cached difference
	 * picture. loadFile nulls the last four so analyze allocates them at the new size.
	 */
	BufferedImage img, imgEdges, imgQuant, imgFiltered, imgDiff;
	/**
	 * Region in image pixels that the filters are limited to; null means the whole image. analyze
	 * sets it only for fast runs on large images, and paintPanel outlines it.
	 */
	Rectangle clipRect;
	boolean FAST=false;
	/**
	 * Used only when the image exceeds 1.3 times this size in both directions, i.e. wider than 416
	 * and taller than 312.
	 */
	int clipW=320,clipH=240;
	/**
	 * Written by the button handler and the worker, polled by the title thread.
	 */
	volatile boolean analyzing=false;
	/**
	 * Flipped between 0 and 1 by the wobble thread; 1 shows the filtered image in the alternating
	 * view.
	 */
	int wobbleIndex=0;
	/**
	 * Progress of the current stage, 0 to 99, written by the pixel loops and read only by the
	 * title thread.
	 */
	int percent=0;

	Choice viewChoice;

	/**
	 * Indexes into viewChoice, in the order its four items are added.
	 */
	static final int VC_ORIG=0;
	static final int VC_FILTERED=1;
	static final int VC_ALTERNATE=2;
	static final int VC_DIFF=3;

	//	Filters
	int	RADIUS=3;
	/**
	 * analyze reloads these from the sliders before each stage, so these start values are replaced
	 * on every run.
	 */
	double FACTOR_S=2.0;
	double FACTOR_H=5.0;
	double FACTOR_E=5.0;
	double FACTOR_Q=5.0;
	double FACTOR_T=10.0;
	double FACTOR_SH=24.0;
	int	SUBSAMPLE=10;

	/**
	 * Sliders must all exist before defaultValues runs. After showing the frame it starts the two
	 * polling threads and opens the load dialog at once.
	 */
	public NDNoise(String[] args) {
	    setDefaultLookAndFeelDecorated(true);
		addWindowListener ( new WindowAdapter() {
		    public void windowClosing ( WindowEvent e ) {
		        // Ending the JVM also stops the two endless polling threads.
		        System.exit( 0 );
		    }

		    public void windowDeiconified( WindowEvent e ) {}
		    public void windowIconified( WindowEvent e ) {}
	    }
	    );

		setTitle(_TITLE);
		setIconImage(new ImageIcon(getClass().getResource("Icons/Logo32.png")).getImage());

		chooser.setCurrentDirectory(new File(System.getProperty("user.home")));
		FileFilter filter = new FileFilter() {
	    	// Every file is listed; the filter only adds a hint to the dialog.
	    	public boolean accept( File f ) {
	    		return true;
	    	}
	    	public String getDescription() {
	    		return "Prefer PNG lossless format !";
	    	}
	   	};
	    chooser.setFileFilter(filter);

		JPanel aMainP=new JPanel();
		aMainP.setOpaque(true);
		aMainP.setLayout(new BorderLayout());
		setContentPane(aMainP);

		//	Image Panel
		imgPanel=new JPanel() {
			// Any repaint request on the panel draws the image at once; paintPanel returns while
			// imgPanel is still null.
			public void repaint() {
				paintPanel();
			}
		};
		imgPanel.setBackground(Color.BLACK);
		aMainP.add(scrollPanel=new JScrollPane(imgPanel),BorderLayout.CENTER);
		// The image is drawn straight onto the panel's Graphics rather than in a paint method, so
		// every scroll must redraw it.
		scrollPanel.getHorizontalScrollBar().addAdjustmentListener(this);
		scrollPanel.getVerticalScrollBar().addAdjustmentListener(this);

		//	Sliders Panel
		JPanel aControlPanel=new JPanel();
		aControlPanel.setLayout(new BorderLayout());
		aMainP.add(aControlPanel,BorderLayout.NORTH);

		JPanel aExtraPanel=new JPanel();
		aControlPanel.add(aExtraPanel,BorderLayout.EAST);
		aExtraPanel.setLayout(new GridLayout(0,1));

		aExtraPanel.add( defaultButton=new JButton("Reset",new ImageIcon(getClass().getResource("Icons/resetBut.gif"))));
		defaultButton.addActionListener(this);

		aExtraPanel.add( expertButton=new JButton("Expert",new ImageIcon(getClass().getResource("Icons/expertBut.gif"))));
		expertButton.addActionListener(this);

		JPanel aLabelPanel=new JPanel();
		aControlPanel.add(aLabelPanel,BorderLayout.WEST);
		aLabelPanel.setLayout(new GridLayout(0,1));

		JPanel aSliderPanel;
		aControlPanel.add(aSliderPanel=new JPanel(),BorderLayout.CENTER);
		aSliderPanel.setLayout(new GridLayout(0,1));

		// Labels and sliders fill two single-column grids in the same order, so the nth label
		// lines up with the nth slider; add them in pairs. Sliders keep the JSlider default range
		// 0 to 100 unless a maximum is set.
		aLabelPanel.add(new JLabel("Noise filtering"));
		aSliderPanel.add( qSlider=new JSlider(JSlider.HORIZONTAL));
		qSlider.setMajorTickSpacing(5);
		qSlider.setMinorTickSpacing(1);
		qSlider.setPaintLabels(true);

		aLabelPanel.add(new JLabel("Dots/spots/edges smoothing"));
		aSliderPanel.add( eSlider=new JSlider(JSlider.HORIZONTAL));
		eSlider.setMajorTickSpacing(5);
		eSlider.setMinorTickSpacing(1);
		eSlider.setPaintLabels(true);

		aLabelPanel.add(new JLabel("Resharpening"));
		aSliderPanel.add( shSlider=new JSlider(JSlider.HORIZONTAL));
		shSlider.setMajorTickSpacing(5);
		shSlider.setMinorTickSpacing(1);
		shSlider.setPaintLabels(true);

		aLabelPanel.add(new JLabel("Retexturing"));
		aSliderPanel.add( tSlider=new JSlider(JSlider.HORIZONTAL));
		tSlider.setMajorTickSpacing(5);
		tSlider.setMinorTickSpacing(1);
		tSlider.setPaintLabels(true);

		//	Expert frame
		expertFrame=new ExpertFrame(this);

		expertFrame.labelPanel.add(new JLabel("Color separation"));
		expertFrame.sliderPanel.add( sSlider=new JSlider(JSlider.HORIZONTAL));
		sSlider.setMajorTickSpacing(5);
		sSlider.setMinorTickSpacing(1);
		sSlider.setPaintLabels(true);

		expertFrame.labelPanel.add(new JLabel("Color precision"));
		expertFrame.sliderPanel.add( cSlider=new JSlider(JSlider.HORIZONTAL));
		cSlider.setMajorTickSpacing(5);
		cSlider.setMinorTickSpacing(1);
		cSlider.setPaintLabels(true);

		expertFrame.labelPanel.add(new JLabel("Influence radius (nb pix)"));
		expertFrame.sliderPanel.add( rSlider=new JSlider(JSlider.HORIZONTAL));
		// Capped at 50, so blurWeighted may average up to 101 by 101 neighbours per pixel.
		rSlider.setMaximum(50);
		rSlider.setMajorTickSpacing(5);
		rSlider.setMinorTickSpacing(1);
		rSlider.setPaintLabels(true);

		expertFrame.labelPanel.add(new JLabel("'Fast' factor"));
		expertFrame.sliderPanel.add( fSlider=new JSlider(JSlider.HORIZONTAL));
		fSlider.setMaximum(50);
		fSlider.setMajorTickSpacing(5);
		fSlider.setMinorTickSpacing(1);
		fSlider.setPaintLabels(true);

		// Must follow the creation of all eight sliders, since it sets each of them.
		defaultValues();

		//	Buttons panel
		JPanel aButtonPanel;
		aMainP.add(aButtonPanel=new JPanel(),BorderLayout.WEST);
		aButtonPanel.setLayout(new GridLayout(0,1));

		aButtonPanel.add( loadButton=new JButton("Load",new ImageIcon(getClass().getResource("Icons/openBut.gif"))));
		loadButton.addActionListener(this);
		loadButton.setHorizontalAlignment(SwingConstants.LEFT);

		aButtonPanel.add( processFastButton=new JButton("Fast",new ImageIcon(getClass().getResource("Icons/processBut.gif"))));
		processFastButton.addActionListener(this);
		processFastButton.setHorizontalAlignment(SwingConstants.LEFT);

		aButtonPanel.add( processButton=new JButton("Calc",new ImageIcon(getClass().getResource("Icons/processBut.gif"))));
		processButton.addActionListener(this);
		processButton.setHorizontalAlignment(SwingConstants.LEFT);

		JPanel aSmallPanel=new JPanel();
		aSmallPanel.setLayout(new GridLayout(0,1));
		aButtonPanel.add(aSmallPanel);

		aSmallPanel.add( viewChoice=new java.awt.Choice());
		viewChoice.addItemListener(this);
		viewChoice.add("Original");
		viewChoice.add("Filtered");
		viewChoice.add("Original/Filtered");
		viewChoice.add("Control (Diff)");

		aSmallPanel.add(zoomLabel=new JLabel("Zoom=1.0"));
		zoomLabel.setHorizontalAlignment(SwingConstants.CENTER);

		aButtonPanel.add( zoomPButton=new JButton("Zoom +",new ImageIcon(getClass().getResource("Icons/zoomPlusBut.gif"))));
		zoomPButton.addActionListener(this);
		zoomPButton.setHorizontalAlignment(SwingConstants.LEFT);

		aButtonPanel.add( zoomMButton=new JButton("Zoom -",new ImageIcon(getClass().getResource("Icons/zoomMinBut.gif"))));
		zoomMButton.addActionListener(this);
		zoomMButton.setHorizontalAlignment(SwingConstants.LEFT);

		aButtonPanel.add( saveButton=new JButton("Save",new ImageIcon(getClass().getResource("Icons/saveBut.gif"))));
		saveButton.addActionListener(this);
		saveButton.setEnabled(false);
		saveButton.setHorizontalAlignment(SwingConstants.LEFT);

		java.awt.Dimension aScreenSize=Toolkit.getDefaultToolkit().getScreenSize();
		pack();
		setSize( (int)(0.8*aScreenSize.width), (int)(0.8*aScreenSize.height));
		setLocationRelativeTo(null);
		setVisible(true);

		// Every second, while Original/Filtered is selected, toggles wobbleIndex and redraws, so
		// the panel flips between the two images. Errors are swallowed so the loop keeps going.
		Thread aWobbleThread=new Thread() {
			public void run() {
				while(true) {
					try {
						if (viewChoice.getSelectedIndex()==VC_ALTERNATE) {
							wobbleIndex++;
							wobbleIndex%=2;
							paintPanel();
						}
					}
				   	catch(Throwable t) {}
				   	try { sleep(_WOBBLE_DELAY); }
					catch(Throwable t) {}
				}
			}
		};
		aWobbleThread.start();

		// Every half second rewrites the title: stage and percent while analyzing, otherwise the
		// image name and size.
		Thread aAdvanceThread=new Thread() {
			public void run() {
				while(true) {
					try {
						if (analyzing) setTitle("Analyzing : "+debugString+" "+percent+"%");
						else setTitle(_TITLE+" - "+imgName+" - "+imgW+" x "+imgH);
					}
				   	catch(Throwable t) {}
				   	try { sleep(_ADVANCE_DELAY); }
					catch(Throwable t) {}
				}
			}
		};
		aAdvanceThread.start();

		// Cancelling this first dialog leaves img null and the panel black.
		loadFile();
	}

	void log(String aString, Throwable t) {
		System.err.print(aString+"\n");
		if (t!=null) t.printStackTrace();
	}

	/**
	 * With these positions analyze computes FACTOR_S=1+(60-50)/5=3, FACTOR_E=5,
	 * FACTOR_H=FACTOR_Q=10 and RADIUS=3, and skips sharpening and retexturing because their
	 * sliders are 0.
	 */
	void defaultValues() {
		sSlider.setValue(60);
		cSlider.setValue(12);
		rSlider.setValue(3);
		fSlider.setValue(10);
		eSlider.setValue(5);
		qSlider.setValue(10);
		tSlider.setValue(0);
		shSlider.setValue(0);
	}

	public void actionPerformed(ActionEvent e) {
		// While a run lasts, Calc, Fast, Load and Save do nothing. analyzing is set here, before
		// the worker starts, so a quick second click can't start another run.
		if ((e.getSource()==processButton) && !analyzing) {
			try {
				FAST=false;
				analyzing=true;
				new Thread(this).start();
			}		
			catch(Throwable t) {
				log("Error : ",t);
			}
		}
		else if ((e.getSource()==processFastButton) && !analyzing) {
			try {
				FAST=true;
				analyzing=true;
				new Thread(this).start();
			}
			catch(Throwable t) {
				log("Error : ",t);
			}
		}
		else if ((e.getSource()==loadButton) && !analyzing) {
			loadFile();
		}
		else if (e.getSource()==defaultButton) {
			defaultValues();
		}
		else if (e.getSource()==expertButton) {
			expertFrame.show();
		}
		else if (e.getSource()==zoomPButton) {
			// Above 1 the zoom steps by whole units, below 1 by a factor of 1.2. From 0.83,
			// 0.83*1.2=0.996 is within 0.1 of 1, so the next line snaps it to 1.0.
			if (zoomFactor<1.0) zoomFactor*=1.2;
			else zoomFactor+=1.0;
			if (Math.abs(zoomFactor-(int)(zoomFactor+0.5))<0.1) zoomFactor=(int)(zoomFactor+0.5);
			// Truncates to two decimals, so 1/1.2 becomes 0.83.
			zoomFactor=(int)(zoomFactor*100)/100.0;
			zoomLabel.setText("Zoom="+zoomFactor);
			// The scroll pane sizes its view from this, so the scroll bars follow the zoomed
			// image.
			imgPanel.setPreferredSize(new Dimension((int)(imgW*zoomFactor),(int)(imgH*zoomFactor)));
		  	imgPanel.revalidate();
			repaint();
		}
		else if (e.getSource()==zoomMButton) {
			// Zooming out from exactly 1.0 divides, giving 0.83 after truncation, and stops at 0.1.
			if (zoomFactor<=1.0) zoomFactor=Math.max(zoomFactor/1.2,0.1);
			else zoomFactor-=1.0;
			if (Math.abs(zoomFactor-(int)(zoomFactor+0.5))<0.1) zoomFactor=(int)(zoomFactor+0.5);
			zoomFactor=(int)(zoomFactor*100)/100.0;
			zoomLabel.setText("Zoom="+zoomFactor);
			imgPanel.setPreferredSize(new Dimension((int)(imgW*zoomFactor),(int)(imgH*zoomFactor)));
		  	imgPanel.revalidate();
			repaint();
		}
		else if ((e.getSource()==saveButton) && !analyzing) {
			saveFile();
		}
	}

	public void itemStateChanged(ItemEvent e) {
		if (e.getSource()==viewChoice) {
			repaint();
		}
	}

	public void adjustmentValueChanged(AdjustmentEvent e) {
		repaint();
	}

	/**
	 * Decodes the chosen file with Jimi and copies it into a TYPE_INT_RGB image so every filter
	 * can work on its int[] buffer. Cancelling changes nothing; failures are logged, and the name
	 * fields change only after the copy succeeds.
	 */
	void loadFile() {
		int returnVal = chooser.showOpenDialog(this);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			debugString="Loading";
     		String aFileName=chooser.getSelectedFile().getAbsolutePath();
			log("Loading file : "+aFileName+"...",null);
			try {
				Image aImg=Jimi.getImage(aFileName);
				MediaTracker tracker = new MediaTracker(this);
				tracker.addImage(aImg,0);
				// Blocks until decoding finishes, so getWidth and getHeight return real sizes.
				tracker.waitForID(0);
				if (tracker.isErrorID(0)) throw new java.io.IOException("Can't decode "+aFileName);
				imgW=aImg.getWidth(null);
				imgH=aImg.getHeight(null);
				img=new BufferedImage(imgW,imgH,BufferedImage.TYPE_INT_RGB);
				img.getGraphics().drawImage(aImg,0,0,null);
				// Results from an earlier run belong to the old image; clearing them makes analyze
				// allocate new buffers.
				imgFiltered=null;
				imgQuant=null;
				imgEdges=null;
				imgDiff=null;
				saveButton.setEnabled(false);
				viewChoice.select(VC_ORIG);
				imgPanel.setPreferredSize(new Dimension((int)(imgW*zoomFactor),(int)(imgH*zoomFactor)));
				imgPanel.revalidate();
				repaint();
				inputFileName=aFileName;
				imgName=chooser.getSelectedFile().getName();
			}
			catch(Throwable t) {
				log("Error, can't load image... ",t);
			}
		}
	}

	/**
	 * Proposes the input path with its extension replaced, so /photos/cat.jpg becomes
	 * /photos/cat-NDN.png, and writes imgFiltered to the chosen path. A path with no dot just gets
	 * the suffix appended.
	 */
	void saveFile() {
		String aFileName=inputFileName;
		if (aFileName!=null) {
			if (aFileName.lastIndexOf(".")>0) aFileName=aFileName.substring(0,aFileName.lastIndexOf("."));
			aFileName+="-NDN.png";
		}
		chooser.setSelectedFile(new File(aFileName));
		int returnVal = chooser.showSaveDialog(this);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			debugString="Saving";
     		aFileName=chooser.getSelectedFile().getAbsolutePath();
			log("Saving file : "+aFileName+"...\n",null);
			try {
				JimiWriter writer=Jimi.createJimiWriter(aFileName);
				writer.setSource(imgFiltered);
				writer.putImage(aFileName);
			}
			catch(Throwable t) {
				log("Error, can't save image... ",t);
			}
		}
	}

	public void paint(Graphics g) {
		// Swing paints the frame and its children first, so the image drawn next is not covered by
		// the panel's background.
		super.paint(g);
		paintPanel();
	}

	/**
	 * Draws the chosen view at the panel's origin scaled by zoomFactor, using the original
	 * whenever the chosen result does not exist yet. It is called from the event thread, the
	 * wobble thread and the worker.
	 */
	void paintPanel() {
		if (imgPanel==null) return;
		java.awt.Graphics aG=imgPanel.getGraphics();
		if (aG==null) return;
		aG.setColor(Color.BLACK);
		if (img==null) {
			aG.fillRect(0,0,imgPanel.getWidth(),imgPanel.getHeight());
		}
		else {
			Image aImg=img;
			switch(viewChoice.getSelectedIndex()) {
				case VC_FILTERED:
					// No break: this case runs on into the VC_ALTERNATE test, which can only pick
					// imgFiltered again.
					if (imgFiltered!=null) aImg=imgFiltered;
				case VC_ALTERNATE:
					if ((imgFiltered!=null) && (wobbleIndex>0)) aImg=imgFiltered;
					break;
				case VC_DIFF:
					// Built on first request after a run and reused until analyze or loadFile
					// clears it.
					if ((imgDiff==null) && (imgFiltered!=null)) evalDiff();
					if (imgDiff!=null) aImg=imgDiff;
					break;
			}
			aG.drawImage(aImg,0,0,(int)(imgW*zoomFactor),(int)(imgH*zoomFactor), null);
			if (clipRect!=null) {
				// XOR drawing keeps the outline visible over light and dark pixels.
				aG.setXORMode(Color.WHITE);
				aG.drawRect((int)(clipRect.x*zoomFactor),(int)(clipRect.y*zoomFactor),(int)(clipRect.width*zoomFactor),(int)(clipRect.height*zoomFactor));
			}
		}
	}

	/**
	 * Each channel is original minus filtered, capped to -127..127 and offset by 127, so unchanged
	 * pixels are mid grey. Red 200 in the original and 150 after filtering gives 177.
	 */
	void evalDiff() {
		int[] aSPix=((java.awt.image.DataBufferInt)img.getRaster().getDataBuffer()).getData();
		int[] aFPix=((java.awt.image.DataBufferInt)imgFiltered.getRaster().getDataBuffer()).getData();
		imgDiff=new BufferedImage(imgW,imgH,BufferedImage.TYPE_INT_RGB);
		int[] aDPix=((java.awt.image.DataBufferInt)imgDiff.getRaster().getDataBuffer()).getData();
		int aCont=1;
		for (int i=0;i<aSPix.length;i++) {
			int r=((aSPix[i]>>16)&255)-((aFPix[i]>>16)&255);
			r=r*aCont;
			r=127+(r>=127 ? 127 : (r<=-127 ? -127 : r));
			int g=((aSPix[i]>>8)&255)-((aFPix[i]>>8)&255);
			g=g*aCont;
			g=127+(g>=127 ? 127 : (g<=-127 ? -127 : g));
			int b=(aSPix[i]&255)-(aFPix[i]&255);
			b=b*aCont;
			b=127+(b>=127 ? 127 : (b<=-127 ? -127 : b));
			aDPix[i]=0xFF000000+(r<<16)+(g<<8)+b;
		}
	}

	/**
	 * Counts distinct colour cells after dividing each channel by 10, so (255,0,13) falls in cell
	 * 25:0:1. The result is at most 26*26*26=17576, 1 for a uniform image and 0 for an empty one.
	 */
	int colorComplexity(BufferedImage aSrc) {
		int[] aSPix=((java.awt.image.DataBufferInt)aSrc.getRaster().getDataBuffer()).getData();
		java.util.HashSet aHS=new java.util.HashSet(256);
		int aSize=10;
		for (int i=0;i<aSPix.length;i++) {
			percent=(100*i)/aSPix.length;
			int aCoul=aSPix[i];
			int r=(aCoul>>16)&255;
			int g=(aCoul>>8)&255;
			int b=aCoul&255;
			String aSign=(r/aSize)+":"+(g/aSize)+":"+(b/aSize);
			if (!aHS.contains(aSign)) aHS.add(aSign);
		}
		return aHS.size();
	}

	/**
	 * Each output pixel in the region is a weighted mean of its (2*RADIUS+1)^2 neighbours, then
	 * blended back toward the source pixel by 1/(1+aQ), aQ being the top byte of the aQual pixel.
	 * The top byte of each written aDest pixel holds the mean absolute change from the source.
	 * Pixels outside the region are not written.
	 */
	void blurWeighted(BufferedImage aSrc, BufferedImage aE, BufferedImage aQual, BufferedImage aDest, boolean aFast) {
		int[] aSPix=((java.awt.image.DataBufferInt)aSrc.getRaster().getDataBuffer()).getData();
		int[] aEPix=((java.awt.image.DataBufferInt)aE.getRaster().getDataBuffer()).getData();
		int[] aQPix=((java.awt.image.DataBufferInt)aQual.getRaster().getDataBuffer()).getData();
		int[] aDPix=((java.awt.image.DataBufferInt)aDest.getRaster().getDataBuffer()).getData();
		double[] aEFact=new double[256]; // Edges exp LUT
		double[] aQFact=new double[256]; // Quality exp LUT
		aEFact[0]=1.0;
		aQFact[0]=1.0;
		for (int p=1;p<256;p++) {
			// With FACTOR_E=5, an edge distance of 5 weighs about 0.38 and 10 about 0.02.
			aEFact[p]=Math.exp(-(p*p)/(1+FACTOR_E*FACTOR_E)); // p*p: LUT for p^2!
			aQFact[p]=Math.exp(-(p*p)/(1+FACTOR_Q*FACTOR_Q)); // p*p: LUT for p^2!
			// The power steepens the falloff: with FACTOR_Q=10 and FACTOR_S=3, a distance of 10
			// weighs exp(-100/101)^3, about 0.05.
			aQFact[p]=Math.pow(aQFact[p],FACTOR_S);
		}

		int[] aAbs255=new int[511]; // Abs255 LUT
		// Indexed with 255+d for d in -255..255, it returns |d|.
		for (int p=0;p<256;p++) aAbs255[255+p]=aAbs255[255-p]=p;

		// By the fast pass analyze has set SUBSAMPLE to 1, so aTh is 1 and only pixels whose aQ is
		// 0 are skipped.
		int aTh=(int)Math.sqrt(SUBSAMPLE);

		java.util.Date aDate;

		aDate=new java.util.Date();
		int aXMin,aXMax,aYMin,aYMax;
		if (clipRect==null) {
			aXMin=0; aXMax=imgW; aYMin=0; aYMax=imgH;
		}
		else {
			aXMin=clipRect.x; aXMax=clipRect.x+clipRect.width; aYMin=clipRect.y; aYMax=clipRect.y+clipRect.height;
		}

		for (int x=aXMin;x<aXMax;x++) {
			percent=(100*(x-aXMin))/(aXMax-aXMin);
			for (int y=aYMin;y<aYMax;y++) {
				double r,g,b;
				r=g=b=0;
				double wH,wQ,wE;
				int aCoul,rS,gS,bS,aSum,rE,gE,bE,rQ,gQ,bQ,aQ,rEE,gEE,bEE,rQQ,gQQ,bQQ,xx,yy;
				// Buffers are row-major, so pixel (x,y) sits at x+y*imgW.
				int i=x+y*imgW;
				aCoul=aSPix[i];
				rS=(aCoul>>16)&255;
				gS=(aCoul>>8)&255;
				bS=aCoul&255;
				aCoul=aEPix[i];
				rE=(aCoul>>16)&255;
				gE=(aCoul>>8)&255;
				bE=aCoul&255;
				aCoul=aQPix[i];
				rQ=(aCoul>>16)&255;
				gQ=(aCoul>>8)&255;
				bQ=aCoul&255;
				aQ=(aCoul>>24)&255;
				if (!aFast || (aQ>=aTh)) { // In fast mode, only pixels with aQ>=aTh are processed
					// aQ 0 keeps the source pixel; aQ 9 gives 0.1, so the result is 90 percent
					// neighbourhood mean.
					double wB=1.0/(1.0+aQ); // Basic weight
					double wTot=0;
					for (int xxx=-RADIUS;xxx<=RADIUS;xxx++) {
						// Neighbours past the border reuse the nearest edge pixel, which counts it
						// several times.
						xx=x+xxx; xx=(xx<0 ? 0 : xx>=imgW ? imgW-1 : xx);
						for (int yyy=-RADIUS;yyy<=RADIUS;yyy++) {
							yy=y+yyy; yy=(yy<0 ? 0 : yy>=imgH ? imgH-1 : yy);
							int j=xx+yy*imgW;
							wQ=wE=0; // All weightings
							// analyze loads FACTOR_H and FACTOR_Q from one slider h, so this
							// centre weight is exp(-h²/(1+h²))^FACTOR_S, at least e^-FACTOR_S.
							// With the centre's own distances at 0, wTot stays above 0. The
							// defaults give about 0.05.
							wH=((xxx==0) && (yyy==0)) ? aQFact[(int)FACTOR_H] : 1.0;
							// Distance Edges
							aSum=0;
							aCoul=aEPix[j];
							rEE=(aCoul>>16)&255;
							aSum+=aAbs255[255+rE-rEE];
							gEE=(aCoul>>8)&255;
							aSum+=aAbs255[255+gE-gEE];
							bEE=aCoul&255;
							aSum+=aAbs255[255+bE-bEE];
							wE=aEFact[aSum/3];
							// Distance Quality
							aSum=0;
							aCoul=aQPix[j];
							rQQ=(aCoul>>16)&255;
							aSum+=aAbs255[255+rQ-rQQ];
							gQQ=(aCoul>>8)&255;
							aSum+=aAbs255[255+gQ-gQQ];
							bQQ=aCoul&255;
							aSum+=aAbs255[255+bQ-bQQ];
							wQ=aQFact[aSum/3];
							// Accumulate
							aCoul=aSPix[j];
							double wX=wQ*wE*wH;
							r+=wX*((aCoul>>16)&255);
							g+=wX*((aCoul>>8)&255);
							b+=wX*(aCoul&255);
							wTot+=wX;
						}
					}
					// Both steps are convex mixes of 0..255 values, so each channel stays within
					// 0..255.
					r/=wTot;g/=wTot;b/=wTot;
					r=(int)(wB*rS+(1-wB)*r);
					g=(int)(wB*gS+(1-wB)*g);
					b=(int)(wB*bS+(1-wB)*b);
				}
				else {
					// Skipped pixels keep the source colour, so their stored change is 0.
					r=rS;g=gS;b=bS;
				}
				aSum=0;
				aSum+=aAbs255[255+(int)(rS-r)];
				aSum+=aAbs255[255+(int)(gS-g)];
				aSum+=aAbs255[255+(int)(bS-b)];
				aSum/=3;
				// TYPE_INT_RGB ignores the top byte when drawing, but the int[] keeps it for
				// analyze to copy.
				aDPix[x+y*imgW]=((aSum&255)<<24)+(((int)r&255)<<16)+(((int)g&255)<<8)+((int)b&255);
			}
		}
		log("Blur processing time : "+((new java.util.Date().getTime()-aDate.getTime())/1000),null);
	}

	/**
	 * A 3x3 Sobel gradient per channel, divided by SCALE and capped at 255, goes into aTmp; a 3x3
	 * box average of aTmp goes into aDest. A flat area gives 0. analyze passes imgFiltered as
	 * aTmp, and the first blur overwrites that region.
	 */
	void edgesFilterRGBAll(BufferedImage aSrc, BufferedImage aDest, BufferedImage aTmp) {
		int rgbPixels[]=((java.awt.image.DataBufferInt)aSrc.getRaster().getDataBuffer()).getData();
		int newPixels[]=((java.awt.image.DataBufferInt)aDest.getRaster().getDataBuffer()).getData();
		int tmpPixels[]=((java.awt.image.DataBufferInt)aTmp.getRaster().getDataBuffer()).getData();
		long sum1, sum2;
		double sum;
		int r,g,b;
		int aXMin,aXMax,aYMin,aYMax;
		if (clipRect==null) {
			aXMin=0; aXMax=imgW; aYMin=0; aYMax=imgH;
		}
		else {
			aXMin=clipRect.x; aXMax=clipRect.x+clipRect.width; aYMin=clipRect.y; aYMax=clipRect.y+clipRect.height;
		}

		for(int col=aXMin;col<aXMax;col++) {
			// The outer one-pixel frame of the region has no full 3x3 neighbourhood and is set to
			// opaque black, in aTmp too, as the smoothing pass below reads it.
			newPixels[imgW*aYMin+col]=0xFF000000;
			newPixels[imgW*(aYMax-1)+col]=0xFF000000;
			tmpPixels[imgW*aYMin+col]=0xFF000000;
			tmpPixels[imgW*(aYMax-1)+col]=0xFF000000;
		}

		for(int row=aYMin+1;row<aYMax-1;row++) {
			newPixels[imgW*row+aXMin]=0xFF000000;
			newPixels[imgW*row+(aXMax-1)]=0xFF000000;
			tmpPixels[imgW*row+aXMin]=0xFF000000;
			tmpPixels[imgW*row+(aXMax-1)]=0xFF000000;
			for(int col=aXMin+1;col<aXMax-1;col++) {
				// r
				sum1= ((rgbPixels[imgW*(row-1)+ col+1] >> 16) & 0xFF)
					  - ((rgbPixels[imgW*(row-1)+ col-1] >> 16) & 0xFF)
					  + 2*(((rgbPixels[imgW*row+ col+1] >> 16)    & 0xFF)
					  - ((rgbPixels[imgW*row+ col-1] >> 16)    & 0xFF))
					  + ((rgbPixels[imgW*(row+1)+ col+1] >> 16) & 0xFF)
					  - ((rgbPixels[imgW*(row+1)+ col-1] >> 16) & 0xFF);
				sum2= ((rgbPixels[imgW*(row+1)+ col-1]>> 16) & 0xFF)
					  + 2*((rgbPixels[imgW*(row+1)+ col]>> 16)    & 0xFF)
					  + ((rgbPixels[imgW*(row+1)+ col+1]>> 16) & 0xFF)
					  -(((rgbPixels[imgW*(row-1)+ col-1]>> 16) & 0xFF)
					  + 2*((rgbPixels[imgW*(row-1)+ col]>> 16)    & 0xFF)
					  + ((rgbPixels[imgW*(row-1)+ col+1]>> 16) & 0xFF));
				// sum1 is the horizontal response and sum2 the vertical one, each with the middle
				// term doubled; both are long, so squaring cannot overflow.
				sum = Math.sqrt( sum1*sum1 + sum2*sum2 )/SCALE;
				r=((int)sum<255) ? ((int)sum) : 255;
				// g
				sum1= ((rgbPixels[imgW*(row-1)+ col+1] >> 8) & 0xFF)
					  - ((rgbPixels[imgW*(row-1)+ col-1] >> 8) & 0xFF)
					  + 2*(((rgbPixels[imgW*row+ col+1] >> 8)    & 0xFF)
					  - ((rgbPixels[imgW*row+ col-1] >> 8)    & 0xFF))
					  + ((rgbPixels[imgW*(row+1)+ col+1] >> 8) & 0xFF)
					  - ((rgbPixels[imgW*(row+1)+ col-1] >> 8) & 0xFF);
				sum2= ((rgbPixels[imgW*(row+1)+ col-1]>> 8) & 0xFF)
					  + 2*((rgbPixels[imgW*(row+1)+ col]>> 8)    & 0xFF)
					  + ((rgbPixels[imgW*(row+1)+ col+1]>> 8) & 0xFF)
					  -(((rgbPixels[imgW*(row-1)+ col-1]>> 8) & 0xFF)
					  + 2*((rgbPixels[imgW*(row-1)+ col]>> 8)    & 0xFF)
					  + ((rgbPixels[imgW*(row-1)+ col+1]>> 8) & 0xFF));
				sum = Math.sqrt( sum1*sum1 + sum2*sum2 )/SCALE;
				g=((int)sum<255) ? ((int)sum) : 255;
				// b
				sum1= ((rgbPixels[imgW*(row-1)+ col+1]) & 0xFF)
					  - ((rgbPixels[imgW*(row-1)+ col-1]) & 0xFF)
					  + 2*(((rgbPixels[imgW*row+ col+1])    & 0xFF)
					  - ((rgbPixels[imgW*row+ col-1])    & 0xFF))
					  + ((rgbPixels[imgW*(row+1)+ col+1]) & 0xFF)
					  - ((rgbPixels[imgW*(row+1)+ col-1]) & 0xFF);
				sum2= ((rgbPixels[imgW*(row+1)+ col-1]) & 0xFF)
					  + 2*((rgbPixels[imgW*(row+1)+ col])& 0xFF)
					  + ((rgbPixels[imgW*(row+1)+ col+1]) & 0xFF)
					  -(((rgbPixels[imgW*(row-1)+ col-1]) & 0xFF)
					  + 2*((rgbPixels[imgW*(row-1)+ col])    & 0xFF)
					  + ((rgbPixels[imgW*(row-1)+ col+1]) & 0xFF));
				sum = Math.sqrt( sum1*sum1 + sum2*sum2 )/SCALE;
				b=((int)sum<255) ? ((int)sum) : 255;
				// Gradients go to aTmp so the smoothing pass reads a complete gradient field.
				tmpPixels[imgW*row+col] = 0xFF000000|(r << 16)|(g << 8) |b;
			}//x
		}//y
		// The average includes the black frame, so pixels next to it come out darker.
		for(int row=aYMin+1;row<aYMax-1;row++) {
			for(int col=aXMin+1;col<aXMax-1;col++) {
				int aB=0,aG=0,aR=0;
				for(int x=-1;x<=1;x++) {
					for(int y=-1;y<=1;y++) {
						aR+=(tmpPixels[imgW*(row+y)+ (col+x)]>>16)&255;
						aG+=(tmpPixels[imgW*(row+y)+ (col+x)]>>8)&255;
						aB+=(tmpPixels[imgW*(row+y)+ (col+x)])&255;
					}
				}
				aR/=9;
				aG/=9;
				aB/=9;
				newPixels[imgW*row+col]=0xFF000000|(aR << 16)|(aG << 8) |aB;
			}//x
		}//y
	}

	public void run() {
		analyze();
	}

	void analyze() {
		// The buttons stay disabled while the worker thread runs, so only one analysis uses the
		// shared images at a time. They come back on after the catch whether or not the run threw;
		// Save only when it did not.
		processFastButton.setEnabled(false);
		processButton.setEnabled(false);
		loadButton.setEnabled(false);
		saveButton.setEnabled(false);
		analyzing=true;
		// Shows the original while the result buffers are being rewritten.
		viewChoice.select(VC_ORIG);
		paintPanel();

		try {

			percent=0;

			int s=imgW*imgH;
			
			// Kept for later runs on the same image. imgFiltered starts as a copy of the original,
			// so the part outside a fast window shows the photo.
			if (imgEdges==null) {
				imgEdges=new BufferedImage(imgW,imgH,BufferedImage.TYPE_INT_RGB);
				imgEdges.getGraphics().drawImage(img,0,0,null);
			}
			if (imgQuant==null) {
				imgQuant=new BufferedImage(imgW,imgH,BufferedImage.TYPE_INT_RGB);
			}
			// One flat colour leaves every quality distance at 0 in the first blur, so each wQ is
			// 1.
			imgQuant.getGraphics().fillRect(0,0,imgW,imgH);
			
			if (imgFiltered==null) {
				imgFiltered=new BufferedImage(imgW,imgH,BufferedImage.TYPE_INT_RGB);
				imgFiltered.getGraphics().drawImage(img,0,0,null);
			}
			// A cached difference picture is stale once filtering starts.
			imgDiff=null;
			if (FAST && (imgW>clipW*1.3) && (imgH>clipH*1.3)) {
				// Maps the centre of the visible scroll area to image coordinates; the fraction is
				// the same at any zoom. imgW 1000, value 200, visible 400 and maximum 1000 give
				// 400, so the 320-wide window starts at 240.
				int aXPos=(int)((double)imgW*(scrollPanel.getHorizontalScrollBar().getValue()+scrollPanel.getHorizontalScrollBar().getVisibleAmount()/2)/scrollPanel.getHorizontalScrollBar().getMaximum())-clipW/2;
				int aYPos=(int)((double)imgH*(scrollPanel.getVerticalScrollBar().getValue()+scrollPanel.getVerticalScrollBar().getVisibleAmount()/2)/scrollPanel.getVerticalScrollBar().getMaximum())-clipH/2;
				// Keeps the window inside the image; the 1.3 test leaves room for it.
				if (aXPos<0) aXPos=0;
				if ((aXPos+clipW)>imgW) aXPos=imgW-clipW;
				if (aYPos<0) aYPos=0;
				if ((aYPos+clipH)>imgH) aYPos=imgH-clipH;
				clipRect=new Rectangle(aXPos,aYPos,clipW,clipH);
			}
			else {
				clipRect=null;
			}
			
			debugString="Edges detection";
			
			edgesFilterRGBAll(img,imgEdges,imgFiltered);

			percent=0;
			debugString="Bluring";

			RADIUS=rSlider.getValue();
			// Below 50 the else branch gives 1/(50-s)/5, from 0.004 at 0 to 0.2 at 49.
			FACTOR_S=sSlider.getValue();
			if (FACTOR_S>=50) FACTOR_S=1.0+(FACTOR_S-50)/5.0; // Slider 50..100 => 1..11
			else FACTOR_S=(1.0/(50.0-FACTOR_S))/5.0;
			FACTOR_H=qSlider.getValue();
			FACTOR_E=eSlider.getValue();
			FACTOR_Q=qSlider.getValue();
			// First pass, never in fast mode, guided by edges only since imgQuant is flat; its
			// per-pixel change lands in the top byte of imgFiltered.
			blurWeighted(img,imgEdges,imgQuant,imgFiltered,false);

			percent=0;
			debugString="Neural Quantization";
			if (FAST) SUBSAMPLE=fSlider.getValue();
			else SUBSAMPLE=1;
			SUBSAMPLE=1;
			BufferedImage aRefQ=imgFiltered;
			// Slider 12 gives 491, halved to 245 for a fast window, where the quantizer is set up
			// from the window's filtered pixels only.
			int aColPrec=(int)(cSlider.getValue()*40.96);
			if (clipRect!=null) {
				aRefQ=new BufferedImage(clipRect.width,clipRect.height,BufferedImage.TYPE_INT_RGB);
				aRefQ.getGraphics().drawImage(imgFiltered.getSubimage(clipRect.x,clipRect.y,clipRect.width,clipRect.height),0,0,null);
				aColPrec/=2;
			}
			NeuQuant aNQ=new NeuQuant(this,aRefQ,aColPrec,SUBSAMPLE,null);
			aNQ.init();

			debugString="Color Reduction";
			int[] aPixels=((java.awt.image.DataBufferInt)img.getRaster().getDataBuffer()).getData();
			int[] aPixels2=((java.awt.image.DataBufferInt)imgQuant.getRaster().getDataBuffer()).getData();
			int[] aPixels3=((java.awt.image.DataBufferInt)imgFiltered.getRaster().getDataBuffer()).getData();

			// Pixels outside a fast window thus hold original colours; the loop overwrites the
			// region.
			imgQuant.getGraphics().drawImage(img,0,0,null);
			if (clipRect==null) {
				for (int i=0;i<s;i++) {
					// Colour from the original pixel mapped through the quantizer, top byte from
					// the first pass's change, which the second blur reads as aQ.
					aPixels2[i]=(0xFFFFFF&aNQ.convert(aPixels[i]))+(0xFF000000&aPixels3[i]);
				}
			}
			else {
				for (int x=clipRect.x;x<clipRect.x+clipRect.width;x++) for (int y=clipRect.y;y<clipRect.y+clipRect.height;y++) {
					int i=x+y*imgW;
					aPixels2[i]=(0xFFFFFF&aNQ.convert(aPixels[i]))+(0xFF000000&aPixels3[i]);
				}
			}
			
			percent=0;
			debugString="Filtering";

			// Read again, so a slider moved during the earlier stages applies to the second pass.
			FACTOR_S=sSlider.getValue();
			if (FACTOR_S>=50) FACTOR_S=1.0+(FACTOR_S-50)/5.0; // Slider 50..100 => 1..11
			else FACTOR_S=(1.0/(50.0-FACTOR_S))/5.0;
			FACTOR_H=qSlider.getValue();
			FACTOR_E=eSlider.getValue();
			FACTOR_Q=qSlider.getValue();

			blurWeighted(img,imgEdges,imgQuant,imgFiltered,FAST);

			debugString="Sharpening";
			
			FACTOR_SH=shSlider.getValue();
			if (FACTOR_SH>0.0) {
				// imgEdges is not read again in this run and serves as scratch.
				sharpening(imgFiltered,imgEdges);
			}
			
			debugString="Retexturing";

			FACTOR_T=tSlider.getValue();
			if (FACTOR_T>0.0) {
				// Covers the whole image even in fast mode.
				retexturing(img,imgFiltered);
			}

			percent=0;
			saveButton.setEnabled(true);
		}
		catch(Throwable t) {
			log("Error while analyzing : ",t);
		}
		// Reached after success or failure; the wobble thread then flips this view every second.
		viewChoice.select(VC_ALTERNATE);
		paintPanel();
		analyzing=false;
		debugString="";
		processFastButton.setEnabled(true);
		processButton.setEnabled(true);
		loadButton.setEnabled(true);
	}

	/**
	 * Sharpens the interior of the region, leaving its one-pixel frame as it was. Results go to
	 * aTmp and are copied back, so every kernel reads unsharpened neighbours.
	 */
	void sharpening(BufferedImage aSrc, BufferedImage aTmp) {
		int rgbPixels[]=((java.awt.image.DataBufferInt)aSrc.getRaster().getDataBuffer()).getData();
		int tmpPixels[]=((java.awt.image.DataBufferInt)aTmp.getRaster().getDataBuffer()).getData();

		int aXMin,aXMax,aYMin,aYMax;
		if (clipRect==null) {
			aXMin=0; aXMax=imgW; aYMin=0; aYMax=imgH;
		}
		else {
			aXMin=clipRect.x; aXMax=clipRect.x+clipRect.width; aYMin=clipRect.y; aYMax=clipRect.y+clipRect.height;
		}
		
		// The centre weight aStrong and eight neighbours at -1 sum to aStrong-8, so a flat area
		// keeps its value. FACTOR_SH 24 gives 76 and a divisor of 68. Above 91 it works as 91, so
		// the divisor stays at least 1.
		int aStrong=Math.max(9,(int)(100-FACTOR_SH));
		for(int row=aYMin+1;row<aYMax-1;row++) {
			for(int col=aXMin+1;col<aXMax-1;col++) {
				int aB=0,aG=0,aR=0;
				for(int x=-1;x<=1;x++) {
					for(int y=-1;y<=1;y++) {
						if ((x==0)&&(y==0)) {
							aR+=aStrong*((rgbPixels[imgW*(row+y)+ (col+x)]>>16)&255);
							aG+=aStrong*((rgbPixels[imgW*(row+y)+ (col+x)]>>8)&255);
							aB+=aStrong*((rgbPixels[imgW*(row+y)+ (col+x)])&255);
						}
						else {
							aR-=(rgbPixels[imgW*(row+y)+ (col+x)]>>16)&255;
							aG-=(rgbPixels[imgW*(row+y)+ (col+x)]>>8)&255;
							aB-=(rgbPixels[imgW*(row+y)+ (col+x)])&255;
						}
					}
				}
				// With FACTOR_SH 24, a centre of 120 among neighbours of 100 gives
				// (76*120-800)/68=122.
				aR/=(aStrong-8);
				aG/=(aStrong-8);
				aB/=(aStrong-8);
				// Strong edges overshoot either way, hence the clamp.
				aR=(aR>=255 ? 255 : (aR<=0 ? 0 : aR));
				aG=(aG>=255 ? 255 : (aG<=0 ? 0 : aG));
				aB=(aB>=255 ? 255 : (aB<=0 ? 0 : aB));
				tmpPixels[imgW*row+col]=0xFF000000|(aR << 16)|(aG << 8) |aB;
			}//x
		}//y
		for(int row=aYMin+1;row<aYMax-1;row++) {
			for(int col=aXMin+1;col<aXMax-1;col++) {
				rgbPixels[imgW*row+col]=tmpPixels[imgW*row+col];
			}//x
		}//y
	}

// Rapelle le detail de la photo sur la texturation de la reconstitution...
	void retexturing(BufferedImage aSrc, BufferedImage aDest) {
		// Over the whole buffer, the filtered pixel moves toward the original by
		// exp(-d²/(1+FACTOR_T²)), d being their mean channel distance. With FACTOR_T 10, d 0
		// restores the original fully and d 10 takes about 37 percent of it.
		int[] aSPix=((java.awt.image.DataBufferInt)aSrc.getRaster().getDataBuffer()).getData();
		int[] aDPix=((java.awt.image.DataBufferInt)aDest.getRaster().getDataBuffer()).getData();
		double[] aTFact=new double[256]; // Texture exp LUT
		aTFact[0]=1.0;
		for (int p=1;p<256;p++) aTFact[p]=Math.exp(-(p*p)/(1+FACTOR_T*FACTOR_T)); // p*p: LUT for p^2!
		for (int x=0;x<aSPix.length;x++) {
			percent=(100*x)/aSPix.length;
			int aSum;
			double aFact;
			int aCoul=aSPix[x];
			int rS=(aCoul>>16)&255;
			int gS=(aCoul>>8)&255;
			int bS=aCoul&255;
			aCoul=aDPix[x];
			int rD=(aCoul>>16)&255;
			int gD=(aCoul>>8)&255;
			int bD=aCoul&255;
			// Distance
			aSum=0;
			int aD=rD-rS;
			aSum+=aD>0 ? aD : -aD;
			aD=gD-gS;
			aSum+=aD>0 ? aD : -aD;
			aD=bD-bS;
			aSum+=aD>0 ? aD : -aD;
			aFact=aTFact[aSum/3];
			// Accumulate
			rD=(int)(rD*(1-aFact)+rS*aFact);
			gD=(int)(gD*(1-aFact)+gS*aFact);
			bD=(int)(bD*(1-aFact)+bS*aFact);
			// The top byte becomes opaque, replacing the change value left by the blur.
			aDPix[x]=0xFF000000|(rD<<16)|(gD<<8)|bD;
		}
	}

	public static void main(String[] args) {
	    try {
		    // Falls back to the default look and feel with a warning when the platform one cannot
		    // be set.
		    UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
	    }
        catch ( Exception exc ) {
  		    System.err.println( "Warning, can't load L&F: " + exc );
        }
		new NDNoise(args);
	}
}
