/*
 * Builds the application's main window on the event thread, then drives it only through its own
 * fields, buttons, menu items, chart and GL canvas, checking the effect on the shared
 * PlanetarySystem, on the rendered pixels and on the chart. openFrame must finish first: it
 * creates the frame, finds its GLCanvas and waits until a frame has been drawn, because the drag
 * and pixel helpers need a live canvas. Most helpers locate a widget by the text of the label just
 * before it, and every change goes through onEdt so the window has reacted before the next
 * assertion runs. Menu items that open a modal dialog are clicked with invokeLater instead, so the
 * test thread stays free to find the dialog, answer it and then wait on a latch for the handler to
 * return.
 */
package hda.mpia.astro.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import hda.mpia.astro.transit.PlanetarySystem.LimbDarkModel;
import quaradex.java.hda.Astro;

/**
 * The main window, built on the event thread as main() builds it, driven through its own
 * components. Each test gets a new window; the earlier ones are only hidden, since closing one
 * ends the JVM.
 */
public class JTransitMethodTest
{
	/**
	 * The same instance the window writes into, so values left by one test carry into the next
	 * unless that test sets them again.
	 */
	private final PlanetarySystem pSys = PlanetarySystem.getInstance();
	private JTransitMethod frame;
	/**
	 * Kept for drag and litPixels; openFrame fills it in.
	 */
	private GLCanvas canvas;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void openFrame() throws Exception
	{
		// invokeAndWait returns only after the constructor has run, so frame is assigned before
		// find searches it.
		onEdt(() -> {
			frame = new JTransitMethod();
			frame.setVisible(true);
		});
		canvas = find(frame, GLCanvas.class, null);
		// Polls every 20 ms until the canvas has a drawable, then draws one frame so the first
		// pixel read has content.
		while (!canvas.isRealized())
			Thread.sleep(20);
		canvas.display();
	}

	@After
	public void hideFrame() throws Exception
	{
		onEdt(() -> frame.setVisible(false));
	}

	@Test
	public void testFieldsReachPlanetarySystem() throws Exception
	{
		set("Radius (R_sun)", 2.0);
		set("Flux", 1.5);
		// The combo box is addressed by the label before it and selected by the item's text.
		onEdt(() -> ((JComboBox<?>) next("LD Model")).setSelectedItem("Quadratic"));
		set("LD_a", 0.2);
		set("LD_b", 0.1);
		set("Radius (R_jup)", 1.5);
		set("Dist (AU)", 0.05);
		set("Albedo", 0.5);
		set("Azimuth (deg)", 30);
		set("Inclination (deg)", 88);

		// The fields take solar radii, Jupiter radii, AU and degrees, while pSys holds the
		// products with the Astro constants and radians, so each assertion converts back with the
		// same factor.
		assertEquals(2.0 * Astro.R_sun, pSys.GetStarRadius(), 1);
		assertEquals(1.5, pSys.GetStarFlux(), 0);
		assertEquals(LimbDarkModel.Quadratic, pSys.GetLimbDarkModel());
		assertEquals(0.2, pSys.GetLimbDarkCoeff(0), 0);
		assertEquals(0.1, pSys.GetLimbDarkCoeff(1), 0);
		assertEquals(1.5 * Astro.R_jup, pSys.GetPlanetRadius(), 1);
		assertEquals(0.05 * Astro.AU, pSys.GetPlanetDistance(), 1);
		assertEquals(0.5, pSys.GetPlanetAlbedo(), 0);
		assertEquals(Math.toRadians(30), pSys.GetPlanetAzimuth(), 1e-12);
		assertEquals(Math.toRadians(88), pSys.GetPlanetInclination(), 1e-12);
	}

	@Test
	public void testInclinationClampAndWheel() throws Exception
	{
		set("Inclination (deg)", 95);
		// A value above the range is clamped both in the field and in pSys: 95 becomes 90 degrees,
		// which is π/2 rad, and -5 becomes 0.
		assertEquals(90.0, value("Inclination (deg)"), 0);
		assertEquals(Math.PI / 2, pSys.GetPlanetInclination(), 1e-12);
		set("Inclination (deg)", -5);
		assertEquals(0.0, value("Inclination (deg)"), 0);

		set("Inclination (deg)", 45);
		// One wheel unit moves the inclination by 0.1 degree: 45 goes to 45.1, two steps down give
		// 44.9, and a step up from 90 stays at the clamp.
		wheel(1);
		assertEquals(45.1, value("Inclination (deg)"), 1e-9);
		assertEquals(Math.toRadians(45.1), pSys.GetPlanetInclination(), 1e-9);
		wheel(-1);
		wheel(-1);
		assertEquals(44.9, value("Inclination (deg)"), 1e-9);
		set("Inclination (deg)", 90);
		wheel(1);
		assertEquals(90.0, value("Inclination (deg)"), 0);
	}

