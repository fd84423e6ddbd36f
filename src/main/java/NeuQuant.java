import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

/**
 * Neural-network colour quantization (NeuQuant, after A. Dekker): a chain of neurons in RGB space,
 * a Kohonen self-organising network, learns the colours of an image and becomes its palette.
 */
public class NeuQuant {
	// A prime stride that does not divide the pixel count visits every pixel once per cycle.
	static final int[] PRIMES={499,491,487,503};
	// Learning rate and radius fall geometrically to this part of their start value.
	static final double END_FACTOR=0.03;

	NDNoise ndn;
	int[] pixels;
	int netSize;
	int sample;
	double[][] network;

	public NeuQuant(NDNoise aNDN, BufferedImage aImg, int aColors, int aSample, ImageObserver aObs) {
		ndn=aNDN;
		pixels=aImg.getRGB(0,0,aImg.getWidth(),aImg.getHeight(),null,0,aImg.getWidth());
		netSize=aColors;
		sample=aSample;
	}

	void init() {
		// Neurons start evenly spaced on the grey diagonal, from black to white.
		network=new double[netSize][3];
		for (int i=0;i<netSize;i++) network[i][0]=network[i][1]=network[i][2]=255.0*i/Math.max(1,netSize-1);

		int aStep=PRIMES[0];
		for (int p : PRIMES) {
			if (pixels.length%p!=0) {
				aStep=p;
				break;
			}
		}
		int aSamples=pixels.length/sample;
		double aFall=Math.pow(END_FACTOR,1.0/Math.max(1,aSamples));
		double aAlpha=1.0;
		double aRadius=netSize/8.0;
		int aPos=0;
		for (int k=0;k<aSamples;k++) {
			ndn.percent=(100*k)/aSamples;
			int aCoul=pixels[aPos];
			int r=(aCoul>>16)&255;
			int g=(aCoul>>8)&255;
			int b=aCoul&255;
			// The closest neuron moves toward the colour, its neighbours in the chain less so.
			int aBest=nearest(r,g,b);
			int aRad=(int)aRadius;
			for (int j=Math.max(0,aBest-aRad);j<=Math.min(netSize-1,aBest+aRad);j++) {
				double aD=(double)(j-aBest)/(aRad+1);
				double aW=aAlpha*(1-aD*aD);
				network[j][0]+=aW*(r-network[j][0]);
				network[j][1]+=aW*(g-network[j][1]);
				network[j][2]+=aW*(b-network[j][2]);
			}
			aAlpha*=aFall;
			aRadius*=aFall;
			aPos=(aPos+aStep)%pixels.length;
		}
	}

	// Index of the neuron nearest to the colour, by the sum of channel distances.
	int nearest(int r, int g, int b) {
		int aBest=0;
		double aBestDist=Double.MAX_VALUE;
		for (int i=0;i<netSize;i++) {
			double aDist=Math.abs(network[i][0]-r)+Math.abs(network[i][1]-g)+Math.abs(network[i][2]-b);
			if (aDist<aBestDist) {
				aBestDist=aDist;
				aBest=i;
			}
		}
		return aBest;
	}

	// The palette colour nearest to the pixel, as 0xRRGGBB.
	int convert(int aRGB) {
		double[] aN=network[nearest((aRGB>>16)&255,(aRGB>>8)&255,aRGB&255)];
		return ((int)(aN[0]+0.5)<<16)|((int)(aN[1]+0.5)<<8)|(int)(aN[2]+0.5);
	}
}
