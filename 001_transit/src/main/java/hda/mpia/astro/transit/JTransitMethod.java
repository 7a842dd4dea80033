/*
 * Builds the main Swing window: a GL canvas that draws the planetary system, a column of parameter
 * panels on the left, and a light-curve chart along the bottom. Every formatted field reports
 * value changes to one propertyChange handler, which converts display units to SI or radians,
 * updates the shared PlanetarySystem and the Renderer, and repaints. The constructor sets the
 * system's default parameters before the GUI is built, because initGUI fills the fields from the
 * system's getters. Menu actions load and save these parameters as XML properties and write an
 * image sequence once a light curve has been calculated.
 */
package hda.mpia.astro.transit;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.FloatBuffer;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.filechooser.FileNameExtensionFilter;

import quaradex.java.hda.Astro;

/*
 * Main window class.
 * This class provides the GUI that allows to vary relevant parameters of the planetary system, 
 * and also visualizes the light curve. 
 * The OpenGL canvas for the planetary system rendering is also provided by this class.
 * 
 */
public class JTransitMethod extends JFrame implements KeyListener, PropertyChangeListener {
	/**
	 * Bounds for the light-curve point count; propertyChange clamps entered values into this
	 * range. The field starts at the minimum, which gives an azimuth step of 360/100 = 3.6
	 * degrees.
	 */
	final static int MIN_NUM_FLUX_POINTS = 100;
	final static int MAX_NUM_FLUX_POINTS = 10000;

	// menu items
	private JMenuBar jMenuBar; 
	private JMenu jMenuFile; 
	private JMenuItem jMenuItemQuit; 
	private JMenuItem jMenuItemAbout; 
	private JMenuItem jMenuItemLoadParams; 
	private JMenuItem jMenuItemSaveParams; 
	private JMenuItem jMenuItemWriteImgSeq; 

	// star parameter text fields
	private JFormattedTextField jftStarRadius;
	private JFormattedTextField jftStarFlux;

	// limb darkening parameters
	private JComboBox<String> jcbLimbDarkModel; 	// model selection
	private JFormattedTextField jftLimbDarkCoeffA;
	private JFormattedTextField jftLimbDarkCoeffB;

	// planet parameter text fields
	private JFormattedTextField jftPlanetRadius;
	private JFormattedTextField jftPlanetDist;
	private JFormattedTextField jftPlanetAzimuth;
	private JFormattedTextField jftPlanetInclination;
	private JFormattedTextField jftPlanetAlbedo;

	// flux parameter fields
	private JFormattedTextField jftNumFluxPoints;
	private JFormattedTextField jftDphi;
	private JFormattedTextField jftViewFlux;

	// chart range fields
	private JFormattedTextField jftChartXmin;
	private JFormattedTextField jftChartXmax;
	private JFormattedTextField jftChartYmin;
	private JFormattedTextField jftChartYmax;

	// the planetary system object (not part of GUI)
	private PlanetarySystem pSys;	

	// the renderer object (not part of GUI)
	private Renderer renderer;

	// canvas for rendering the OpenGL content
	private GLCanvas glCanvas;
	
	private MyMouseAdapter mouseAdapter = null;

	// light curve plotting
	private FluxPanel fluxPanel; 	// the chart panel
	private JPanel southPanel; 		// panel containing the chart panel

	// initial window size, layout may depend on that
	static int width = 1600;
	static int height = 1000;