	@Test
	public void testNumPointsClampAndStep() throws Exception
	{
		set("#points", 50);
		// The point count is clamped to 100..10000, and dAzi follows as 360 / count: 100 gives
		// 3.6, 10000 gives 0.036 and 400 gives 0.9.
		assertEquals(100, value("#points"), 0);
		assertEquals(3.6, value("dAzi (deg)"), 1e-12);
		set("#points", 20000);
		assertEquals(10000, value("#points"), 0);
		assertEquals(0.036, value("dAzi (deg)"), 1e-12);
		set("#points", 400);
		assertEquals(0.9, value("dAzi (deg)"), 1e-12);
	}

	@Test
	public void testShowOrbit() throws Exception
	{
		// Turning the orbit off must remove more than 500 lit pixels, and turning it on again must
		// give back exactly the first count.
		int withOrbit = litPixels();
		onEdt(() -> ((AbstractButton) next("Show orbit")).doClick());
		int withoutOrbit = litPixels();
		assertTrue(withOrbit + " / " + withoutOrbit, withOrbit > withoutOrbit + 500);
		onEdt(() -> ((AbstractButton) next("Show orbit")).doClick());
		assertEquals(withOrbit, litPixels());
	}

	@Test
	public void testMouseDrags() throws Exception
	{
		set("Azimuth (deg)", 0);
		set("Inclination (deg)", 80);
		// A plain left drag of 100 pixels to the right moves the azimuth by 0.2 rad, that is 0.002
		// rad a pixel.
		drag(MouseEvent.BUTTON1, 0, 100, 0);
		assertEquals(0.2, pSys.GetPlanetAzimuth(), 1e-9);
		assertEquals(Math.toDegrees(0.2), value("Azimuth (deg)"), 1e-9);
		// out of transit, the star and a faint planet
		assertEquals(1.0, value("VFlux"), 0.01);

		// With shift held, 100 pixels to the left take off only 0.02 rad, a tenth of the plain
		// rate: 0.2 becomes 0.18.
		drag(MouseEvent.BUTTON1, InputEvent.SHIFT_DOWN_MASK, -100, 0);
		assertEquals(0.18, pSys.GetPlanetAzimuth(), 1e-9);
		// dragging up raises the inclination by 0.001 rad a pixel
		drag(MouseEvent.BUTTON3, 0, 0, -50);
		assertEquals(Math.toRadians(80) + 0.05, pSys.GetPlanetInclination(), 1e-9);
		assertEquals(80 + Math.toDegrees(0.05), value("Inclination (deg)"), 1e-9);
		// the azimuth is shown in -90..270
		set("Azimuth (deg)", -85);
		drag(MouseEvent.BUTTON1, 0, -100, 0);
		// -85 degrees less 0.2 rad (about 11.46 degrees) falls below -90, so the field wraps it up
		// by 360 to about 263.54.
		assertEquals(-85 - Math.toDegrees(0.2) + 360, value("Azimuth (deg)"), 1e-9);
	}

	@Test
	public void testCalcFillsChart() throws Exception
	{
		set("#points", 200);
		// With 200 points the curve has 200 samples, and the deepest one must lie at azimuth 0 and
		// fall under 0.99.
		onEdt(() -> button("Calc").doClick());
		XYDataset data = plot().getDataset();
		assertEquals(200, data.getItemCount(0));
		int min = 0;
		for (int i = 0; i < 200; i++)
			if (data.getYValue(0, i) < data.getYValue(0, min)) min = i;
		assertEquals(0.0, data.getXValue(0, min), 1e-9);
		assertTrue(data.getYValue(0, min) < 0.99);
	}

	@Test
	public void testChartRangeFollowsFields() throws Exception
	{
		set("azi min (deg)", -30);
		set("flux max", 1.05);
		// Setting the range fields moves the chart axes.
		assertEquals(-30, plot().getDomainAxis().getLowerBound(), 0);
		assertEquals(1.05, plot().getRangeAxis().getUpperBound(), 0);

		ChartPanel chartPanel = find(frame, ChartPanel.class, null);
		// The other direction: zooming the chart writes the new domain bounds back into the
		// azimuth fields.
		onEdt(() -> chartPanel.zoomInDomain(chartPanel.getWidth() / 2, chartPanel.getHeight() / 2));
		assertEquals(plot().getDomainAxis().getLowerBound(), value("azi min (deg)"), 1e-9);
		assertEquals(plot().getDomainAxis().getUpperBound(), value("azi max (deg)"), 1e-9);
		assertTrue(value("azi max (deg)") - value("azi min (deg)") < 300);

		// Reset View puts the azimuth range back to -90..270 and sets the flux range 0.001 either
		// side of the curve.
		onEdt(() -> button("Reset View").doClick());
		assertEquals(-90, value("azi min (deg)"), 0);
		assertEquals(270, value("azi max (deg)"), 0);
		// the placeholder curve is flat at 1.0
		assertEquals(0.999, value("flux min"), 1e-12);
		assertEquals(1.001, plot().getRangeAxis().getUpperBound(), 1e-12);
	}

