/*
 * Runs the real Renderer in a window and compares what it measures with values worked out by hand.
 * The canvas and renderer are made once for the class; before each test the shared PlanetarySystem
 * is reset and the renderer's projection and inclination matrices are rebuilt from it. Each
 * measurement sets the planet's azimuth, draws one frame with canvas.display(), then reads the
 * flux the renderer stored in pSys, so the draw must come before the read. Light curve, image
 * sequence and flux dump requests likewise take effect only at the next display.
 */
package hda.mpia.astro.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.FloatBuffer;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import hda.mpia.astro.transit.PlanetarySystem.LimbDarkModel;

/**
 * The real Renderer on a GLCanvas in a frame, run with the working directory 001_transit. The
 * planet has a tenth of the star's radius and orbits at ten star radii, seen edge-on.
 */
public class RendererTest
{
	/**
	 * Rp/Rs is 0.1, so a uniform star loses 0.01 of its light while the whole planet is in front
	 * of it.
	 */
	private static final double K2 = 0.01;	// (Rp/Rs)^2
	private static JFrame frame;
	private static GLCanvas canvas;
	private static Renderer renderer;
	private final PlanetarySystem pSys = PlanetarySystem.getInstance();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void openCanvas() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// Created on the event thread, like the frame holding it.
			canvas = new GLCanvas(new GLCapabilities(GLProfile.getGL2GL3()));
			renderer = new Renderer(640, 480);
			canvas.addGLEventListener(renderer);
			frame = new JFrame();
			frame.add(canvas);
			frame.setSize(640, 480);
			frame.setVisible(true);
		});
		// Waits until the canvas has a drawable before the first draw.
		while (!canvas.isRealized())
			Thread.sleep(20);
		canvas.display();
	}

	@AfterClass
	public static void closeCanvas() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	@Before
	public void setSystem()
	{
		pSys.SetStarParams(7.0e8, 1.0);
		pSys.SetPlanetParams(7.0e9, 7.0e7, Math.toRadians(90));
		pSys.SetPlanetAlbedo(0.3);
		pSys.SetLimbDarkModel(LimbDarkModel.None);
		// Called after pSys changes so the renderer's matrices match the new geometry.
		renderer.UpdateFBOprojMX();
		renderer.SetInclMatrix();
	}

	private double viewFlux(double aziDeg)
	{
		pSys.SetPlanetAzimuth(Math.toRadians(aziDeg));
		// The draw updates the view flux in pSys; reading before it would return the earlier
		// azimuth's value.
		canvas.display();
		return pSys.GetViewFlux();
	}

	@Test
	public void testViewFlux()
	{
		// In front the planet blocks K2 to within 3%; behind the star it adds nothing, so the flux
		// is 1.
		assertEquals(K2, 1 - viewFlux(0), 0.03 * K2);
		assertEquals(1.0, viewFlux(180), 1e-6);
		// Lambert phase at quadrature: 1/pi of the full phase albedo * 2/3 * (Rp/Rs)^2
		double quadrature = 0.3 * 2.0 / 3.0 * K2 / Math.PI;
		assertEquals(quadrature, viewFlux(90) - 1, 0.05 * quadrature);
	}

	@Test
	public void testLimbDarkeningDeepensCentralTransit()
	{
		double a = 0.4, b = 0.2;
		pSys.SetLimbDarkCoeff(0, a);
		pSys.SetLimbDarkCoeff(1, b);
		// disc averages of the intensity; the planet covers the centre, where it is 1
		double[] mean = { 1 - a / 3, 1 - a / 3 - b / 6, 1 - a / 2 - 2 * b / 3 };
		LimbDarkModel[] models = { LimbDarkModel.Linear, LimbDarkModel.Quadratic, LimbDarkModel.Pow24 };
		for (int m = 0; m < 3; m++)
		{
			pSys.SetLimbDarkModel(models[m]);
			// The depth is K2 over the disc mean: for Linear, 0.01 / (1 - 0.4/3) = 0.01 / 0.8667,
			// about 0.01154.
			assertEquals(models[m].name(), K2 / mean[m], 1 - viewFlux(0), 0.03 * K2 / mean[m]);
		}
	}

	@Test
	public void testLightCurveAndImageSequence() throws IOException
	{
		renderer.SetNumLCPoints(100);
		// The curve is computed at the next draw, so display comes before reading it.
		renderer.CalcLightCurve();
		canvas.display();
		FloatBuffer lc = renderer.GetLightCurve();
		int min = 0;
		for (int i = 0; i < lc.capacity(); i++)
			if (lc.get(i) < lc.get(min)) min = i;
		// Sample i sits at azimuth -90 + i × step, and the deepest one must be at 0.
		assertEquals(0.0, -90 + min * renderer.GetLightCurvePhiStep(), 1e-9);
		assertEquals(K2, 1 - lc.get(min), 0.03 * K2);

		renderer.WriteImageSeq(new File(tmp.getRoot(), "frame.png").getPath());
		canvas.display();
		// 50 files are expected, the last being frame_0049.png, each as large as the canvas
		// surface.
		assertEquals(50, tmp.getRoot().list().length);
		BufferedImage img = ImageIO.read(new File(tmp.getRoot(), "frame_0049.png"));
		assertEquals(canvas.getSurfaceWidth(), img.getWidth());
		assertEquals(canvas.getSurfaceHeight(), img.getHeight());
		int colours = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if (img.getRGB(x, y) != img.getRGB(0, 0)) colours++;
		// More than 1000 pixels must differ from the corner one, so the image is not a flat fill.
		assertTrue(colours > 1000);
	}

	@Test
	public void testSaveFlux() throws IOException
	{
		pSys.SetPlanetAzimuth(0);
		// SaveFlux writes sflux.bin, spflux.bin and pflux.bin into the working directory at the
		// next draw.
		renderer.SaveFlux();
		canvas.display();
		double star = fluxTexSum("sflux.bin");
		// the star's disc: radius 1 in a box of half-side 1 + 2 Rp/Rs = 1.2, on 500 x 500 texels
		assertEquals(Math.PI * Math.pow(250 / 1.2, 2), star, 0.01 * star);
		assertEquals(pSys.GetViewFlux(), fluxTexSum("spflux.bin") / star, 1e-5);

		pSys.SetPlanetAzimuth(Math.toRadians(90));
		renderer.SaveFlux();
		canvas.display();
		// With the planet at quadrature its own sum over the star's gives its added flux.
		assertEquals(pSys.GetViewFlux() - 1, fluxTexSum("pflux.bin") / fluxTexSum("sflux.bin"), 1e-5);
	}

	private static double fluxTexSum(String name) throws IOException
	{
		File f = new File(name);
		double sum = 0;
		try (DataInputStream in = new DataInputStream(new FileInputStream(f)))
		{
			// The header is two big-endian ints, width and height; the rest is width × height
			// floats, so the file is 8 + 1,000,000 bytes.
			assertEquals(500, in.readInt());
			assertEquals(500, in.readInt());
			assertEquals(8 + 4 * 500 * 500, f.length());
			for (int i = 0; i < 500 * 500; i++)
				sum += in.readFloat();
		}
		finally
		{
			// Removed even if an assertion fails, so a later SaveFlux starts without old files.
			f.delete();
		}
		return sum;
	}
}