	/**
	 * Order matters here: system parameters first (initGUI reads them), then canvas and renderer,
	 * then the GUI, and only then SetRange, because fluxPanel does not exist until initGUI has
	 * run.
	 */
	public JTransitMethod() {
		// switch the default locale to English
		Locale englishLoc = new Locale("en_US");
		// Set before any field is created, because genTextField takes its NumberFormat from the
		// default locale.
		Locale.setDefault(englishLoc);

		// initializing GL content
		pSys = PlanetarySystem.getInstance(); // set up the planetary system
		// default parameters: star radius (m) and flux
		pSys.SetStarParams(7.956611519999999E08, 1.0);
		//   planet default: distance (m), radius (m), inclination
		pSys.SetPlanetParams(7.0310999229E09, 
				9.6085248E07, 
				Math.toRadians(86.71));
		//   limb darkening coefficients a and b
		pSys.SetLimbDarkCoeff(0, 0.3105);
		// Coefficients 0 and 1 are the values the LD_a and LD_b fields show and edit.
		pSys.SetLimbDarkCoeff(1, 0.3435);

		GLProfile glp = GLProfile.getGL2GL3(); // make sure OpenGL3+ is used
		GLCapabilities caps = new GLCapabilities(glp);
		caps.setDoubleBuffered(true); // enable double buffering
		// The renderer attached below receives this canvas's GL callbacks; the minimum size keeps
		// the canvas from being squeezed away by the side and bottom panels.
		glCanvas = new GLCanvas(caps);
		glCanvas.setMinimumSize(new Dimension(500,200));

		renderer = new Renderer(width, height); // GL content renderer
		glCanvas.addGLEventListener(renderer); // add renderer to canvas
		
		// keyboard and mouse interaction
		glCanvas.addKeyListener(this); // window for keyboard interaction
		// The canvas needs focus for keyPressed to receive the S, R and C keys.
		glCanvas.requestFocusInWindow();
		
		// control planet with the mouse
		mouseAdapter = new MyMouseAdapter(glCanvas, this);
		glCanvas.addMouseListener(mouseAdapter);
		glCanvas.addMouseMotionListener(mouseAdapter);

		// create GUI content
		initMenuBar();
		initGUI();

		// the title goes into the window title bar
		setTitle("JTransitMethod");


		// make window closable
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		setSize(width, height);


		// set chart range, taking a small margin into account on each side
		fluxPanel.SetRange(pSys.CalcFmin()*0.99, pSys.CalcFmax()*1.01);


		// resize chart panel together with the window
		addComponentListener(new ComponentAdapter() {
			// Only the width follows the window; the chart height stays fixed at 250.
			@Override
			public void componentResized(ComponentEvent e) {
				int width = southPanel.getWidth();
				fluxPanel.SetChartSize(width, 250);  
			}
		});
	}

	/**
	 * Calls super.dispose, not this.dispose, because the override below calls close and would
	 * otherwise recurse.
	 */
	public void close() {
		super.dispose();
		System.exit(0);
	}

	/**
	 * With DISPOSE_ON_CLOSE, closing the window lands here, so any disposal of the frame ends the
	 * whole process.
	 */
	@Override
	public void dispose() {
		close();
	}

	@Override
	public void keyPressed(KeyEvent e) {	
		// S only repaints, R reloads shaders, and C saves the flux and then refreshes the planet
		// fields. Any other key is ignored.
		switch (e.getKeyCode()) {
		case KeyEvent.VK_S:
			glCanvas.repaint();
			break;
		case KeyEvent.VK_R:
			renderer.ReloadShaders();
			glCanvas.repaint();
			break;
		case KeyEvent.VK_C:
			renderer.SaveFlux();
			glCanvas.repaint();

			UpdatePlanetGUI();

			break;
		}
	}

	@Override
	public void keyTyped(KeyEvent arg0) {
	}
	@Override
	public void keyReleased(KeyEvent arg0) {
	}