	@Test
	public void testSaveAndLoadParams() throws Exception
	{
		// Loading from the params folder leaves the chooser in that folder; the default file's
		// planet radius is 1.344 Jupiter radii.
		JFileChooser chooser = choose("Load params", new File("params/default.xml"));
		assertEquals(new File("params").getAbsoluteFile(), chooser.getCurrentDirectory());
		assertEquals(1.344 * Astro.R_jup, pSys.GetPlanetRadius(), 1);

		set("Radius (R_sun)", 0.9);
		set("Flux", 2.0);
		onEdt(() -> ((JComboBox<?>) next("LD Model")).setSelectedItem("Linear"));
		set("LD_a", 0.45);
		set("Radius (R_jup)", 0.8);
		set("Dist (AU)", 0.03);
		set("Albedo", 0.1);
		set("Inclination (deg)", 85);
		// Saved without an extension but loaded back as system.xml, so saving adds ".xml" to the
		// chosen name.
		File saved = new File(tmp.getRoot(), "system");
		choose("Save params", saved);
		// The saved values are taken before the fields are changed again, so the load must restore
		// this exact state.
		double[] stored = state();

		set("Radius (R_sun)", 1.3);
		set("Flux", 1.0);
		onEdt(() -> ((JComboBox<?>) next("LD Model")).setSelectedItem("Pow24"));
		set("LD_a", 0.1);
		set("LD_b", 0.2);
		set("Radius (R_jup)", 1.1);
		set("Dist (AU)", 0.08);
		set("Albedo", 0.4);
		set("Inclination (deg)", 89);
		choose("Load params", new File(tmp.getRoot(), "system.xml"));
		assertEquals(LimbDarkModel.Linear, pSys.GetLimbDarkModel());
		assertEquals(java.util.Arrays.toString(stored), java.util.Arrays.toString(state()));

		// a missing and an unreadable file are reported and change nothing
		File broken = new File(tmp.getRoot(), "broken.xml");
		// An unclosed properties element, which the properties XML reader rejects.
		try (FileWriter w = new FileWriter(broken))
		{
			w.write("<properties>");
		}
		// Errors are captured from standard error and the stream restored in finally, so later
		// tests print normally even if a load throws.
		PrintStream err = System.err;
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		System.setErr(new PrintStream(report, true));
		try
		{
			choose("Load params", new File(tmp.getRoot(), "missing.xml"));
			choose("Load params", broken);
		}
		finally
		{
			System.setErr(err);
		}
		// Each failure is printed with the name of its exception, and neither load changes the
		// state.
		assertTrue(report.toString().contains("FileNotFoundException"));
		assertTrue(report.toString().contains("InvalidPropertiesFormatException"));
		assertEquals(java.util.Arrays.toString(stored), java.util.Arrays.toString(state()));
	}

	@Test
	public void testWriteImgSeqNeedsLightCurve() throws Exception
	{
		CountDownLatch done = new CountDownLatch(1);
		// invokeLater, because the error dialog is modal and would block an invokeAndWait until it
		// closed.
		SwingUtilities.invokeLater(() -> {
			menuItem("Write ImgSeq").doClick();
			done.countDown();
		});
		JOptionPane pane = awaitDialog(JOptionPane.class);
		assertTrue(pane.getMessage().toString().contains("calculate a light curve"));
		assertEquals("Output error", ((JDialog) SwingUtilities.getWindowAncestor(pane)).getTitle());
		// Setting the pane's value closes the dialog, as pressing OK would.
		onEdt(() -> pane.setValue(JOptionPane.OK_OPTION));
		// no chooser follows: the handler has returned
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	private double[] state()
	{
		// The model enters as its ordinal, so the whole state compares as one text through
		// Arrays.toString, with no tolerance.
		return new double[] { pSys.GetStarRadius(), pSys.GetStarFlux(), pSys.GetLimbDarkModel().ordinal(),
				pSys.GetLimbDarkCoeff(0), pSys.GetLimbDarkCoeff(1), pSys.GetPlanetRadius(),
				pSys.GetPlanetDistance(), pSys.GetPlanetAlbedo(), pSys.GetPlanetInclination() };
	}

	private static void onEdt(Runnable r) throws Exception
	{
		// Runs r on the event thread and blocks until it has finished; an exception thrown in r
		// comes back wrapped.
		SwingUtilities.invokeAndWait(r);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container c, Class<T> type, java.util.function.Predicate<T> p)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child) && (p == null || p.test((T) child)))
				return (T) child;
			if (child instanceof Container)
			{
				T t = find((Container) child, type, p);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** The component that follows the label in its panel. */
	private Component next(String label)
	{
		// The field is taken as the component right after its label in the same parent, so labels
		// and fields must be added in pairs.
		JLabel l = find(frame, JLabel.class, x -> label.equals(x.getText()));
		Container panel = l.getParent();
		for (int i = 0; i < panel.getComponentCount(); i++)
			if (panel.getComponent(i) == l) return panel.getComponent(i + 1);
		return null;
	}

	private AbstractButton button(String text)
	{
		return find(frame, AbstractButton.class, b -> text.equals(b.getText()));
	}

	private void set(String label, double v) throws Exception
	{
		// Sets the value as an object, as a commit of the typed text would, and lets the window
		// react on the event thread.
		onEdt(() -> ((JFormattedTextField) next(label)).setValue(v));
	}

	private double value(String label)
	{
		return ((Number) ((JFormattedTextField) next(label)).getValue()).doubleValue();
	}

	private void wheel(int rotation) throws Exception
	{
		Component f = next("Inclination (deg)");
		// One unit-scroll wheel event at (5,5) on the inclination field, with scroll amount 1 and
		// the given rotation; a positive rotation raises the value.
		onEdt(() -> f.dispatchEvent(new MouseWheelEvent(f, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation)));
	}

	private void drag(int button, int modifiers, int dx, int dy) throws Exception
	{
		// Press and drag carry the button's mask; the release carries only the modifiers, since
		// the button is up by then.
		int mask = modifiers | InputEvent.getMaskForButton(button);
		onEdt(() -> {
			// The drag starts at (200,200) and reaches the end point in one drag event, so the
			// whole offset counts as one move.
			canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, mask, 200, 200, 1, false, button));
			canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, mask, 200 + dx, 200 + dy, 0, false, 0));
			canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, modifiers, 200 + dx, 200 + dy, 1, false, button));
		});
	}

	private int litPixels()
	{
		int w = canvas.getSurfaceWidth(), h = canvas.getSurfaceHeight();
		// Four bytes a pixel for the RGBA read.
		ByteBuffer px = Buffers.newDirectByteBuffer(w * h * 4);
		// Runs in the canvas's GL context and waits for it, so px is filled when invoke returns.
		canvas.invoke(true, d -> {
			d.getGL().glReadPixels(0, 0, w, h, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, px);
			return true;
		});
		int lit = 0;
		for (int i = 0; i < w * h; i++)
			if ((px.get(4 * i) | px.get(4 * i + 1) | px.get(4 * i + 2)) != 0) lit++;
		return lit;
	}

	private XYPlot plot()
	{
		return find(frame, ChartPanel.class, null).getChart().getXYPlot();
	}

	private JMenuItem menuItem(String text)
	{
		// Looks only in the first menu of the menu bar; returns null if no item has that text.
		for (Component c : frame.getJMenuBar().getMenu(0).getMenuComponents())
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) return (JMenuItem) c;
		return null;
	}

	private static <T extends Component> T awaitDialog(Class<T> type) throws InterruptedException
	{
		// Polls every 20 ms, up to 500 times (about 10 s), among showing JDialog windows, and
		// fails if none holds a component of type.
		for (int i = 0; i < 500; i++)
		{
			for (Window w : Window.getWindows())
			{
				T t = w instanceof JDialog && w.isShowing() ? find(w, type, null) : null;
				if (t != null) return t;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog with a " + type.getSimpleName());
	}

	/** Picks the file in the chooser that the menu item opens, and waits for its handler. */
	private JFileChooser choose(String item, File file) throws Exception
	{
		CountDownLatch done = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			menuItem(item).doClick();
			done.countDown();
		});
		JFileChooser chooser = awaitDialog(JFileChooser.class);
		onEdt(() -> {
			// The absolute path is set so the chooser does not resolve the name against its own
			// current folder.
			chooser.setSelectedFile(file.getAbsoluteFile());
			chooser.approveSelection();
		});
		// The latch counts down only after doClick returns, that is after the menu handler has
		// finished with the chosen file.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return chooser;
	}
}