	// java.beans.PropertyListener responds on changing values in the text fields
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		// Runs for every "value" change on fields built by genTextField, including calls to
		// setValue made in code. This is how loadParams, UpdatePlanetGUI and the mouse-wheel
		// handler get their values into the system.
		Object source = e.getSource();		
		double a, b;
		if (source == jftStarRadius) {
			// The field is in solar radii. The default 7.9566E08 m shows as about 1.144.
			double radius = ((Number)(jftStarRadius.getValue())).doubleValue() * Astro.R_sun; 
			pSys.SetStarRadius(radius);
			renderer.UpdateFBOprojMX(); // update FBO projection matrix 
		}
		else if (source == jftStarFlux) {
			double flux = ((Number)(jftStarFlux.getValue())).doubleValue();
			pSys.SetStarFlux(flux);
		}
		else if (source == jftLimbDarkCoeffA) {
			a = ((Number)(jftLimbDarkCoeffA.getValue())).doubleValue();
			pSys.SetLimbDarkCoeff(0, a);
		}
		else if (source == jftLimbDarkCoeffB) {
			b = ((Number)(jftLimbDarkCoeffB.getValue())).doubleValue();
			pSys.SetLimbDarkCoeff(1, b);
		}
		else if (source == jftPlanetRadius) {
			// The field is in Jupiter radii. The default 9.6085E07 m shows as about 1.344.
			double radius = ((Number)(jftPlanetRadius.getValue())).doubleValue() * Astro.R_jup; 
			pSys.SetPlanetRadius(radius);
			renderer.UpdateFBOprojMX(); // update FBO projection matrix 
		}
		else if (source == jftPlanetAlbedo) {
			double albedo = ((Number)(jftPlanetAlbedo.getValue())).doubleValue();
			pSys.SetPlanetAlbedo(albedo);
		}
		else if (source == jftPlanetAzimuth) {
			double azi = ((Number)(jftPlanetAzimuth.getValue())).doubleValue(); 
			// Degrees are converted to radians; unlike inclination, azimuth is not clamped.
			pSys.SetPlanetAzimuth(Math.toRadians(azi));
		}
		else if (source == jftPlanetDist) {
			// The field is in AU. The default 7.031E09 m shows as about 0.047.
			double dist = ((Number)(jftPlanetDist.getValue())).doubleValue() * Astro.AU; 
			pSys.SetPlanetDistance(dist);
			renderer.UpdateFBOprojMX(); // update FBO projection matrix 
		}
		else if (source == jftPlanetInclination) {
			// Example: entering 95 clamps to 90. Writing 90 back fires this branch a second time,
			// which clamps nothing; a value that does not change fires no further event, so the
			// loop ends.
			double incl = ((Number)(jftPlanetInclination.getValue())).doubleValue();
			// check, if value was correct, if not, correct it
			if (incl < 0.0) incl = 0.0;
			else if (incl > 90.0) incl = 90.0;
			jftPlanetInclination.setValue(incl);
			pSys.SetPlanetInclination(Math.toRadians(incl));
			// This also runs when the mouse-wheel handler calls setValue with a new value, since
			// that fires this branch.
			renderer.SetInclMatrix();
		}
		else if (source == jftNumFluxPoints) {
			// Example: 50 becomes 100 with dAzi 3.6; 20000 becomes 10000 with dAzi 0.036.
			int num = ((Number)(jftNumFluxPoints.getValue())).intValue();
			// check range, correct if necessary
			if (num < MIN_NUM_FLUX_POINTS) num = MIN_NUM_FLUX_POINTS;
			else if (num > MAX_NUM_FLUX_POINTS) num = MAX_NUM_FLUX_POINTS;
			jftNumFluxPoints.setEnabled(false);
			jftNumFluxPoints.setValue(num);
			jftNumFluxPoints.setEnabled(true);
			jftDphi.setValue(360.0/num);
			renderer.SetNumLCPoints(num);
		}
		else if (source == jftChartXmin) {
			double val = ((Number)(jftChartXmin.getValue())).doubleValue();
			fluxPanel.SetXmin(val);
		}
		else if (source == jftChartXmax) {
			double val = ((Number)(jftChartXmax.getValue())).doubleValue();
			fluxPanel.SetXmax(val);
		}
		else if (source == jftChartYmin) {
			double val = ((Number)(jftChartYmin.getValue())).doubleValue();
			// The Y range goes to both the chart and the renderer inset, while the X range goes
			// only to the chart.
			fluxPanel.SetYmin(val);
			renderer.SetInsetYmin(val);
		}
		else if (source == jftChartYmax) {
			double val = ((Number)(jftChartYmax.getValue())).doubleValue();
			fluxPanel.SetYmax(val);
			renderer.SetInsetYmax(val);
		}
		// Runs after every branch, including events from sources that none of the branches match.
		glCanvas.repaint();
	}

	/**
	 * Copies the system's view flux, azimuth and inclination into their fields. The setValue calls
	 * on azimuth and inclination fire propertyChange, which writes the shown values back into the
	 * system.
	 */
	public void UpdatePlanetGUI() {
		// update the "View Flux" 
		jftViewFlux.setValue(pSys.GetViewFlux());

		// Wrapping shifts by 90, reduces modulo 360 and shifts back. With fmod as a floating-point
		// remainder, 300 becomes 390 → 30 → -60, which matches the chart's default X range of
		// -90..270.
		double azi = Math.toDegrees(pSys.GetPlanetAzimuth());
		// we want the azimuth angle from -90..270 and not 0..360
		azi = Utilities.fmod(azi + 90, 360) - 90;
		// update Azimuth angle as well
		jftPlanetAzimuth.setEnabled(false);
		jftPlanetAzimuth.setValue(azi);
		jftPlanetAzimuth.setEnabled(true);

		// also update inclination angle
		jftPlanetInclination.setValue(Math.toDegrees(pSys.GetPlanetInclination()));
	}
	
	/**
	 * Copies the chart's current range into the four range fields; their setValue calls send the
	 * same values back to the chart and the renderer inset through propertyChange.
	 */
	public void UpdateFluxGUI() {
		// update the chart range as well
		jftChartXmin.setValue(fluxPanel.GetXmin());
		jftChartXmax.setValue(fluxPanel.GetXmax());
		jftChartYmin.setValue(fluxPanel.GetYmin());
		jftChartYmax.setValue(fluxPanel.GetYmax());
	}



	/**
	 * The frame is built and shown on the event dispatch thread.
	 */
	public static void main(final String[] args) {
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				new JTransitMethod().setVisible(true);
			}
		});
	}


	/**
	 * Initialize the GUI components.
	 */
	private void initGUI() {
		// Layout: the parameter panels stack vertically on the west side, the chart sits in the
		// south and the GL canvas fills the center.
		Container root = getContentPane();
		root.setLayout(new BorderLayout());

		// star input fields: radius and flux
		JPanel starParams = new JPanel(new SpringLayout());
		starParams.setPreferredSize(new Dimension(250, 5));

		starParams.setBorder(BorderFactory.createTitledBorder("Star"));

		// The system stores metres; the field shows solar radii.
		jftStarRadius = genTextField(3, pSys.GetStarRadius()/Astro.R_sun);
		JLabel labStarRadius = new JLabel("Radius (R_sun)");
		starParams.add(labStarRadius);
		starParams.add(jftStarRadius);

		jftStarFlux = genTextField(1, 1.0);
		JLabel labStarFlux = new JLabel("Flux");
		starParams.add(labStarFlux);
		starParams.add(jftStarFlux);

		// limb darkening model selection
		jcbLimbDarkModel = new JComboBox<String>();
		// Items are the enum names in declaration order, so a combo index equals the enum ordinal;
		// setSelectedIndex here and in loadParams depends on that.
		for (PlanetarySystem.LimbDarkModel m : PlanetarySystem.LimbDarkModel.values()) {
			jcbLimbDarkModel.addItem(m.name());
		}
		jcbLimbDarkModel.setSelectedIndex(PlanetarySystem.LimbDarkModel.Pow24.ordinal());
		// The displayed name is mapped back to the enum with valueOf and pushed to the system.
		jcbLimbDarkModel.addActionListener(l -> {
			String id = (String)jcbLimbDarkModel.getSelectedItem();
			PlanetarySystem.LimbDarkModel ldm = PlanetarySystem.LimbDarkModel.valueOf(id);
			pSys.SetLimbDarkModel(ldm);
			glCanvas.repaint();
		});
		JLabel labLimbDarkModel = new JLabel("LD Model"); 
		starParams.add(labLimbDarkModel);
		starParams.add(jcbLimbDarkModel);

		jftLimbDarkCoeffA = genTextField(3, pSys.GetLimbDarkCoeff(0));
		JLabel labCoeffA = new JLabel("LD_a");
		starParams.add(labCoeffA);
		starParams.add(jftLimbDarkCoeffA);
		jftLimbDarkCoeffB = genTextField(3, pSys.GetLimbDarkCoeff(1));
		JLabel labCoeffB = new JLabel("LD_b");
		starParams.add(labCoeffB);
		starParams.add(jftLimbDarkCoeffB);

		// The row count must equal the number of label/component pairs added: radius, flux, model,
		// LD_a and LD_b make five. The planet grid (6) and flux grid (9) follow the same rule.
		SpringUtilities.makeCompactGrid(starParams, 5, 2, 0, 0, 5, 3);


		// planet input fields
		JPanel planetParams = new JPanel(new SpringLayout());
		planetParams.setPreferredSize(new Dimension(180, 10));
		planetParams.setBorder(BorderFactory.createTitledBorder("Planet"));

		jftPlanetRadius = genTextField(3, pSys.GetPlanetRadius()/Astro.R_jup);
		JLabel labPlanetRadius = new JLabel("Radius (R_jup)");
		planetParams.add(labPlanetRadius);
		planetParams.add(jftPlanetRadius);

		jftPlanetDist = genTextField(3, pSys.GetPlanetDistance()/Astro.AU);
		JLabel labPlanetDist = new JLabel("Dist (AU)");
		planetParams.add(labPlanetDist);
		planetParams.add(jftPlanetDist);

		jftPlanetAlbedo = genTextField(1, pSys.GetPlanetAlbedo());
		JLabel labPlanetAlbedo = new JLabel("Albedo");
		planetParams.add(labPlanetAlbedo);
		planetParams.add(jftPlanetAlbedo);

		// Initialized from the raw angle in degrees, without the -90..270 wrapping that
		// UpdatePlanetGUI applies.
		jftPlanetAzimuth = genTextField(2, Math.toDegrees(pSys.GetPlanetAzimuth()));
		JLabel labPlanetAzimuth = new JLabel("Azimuth (deg)");  
		planetParams.add(labPlanetAzimuth);
		planetParams.add(jftPlanetAzimuth);

		jftPlanetInclination = genTextField(1, Math.toDegrees(pSys.GetPlanetInclination()));
		// Each wheel notch moves the angle by 0.1 degree, and rotating up (negative rotation)
		// lowers it. The result is clamped to 0..90, so 89.95 plus 0.1 becomes 90.
		jftPlanetInclination.addMouseWheelListener(l -> {
			double inclStep = 0.1;
			if (l.getWheelRotation() < 0) {
				inclStep = -0.1;
			}
			double incl = ((Number)(jftPlanetInclination.getValue())).doubleValue();
			incl += inclStep;
			if (incl < 0) incl = 0;
			else if (incl > 90) incl = 90;
			jftPlanetInclination.setValue(incl);
			pSys.SetPlanetInclination(Math.toRadians(incl));
		});
		JLabel labPlanetInclination = new JLabel("Inclination (deg)"); 
		planetParams.add(labPlanetInclination);
		planetParams.add(jftPlanetInclination);

		JCheckBox jcbShowOrbit = new JCheckBox();
		jcbShowOrbit.setSelected(true);
		jcbShowOrbit.addActionListener(l -> {
			boolean ch = jcbShowOrbit.isSelected();
			renderer.ShowOrbit(ch);
			glCanvas.repaint();
		});
		JLabel labShowOrbit = new JLabel("Show orbit");
		planetParams.add(labShowOrbit);
		planetParams.add(jcbShowOrbit);

		SpringUtilities.makeCompactGrid(planetParams, 6, 2, 0, 0, 5, 3);

		
		JPanel fluxParams = new JPanel(new SpringLayout());
		fluxParams.setPreferredSize(new Dimension(150, 10));
		fluxParams.setBorder(BorderFactory.createTitledBorder("Flux"));

		// Zero fraction digits make this an integer display. It starts at MIN_NUM_FLUX_POINTS,
		// matching the initial dAzi.
		jftNumFluxPoints = genTextField(0, MIN_NUM_FLUX_POINTS);

		JLabel labNumFluxPoints = new JLabel("#points"); 
		fluxParams.add(labNumFluxPoints);
		fluxParams.add(jftNumFluxPoints);

		jftDphi = genTextField(3, 360.0/MIN_NUM_FLUX_POINTS); 	// = 3.6 -- init with initial number of flux points
		jftDphi.setEditable(false);
		JLabel labDphi = new JLabel("dAzi (deg)"); 
		fluxParams.add(labDphi);
		fluxParams.add(jftDphi);

		// Read-only; only UpdatePlanetGUI fills it.
		jftViewFlux = genTextField(5, 0.0);
		jftViewFlux.setEditable(false);
		JLabel labViewFlux = new JLabel("VFlux"); 
		fluxParams.add(labViewFlux);
		fluxParams.add(jftViewFlux);

		JLabel labCalcFlux = new JLabel(); 
		JButton jbtnCalcFlux = new JButton("Calc");  
		// display() renders at once, whereas repaint only schedules a render. Whatever the
		// renderer produces while drawing is therefore in place before GetLightCurve and the phi
		// step are handed to the chart.
		jbtnCalcFlux.addActionListener(l -> {
			renderer.CalcLightCurve();
			glCanvas.display();
			FloatBuffer buf = renderer.GetLightCurve();
			double phiStep = renderer.GetLightCurvePhiStep();
			fluxPanel.SetPoints(phiStep, buf);
			glCanvas.repaint();
		});
		fluxParams.add(labCalcFlux);
		fluxParams.add(jbtnCalcFlux);

		// chart ranges
		jftChartXmin = genTextField(4, -90);
		JLabel labChartXmin = new JLabel("azi min (deg)"); 
		fluxParams.add(labChartXmin);
		fluxParams.add(jftChartXmin);

		jftChartXmax = genTextField(4, 270);
		JLabel labChartXmax = new JLabel("azi max (deg)"); 
		fluxParams.add(labChartXmax);
		fluxParams.add(jftChartXmax);

		jftChartYmin = genTextField(4, 0.0);
		JLabel labChartYmin = new JLabel("flux min"); 
		fluxParams.add(labChartYmin);
		fluxParams.add(jftChartYmin);
		jftChartYmax = genTextField(4, 1.0);
		JLabel labChartYmax = new JLabel("flux max");
		fluxParams.add(labChartYmax);
		fluxParams.add(jftChartYmax);


		JLabel labResetGraph = new JLabel(); 
		JButton jbtnResetGraph = new JButton("Reset View");  
		// After the reset, the new range is copied into the fields; their change events also pass
		// the Y limits on to the renderer inset.
		jbtnResetGraph.addActionListener(l -> {
			fluxPanel.ResetView();
			jftChartXmin.setValue(fluxPanel.GetXmin());
			jftChartXmax.setValue(fluxPanel.GetXmax());
			jftChartYmin.setValue(fluxPanel.GetYmin());
			jftChartYmax.setValue(fluxPanel.GetYmax());
		});
		fluxParams.add(labResetGraph);
		fluxParams.add(jbtnResetGraph);


		SpringUtilities.makeCompactGrid(fluxParams, 9, 2, 0, 0, 5, 3);

		JPanel params = new JPanel();
		BoxLayout layout = new BoxLayout(params, BoxLayout.Y_AXIS);
		params.setLayout(layout);
		params.add(starParams);
		params.add(planetParams);
		params.add(fluxParams);


		// panel for showing the light curve / chart
		fluxPanel = new FluxPanel(this);

		southPanel = new JPanel(new BorderLayout());
		southPanel.add(fluxPanel, BorderLayout.CENTER);


		// now add all components to the content pane
		add(BorderLayout.WEST, params);
		add(BorderLayout.SOUTH, southPanel);
		// Added without a constraint, so the canvas takes BorderLayout's center.
		add(glCanvas);
	}

	private void initMenuBar() {
		jMenuBar = new JMenuBar();
		jMenuFile = new JMenu();
		jMenuItemLoadParams = new JMenuItem();
		jMenuItemSaveParams = new JMenuItem();
		jMenuItemWriteImgSeq = new JMenuItem();
		jMenuItemAbout = new JMenuItem();
		jMenuItemQuit = new JMenuItem();

		jMenuItemLoadParams.setText("Load params");
		jMenuItemLoadParams.setAccelerator(KeyStroke.getKeyStroke("control L"));
		jMenuItemLoadParams.addActionListener(l -> {
			// The dialog opens in a params folder under the working directory and shows only .xml
			// files.
			JFileChooser c = new JFileChooser(System.getProperty("user.dir")+"/params");
			FileNameExtensionFilter filter = new FileNameExtensionFilter("XML property files", "xml");
			c.setFileFilter(filter);
			int rval = c.showOpenDialog(this);
			if (rval == JFileChooser.APPROVE_OPTION) {
				loadParams(c.getSelectedFile().getAbsolutePath());
			}
		});

		jMenuItemSaveParams.setText("Save params");
		jMenuItemSaveParams.setAccelerator(KeyStroke.getKeyStroke("control S"));
		jMenuItemSaveParams.addActionListener(l -> {
			JFileChooser c = new JFileChooser(System.getProperty("user.dir")+"/params");
			FileNameExtensionFilter filter = new FileNameExtensionFilter("XML property files", "xml");
			c.setFileFilter(filter);
			int rval = c.showSaveDialog(this);
			if (rval == JFileChooser.APPROVE_OPTION) {
				String filename = c.getSelectedFile().getAbsolutePath();
				// Appends the extension when the chosen name lacks it, so saved files match the
				// load dialog's filter.
				if (!filename.endsWith(".xml")) filename += ".xml";
				saveParams(filename);
			}
		});

		jMenuItemWriteImgSeq.setText("Write ImgSeq");
		jMenuItemWriteImgSeq.setAccelerator(KeyStroke.getKeyStroke("control W"));
		jMenuItemWriteImgSeq.addActionListener(l -> {
			// sanity check: if there is no light curve, issue an error dialog!
			if (!renderer.IsLightCurveAvailable()) {
				JOptionPane.showMessageDialog(this, 
						"You have to calculate a light curve before writing an image sequence.", 
						"Output error",
						JOptionPane.ERROR_MESSAGE);
				return; // nothing to output
			}

			JFileChooser c = new JFileChooser(System.getProperty("user.dir")+"/output");
			FileNameExtensionFilter filter = new FileNameExtensionFilter("Images", "png");
			c.setFileFilter(filter);
			c.setDialogTitle("Write image sequence");
			int rval = c.showSaveDialog(this);
			if (rval == JFileChooser.APPROVE_OPTION) {
				String filename = c.getSelectedFile().getAbsolutePath();
				// Appends .png when missing before the name is passed to the renderer.
				if (!filename.endsWith(".png")) filename += ".png";
				writeImgSeq(filename);
			}
		});

		jMenuItemAbout.setText("About");
		jMenuItemAbout.addActionListener(e -> JOptionPane.showMessageDialog(this, 
				"JTransitMethod, Version 0.1\n\n" + "Copyright (c) 2016, Alex Example\n" +
						"Example Observatory\n00000 Sampletown\n\n" +
						"Email: contact@observatory.example", "About", JOptionPane.PLAIN_MESSAGE));

		jMenuItemQuit.setText("Quit");
		jMenuItemQuit.setAccelerator(KeyStroke.getKeyStroke("control Q"));
		// Goes through close, so quitting disposes the frame and exits the process.
		jMenuItemQuit.addActionListener(e -> close());

		jMenuFile.setText("File");
		jMenuFile.add(jMenuItemLoadParams);
		jMenuFile.add(jMenuItemSaveParams);
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuItemWriteImgSeq);
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuItemAbout);
		jMenuFile.setMnemonic(KeyEvent.VK_F);
		jMenuFile.add(jMenuItemQuit);

		jMenuBar.add(jMenuFile);
		setJMenuBar(jMenuBar);		
	}

	/**
	 * minDigits sets both the minimum and maximum fraction digits, so display rounds to exactly
	 * that many places: 3 shows a star radius as 1.144 and 0 shows an integer. The listener is
	 * added after the initial setValue, so creating a field does not run propertyChange.
	 */
	private JFormattedTextField genTextField(int minDigits, double value) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(minDigits);
		nf.setMaximumFractionDigits(minDigits);

		JFormattedTextField jft = new JFormattedTextField(nf);
		jft.setValue(value);
		jft.addPropertyChangeListener("value", this);
		jft.setHorizontalAlignment(JTextField.RIGHT);

		return jft;
	}

	/**
	 * Values are written into the fields, not into the system. Each setValue fires propertyChange,
	 * which applies the unit conversion, so the file holds display units (R_sun, R_jup, AU,
	 * degrees), as saveParams writes them.
	 */
	private boolean loadParams(String filename) {
		// read parameters from an XML property file
		try (InputStream ins = new FileInputStream(filename)) {
			Properties props = new Properties();
			props.loadFromXML(ins);

			// load star data and plot it in the corresponding GUI field
			double star_radius = Double.parseDouble(props.getProperty("star_radius"));
			jftStarRadius.setValue(star_radius);

			double star_flux = Double.parseDouble(props.getProperty("star_flux"));
			jftStarFlux.setValue(star_flux);

			// limb darkening
			String ld_m = props.getProperty("ld_model");
			PlanetarySystem.LimbDarkModel model = PlanetarySystem.LimbDarkModel.valueOf(ld_m);
			// Changing the selection fires the combo's action listener, which sets the
			// limb-darkening model in the system.
			jcbLimbDarkModel.setSelectedIndex(model.ordinal());

			double ld_a = Double.parseDouble(props.getProperty("ld_a"));
			jftLimbDarkCoeffA.setValue(ld_a);

			double ld_b = Double.parseDouble(props.getProperty("ld_b"));
			jftLimbDarkCoeffB.setValue(ld_b);

			// load planet data and plot it in the corresponding GUI field
			double planet_radius = Double.parseDouble(props.getProperty("planet_radius"));
			jftPlanetRadius.setValue(planet_radius);

			double planet_dist = Double.parseDouble(props.getProperty("planet_dist"));
			jftPlanetDist.setValue(planet_dist);

			double planet_albedo = Double.parseDouble(props.getProperty("planet_albedo"));
			jftPlanetAlbedo.setValue(planet_albedo);

			double planet_incl = Double.parseDouble(props.getProperty("planet_incl"));
			// Azimuth is not stored in the file, so loading leaves the current azimuth unchanged.
			jftPlanetInclination.setValue(planet_incl);
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			return false;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Writes each value in the same display units the fields use, so loadParams can feed them
	 * straight into the fields.
	 */
	private boolean saveParams(String filename) {
		// write to file using XML format
		try (OutputStream out = new FileOutputStream(filename)) {
			Properties props = new Properties();

			props.setProperty("star_radius", Double.toString(pSys.GetStarRadius()/Astro.R_sun));
			props.setProperty("star_flux", Double.toString(pSys.GetStarFlux()));

			props.setProperty("ld_model", pSys.GetLimbDarkModel().name());
			props.setProperty("ld_a", Double.toString(pSys.GetLimbDarkCoeff(0)));
			props.setProperty("ld_b", Double.toString(pSys.GetLimbDarkCoeff(1)));

			props.setProperty("planet_radius", Double.toString(pSys.GetPlanetRadius()/Astro.R_jup));
			props.setProperty("planet_dist", Double.toString(pSys.GetPlanetDistance()/Astro.AU));
			props.setProperty("planet_albedo", Double.toString(pSys.GetPlanetAlbedo()));
			props.setProperty("planet_incl", Double.toString(Math.toDegrees(pSys.GetPlanetInclination())));

			// The file name is stored as the XML comment, and the file is encoded as UTF-8.
			props.storeToXML(out, filename, "UTF-8");
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		}
		return true;
	}

	private void writeImgSeq(String filename) {
		// The repaint after writing redraws the canvas with the current state.
		renderer.WriteImageSeq(filename);
		glCanvas.repaint();
	}
}
