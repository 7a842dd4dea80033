/*
 * Draws a star, its planet and the orbit with OpenGL, and measures the system's brightness by
 * rendering into an offscreen float framebuffer and summing its pixels. The public methods mostly
 * set flags or values, and display() acts on them while it holds the GL context: it reloads
 * shaders, computes a light curve over a full orbit and exports an image sequence. The shared
 * PlanetarySystem singleton holds the orbital phase; the light-curve and image passes change that
 * phase and restore it afterwards. init() must run before display(), because it creates the
 * shaders, buffers, inset and framebuffer that the other methods use.
 */
package hda.mpia.astro.transit;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.DebugGL4;
import com.jogamp.opengl.GL4;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;

import java.io.IOException;
import java.nio.FloatBuffer;

import quaradex.java.oglview.FramebufferObject;
import quaradex.java.oglview.GLShader;
import quaradex.java.oglview.VertexArray;

public class Renderer implements GLEventListener
{
	/**
	 * Viewport size in pixels, updated by reshape(); its height/width ratio shapes the on-screen
	 * projection.
	 */
	private int width;
	private int height;

	private PlanetarySystem pSys = null;

	private FloatBuffer    orthoView;
	private FloatBuffer    fboProjMX;
	private boolean        scheduleShaderReload = false;
	/**
	 * When set, the next calcFlux() call writes its pixel buffers to .bin files, and calcFlux()
	 * then clears the flag.
	 */
	private boolean 	   saveFlux = false;
	private boolean 	   scheduleLightCurveCalc = false;
	private boolean 	   scheduleImgSeq = false;

	private String imgSeqBaseFilename = "img_";
	private String imgSeqFileExt 	  = "png";

	private String  vObjShaderName = "shader/transit_object.vert";
	private String  gObjShaderName = "shader/transit_object.geom";
	private String  fObjShaderName = "shader/transit_object.frag";
	private GLShader objShader = null;

	private String   vLineShaderName = "shader/transit_line.vert";
	private String   fLineShaderName = "shader/transit_line.frag";
	private GLShader lineShader = null;
	private VertexArray vaLine = null;
	/**
	 * Both matrices are heap buffers of 16 floats in column-major order, filled by
	 * SetInclMatrix(); the line shader gets inclMatrix and the object shader gets the inverse.
	 */
	private FloatBuffer   inclMatrix = null;    // Orbit inclination matrix
	private FloatBuffer   invInclMatrix = null; // Inverse orbit inclination matrix
	private boolean   showLine = true;

	/**
	 * Half-extent of the scene in star radii, used for x, y and depth in both projections;
	 * UpdateFBOprojMX() replaces this default.
	 */
	private float maxRadius = 9.0f;
	private static final int INIT_FBO_SIZE = 500;

	private FramebufferObject fbo;
	/**
	 * Side length of the square offscreen target, so each flux value is a sum over 500 × 500 =
	 * 250000 pixels.
	 */
	private int fboSize = INIT_FBO_SIZE;

	private static final int NUM_LINE_POINTS = 300;
	private int lcNumPoints = 100;    // Default number of light curve points
	/**
	 * Phase step between light-curve samples in radians; GetLightCurvePhiStep() reports it in
	 * degrees.
	 */
	private double lcPhiStep = 0.0;
	private FloatBuffer lightCurve = null;
	private FluxInset	fluxInset = null;

	Renderer(int w, int h)
	{
		width  = w;
		height = h;

		pSys = PlanetarySystem.getInstance();

		// The shader paths are resolved against the working directory, so the program must be
		// started where the shader folder can be found.
		String basePath = System.getProperty("user.dir");
		vObjShaderName = basePath + "/" + vObjShaderName;
		gObjShaderName = basePath + "/" + gObjShaderName;
		fObjShaderName = basePath + "/" + fObjShaderName;
		vLineShaderName = basePath + "/" + vLineShaderName;
		fLineShaderName = basePath + "/" + fLineShaderName;
	}

	/**
	 * Before init() has created objShader this call does nothing; the flag is acted on at the
	 * start of the next display().
	 */
	public void ReloadShaders()
	{
		if (objShader != null)
		{
			scheduleShaderReload = true;
		}
	}

	public void SaveFlux()
	{
		saveFlux = true;
	}

	public void CalcLightCurve()
	{
		scheduleLightCurveCalc = true;
	}

	public void SetNumLCPoints(int num)
	{
		lcNumPoints = num;
	}

	public int GetNumLCPoints()
	{
		return lcNumPoints;
	}

	public FloatBuffer GetLightCurve()
	{
		return lightCurve;
	}

	/**
	 * For example, 100 light-curve points give a step of 2π/100 rad, which is 3.6°.
	 */
	public double GetLightCurvePhiStep()
	{
		return Math.toDegrees(lcPhiStep);
	}

	/**
	 * The offscreen view spans the star plus a planet diameter on each side: with Rp/Rs = 0.1, r =
	 * 1.2. Its depth range is ±(distance + 2·Rp)/Rs, the same maxRadius that also sizes the
	 * on-screen view, which is refreshed here. It needs the matrix buffers that init() allocates.
	 */
	public void UpdateFBOprojMX()
	{
		double Rs = pSys.GetStarRadius();
		double Rp = pSys.GetPlanetRadius();
		maxRadius = (float) ((pSys.GetPlanetDistance() + 2.0 * Rp) / Rs);

		float r = 1.0f + (float) (2.0 * Rp / Rs);
		Utilities.SetOrthoMatrix(-r, r, -r, r, -maxRadius, maxRadius, fboProjMX);

		setOrthoMatrix();
	}

	/**
	 * Builds a rotation about the y axis by π/2 minus the inclination, together with its transpose
	 * as the inverse. An inclination of π/2 gives angle 0 and so the identity. All 16 entries are
	 * zeroed first because only the nonzero entries are written below.
	 */
	public void SetInclMatrix()
	{
		for (int i=0; i<16; i++)
		{
			inclMatrix.put(i, 0.0f);
			invInclMatrix.put(i, 0.0f);
		}

		float cp = (float) Math.cos(Math.PI/2.0 - pSys.GetPlanetInclination());
		float sp = (float) Math.sin(Math.PI/2.0 - pSys.GetPlanetInclination());
		inclMatrix.put( 0, cp);
		inclMatrix.put( 2, -sp);
		inclMatrix.put( 5, 1.0f);
		inclMatrix.put( 8, sp);
		inclMatrix.put(10, cp);
		inclMatrix.put(15, 1.0f);

		invInclMatrix.put( 0,  cp);
		invInclMatrix.put( 2,  sp);
		invInclMatrix.put( 5,  1.0f);
		invInclMatrix.put( 8, -sp);
		invInclMatrix.put(10,  cp);
		invInclMatrix.put(15,  1.0f);
	}

	public void ShowOrbit(boolean show)
	{
		showLine = show;
	}

	public boolean IsLightCurveAvailable()
	{
		if (lightCurve != null) return true;
		return false;
	}

	public void SetInsetYmin(double val)
	{
		if (fluxInset != null) fluxInset.SetFluxMin((float) val);
	}

	public void SetInsetYmax(double val)
	{
		if (fluxInset != null) fluxInset.SetFluxMax((float) val);
	}

	/**
	 * Splits at the last dot: "anim.png" gives frames named anim_0000.png, anim_0001.png and so
	 * on. A name without a dot makes lastIndexOf return -1, and substring then throws.
	 */
	public void WriteImageSeq(String filename)
	{
		int num = filename.lastIndexOf('.');
		imgSeqBaseFilename = filename.substring(0, num);
		imgSeqFileExt = filename.substring(num + 1, filename.length());
		scheduleImgSeq = true;
	}

	@Override
	public void init(GLAutoDrawable drawable)
	{
		// DebugGL4 checks for a GL error after each call, and every later getGL() returns this
		// wrapped object.
		drawable.setGL(new DebugGL4(drawable.getGL().getGL4()));
		GL4 gl = drawable.getGL().getGL4();

		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

		System.out.println("Graphics board details:");
		System.out.printf("\tVendor         : %s\n", gl.glGetString(GL4.GL_VENDOR));
		System.out.printf("\tGPU            : %s\n", gl.glGetString(GL4.GL_RENDERER));
		System.out.printf("\tOpenGL version : %s\n", gl.glGetString(GL4.GL_VERSION));
		System.out.printf("\tGLSL version   : %s\n", gl.glGetString(GL4.GL_SHADING_LANGUAGE_VERSION));

		objShader = new GLShader(gl);
		lineShader = new GLShader(gl);
		// objShader now exists, so this only schedules compilation; the programs are built on the
		// first display().
		ReloadShaders();

		//**** Create orbit line
		FloatBuffer line = FloatBuffer.allocate(NUM_LINE_POINTS*3);
		// Orbit outline as a unit circle of 300 points in the z = 0 plane; the line shader
		// receives the orbit distance and inclination matrix as uniforms.
		double lphi = 2.0*Math.PI/NUM_LINE_POINTS;
		for (int i=0; i<NUM_LINE_POINTS; i++)
		{
			double phi = i*lphi;
			line.put(3*i + 0, (float) Math.cos(phi));
			line.put(3*i + 1, (float) Math.sin(phi));
			line.put(3*i + 2, 0.0f);
		}

		vaLine = new VertexArray(gl);
		vaLine.Create(NUM_LINE_POINTS);
		vaLine.SetArrayBuffer(0, GL4.GL_FLOAT, 3, line, GL4.GL_STATIC_DRAW);

		inclMatrix      = FloatBuffer.allocate(16);
		invInclMatrix = FloatBuffer.allocate(16);
		SetInclMatrix();


		// Direct buffers are passed to glUniformMatrix4fv. UpdateFBOprojMX() also recomputes
		// orthoView with the new maxRadius.
		orthoView = Buffers.newDirectFloatBuffer(16);
		setOrthoMatrix();
		fboProjMX = Buffers.newDirectFloatBuffer(16);
		UpdateFBOprojMX();

		fluxInset = new FluxInset(gl, 20, 20, 130);

		gl.glEnable(GL4.GL_DEPTH_TEST);
		gl.glDepthFunc(GL4.GL_LEQUAL);

		gl.glEnable(GL4.GL_BLEND);
		gl.glBlendFunc(GL4.GL_SRC_ALPHA, GL4.GL_ONE_MINUS_SRC_ALPHA);

        gl.glEnable(GL4.GL_LINE_SMOOTH);
		gl.glLineWidth(1.5f);

		try
		{
			// A texture load failure is only printed, and initialisation carries on.
			pSys.LoadTextures();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		fbo = new FramebufferObject(gl);
		// A single-channel 32-bit float target keeps the per-pixel flux values unclamped, so they
		// can be summed as real numbers.
		fbo.Create(fboSize, fboSize, GL4.GL_R32F, GL4.GL_RED, GL4.GL_FLOAT);

	}

	@Override
	public void dispose(GLAutoDrawable drawable)
	{
		objShader.RemoveAllShaders();
		lineShader.RemoveAllShaders();
		fbo.Release();
	}

	@Override
	public void display(GLAutoDrawable drawable)
	{
		GL4 gl = drawable.getGL().getGL4();

		if (scheduleShaderReload)
		{
			System.out.println("Reload shaders");
			objShader.RemoveAllShaders();
			objShader.CreateProgramFromFile(vObjShaderName, gObjShaderName, fObjShaderName);

			lineShader.RemoveAllShaders();
			lineShader.CreateProgramFromFile(vLineShaderName, fLineShaderName);
			scheduleShaderReload = false;
		}

		// The viewport is reset on every frame because the flux passes switch it to fboSize.
		gl.glViewport(0, 0, width, height);
		drawBasicScene(gl);

		// Samples the whole orbit starting at −90°; with 100 points the phases run from −90° to
		// 266.4° in steps of 3.6°. Each sample renders offscreen, and min/max start at ±1e10 so
		// the first flux replaces both. The inset is then scaled to that range.
		if (scheduleLightCurveCalc)
		{
			double oldPhi = pSys.GetPhi();

			// Create light curve
			lightCurve = FloatBuffer.allocate(lcNumPoints);
			lcPhiStep = 2.0*Math.PI / lcNumPoints;
			float lcMin = +1.0E10f;
			float lcMax = -1.0E10f;
			for (int i=0; i<lcNumPoints; i++)
			{
				double phi = Math.toRadians(-90) + lcPhiStep * i;
				pSys.SetPhi(phi);
				float flux = calcFlux(gl);
				System.out.printf("%4d %f %f\n", i, phi, flux);
				if (flux < lcMin)
                {
                    lcMin = flux;
                }
				if (flux > lcMax)
                {
                    lcMax = flux;
                }

				lightCurve.put(i, flux);
			}
			scheduleLightCurveCalc = false;
			pSys.SetPhi(oldPhi);  // Restore old position angle

			fluxInset.SetFlux(lightCurve, lcMin, lcMax);
		}
		else
        {
            // Without a pending light curve, the flux at the current phase is computed on every
            // frame.
            float flux = calcFlux(gl);
            pSys.SetViewFlux(flux);
        }

		// The request waits until a light curve exists, because the flag stays set until this
		// branch runs.
		if (scheduleImgSeq && lightCurve != null)
		{
			FramebufferObject fboOutput = new FramebufferObject(gl);
			double oldPhi = pSys.GetPhi();

			// With 100 light-curve samples this writes 50 images, whose phases match every second
			// sample from −π/2 onwards.
			int step = 2;       // Use every 'step' entry for the animation.
			double phiStep = 2.0*Math.PI / lightCurve.capacity();
			int imgCounter = 0;
			int imgMaxCounter = lightCurve.capacity() / step;

			// If the output framebuffer cannot be created, no image is written, but the flag is
			// still cleared and the phase restored.
			if (fboOutput.Create(width, height))
			{
				for (int i = 0; i < lightCurve.capacity(); i += step)
                {
                    pSys.SetPhi(-Math.PI / 2.0 + phiStep * i);

                    fboOutput.Enable();
                    gl.glViewport(0, 0, width, height);
                    drawBasicScene(gl);
                    fluxInset.Draw(gl, width, height, i);
                    fboOutput.Disable();

                    String filename = String.format("%s_%04d.%s", imgSeqBaseFilename, imgCounter++, imgSeqFileExt);
                    System.out.printf("Save image %04d/%04d ...\n", imgCounter, imgMaxCounter);
                    fboOutput.SaveColorTexture(0, filename);
                }
			}
			fboOutput.Release();

			pSys.SetPhi(oldPhi);
			scheduleImgSeq = false;
		}
	}

	/**
	 * Clears the current target and draws the optional orbit line, then the planet and the star
	 * with calcFlux = 0, the display mode of the object shader.
	 */
	private void drawBasicScene(GL4 gl)
	{
		gl.glClear(GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT);

		if (showLine)
		{
			lineShader.Bind();
			gl.glUniformMatrix4fv(lineShader.GetUniformLocation("projMX"), 1, false, orthoView);
			gl.glUniformMatrix4fv(lineShader.GetUniformLocation("rotMX"),  1, false, inclMatrix);
			float distance = (float) (pSys.GetPlanetDistance() / pSys.GetStarRadius());
			gl.glUniform1f(lineShader.GetUniformLocation("distance"), distance);

			vaLine.Bind();
			gl.glDrawArrays(GL4.GL_LINE_LOOP, 0, NUM_LINE_POINTS);
			vaLine.Release();

			lineShader.Release();
		}

		objShader.Bind();
		gl.glUniform1i(objShader.GetUniformLocation("calcFlux"), 0);
		gl.glUniformMatrix4fv(objShader.GetUniformLocation("rotMX"),  1, false, invInclMatrix);
		renderPlanet(gl, orthoView, false);
		renderStar(gl, orthoView);
		objShader.Release();
	}

	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int w, int h)
	{
		width  = w;
		height = h;

		setOrthoMatrix();
	}

	/**
	 * x spans ±maxRadius and y is scaled by height/width, so circles stay round: at 800×600 with
	 * maxRadius 9, y spans ±6.75.
	 */
	protected void setOrthoMatrix()
	{
		float aspect = (float) height/ (float) width;

		float l = -maxRadius;
		float r =  maxRadius;
		float b = -maxRadius*aspect;
		float t =  maxRadius*aspect;
		float n = -maxRadius;
		float f =  maxRadius;

		Utilities.SetOrthoMatrix(l, r, b, t, n, f, orthoView);
	}

	/**
	 * Returns the flux relative to the star alone. During a transit, star and planet are rendered
	 * together and summed. Otherwise the planet is rendered alone at the origin and its sum is
	 * added to the star's. It divides by calcStarFlux(), so a star sum of zero yields an infinite
	 * or NaN result.
	 */
	protected float calcFlux(GL4 gl)
	{
		float totalFlux = 0.0f;
		float starFlux = calcStarFlux(gl);

		if (pSys.IsTransit(pSys.GetPhi()))
		{
			fbo.Enable();
			gl.glViewport(0, 0, fboSize, fboSize);

			gl.glClear(GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT);

			objShader.Bind();
			gl.glUniform1i(objShader.GetUniformLocation("calcFlux"), 1);

			// Star and planet go into one pass, so the sum is taken over their combined image.
			renderStar(gl, fboProjMX);
			renderPlanet(gl, fboProjMX, false);

			objShader.Release();
			fbo.Disable();

			FloatBuffer fboFlux = FloatBuffer.allocate(fboSize * fboSize);
			fbo.BindColorTexture();
			gl.glGetTexImage(GL4.GL_TEXTURE_2D, 0, GL4.GL_RED, GL4.GL_FLOAT, fboFlux);
			fbo.UnbindTexture();

			for (int i = 0; i < fboSize*fboSize; i++)
			{
				totalFlux += fboFlux.get(i);
			}

			if (saveFlux)
			{
				Utilities.WriteFluxTex("spflux.bin", fboFlux, fboSize, fboSize);
			}
		}
		else
		{
			// Outside a transit the total starts from the star's own sum, and the planet's pixels
			// are added to it.
			totalFlux = starFlux;

			fbo.Enable();
			gl.glViewport(0, 0, fboSize, fboSize);

			gl.glClear(GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT);

			objShader.Bind();
			gl.glUniform1i(objShader.GetUniformLocation("calcFlux"), 1);
			renderPlanet(gl, fboProjMX, true);
			objShader.Release();

			fbo.Disable();

			FloatBuffer fboFlux = FloatBuffer.allocate(fboSize * fboSize);
			fbo.BindColorTexture();
			gl.glGetTexImage(GL4.GL_TEXTURE_2D, 0, GL4.GL_RED, GL4.GL_FLOAT, fboFlux);
			fbo.UnbindTexture();

			for (int i = 0; i < fboSize*fboSize; i++)
			{
				totalFlux += fboFlux.get(i);
			}

			if (saveFlux)
			{
				Utilities.WriteFluxTex("pflux.bin", fboFlux, fboSize, fboSize);
			}
		}

		// The flag is cleared only after every dump of this call, so one SaveFlux() request writes
		// sflux.bin plus either spflux.bin or pflux.bin.
		saveFlux = false;
		pSys.SetViewFlux(totalFlux / starFlux);
		return totalFlux / starFlux;
	}

	/**
	 * Renders the star alone offscreen and sums the red channel; this sum is the denominator that
	 * normalises calcFlux().
	 */
	protected float calcStarFlux(GL4 gl)
	{
		float flux = 0.0f;

		fbo.Enable();
		gl.glViewport(0, 0, fboSize, fboSize);
		gl.glClear(GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT);

		objShader.Bind();
		gl.glUniform1i(objShader.GetUniformLocation("calcFlux"), 1);
		renderStar(gl, fboProjMX);
		objShader.Release();

		fbo.Disable();

		FloatBuffer fboFlux = FloatBuffer.allocate(fboSize*fboSize);
		fbo.BindColorTexture();
		gl.glGetTexImage(GL4.GL_TEXTURE_2D, 0, GL4.GL_RED, GL4.GL_FLOAT, fboFlux);
		fbo.UnbindTexture();

		for (int i=0; i<fboSize*fboSize; i++)		{
			flux += fboFlux.get(i);
		}

		if (saveFlux)
		{
			Utilities.WriteFluxTex("sflux.bin", fboFlux, fboSize, fboSize);
		}

		return flux;
	}

	/**
	 * The star is drawn from one point vertex, with position, radius and limb darkening passed as
	 * uniforms. The radius is 1 because positions are scaled by 1/Rs, i.e. expressed in star
	 * radii.
	 */
	protected void renderStar(GL4 gl, FloatBuffer projMX)
	{
		gl.glActiveTexture(GL4.GL_TEXTURE0);
		pSys.EnableStarTexture(gl);
		gl.glUniform1i(objShader.GetUniformLocation("tex"), 0);

		double scale = 1.0 / pSys.GetStarRadius();
		gl.glUniform3fv(objShader.GetUniformLocation("position"), 1, pSys.GetStarPosition(0.0, scale));
		gl.glUniformMatrix4fv(objShader.GetUniformLocation("projMX"), 1, false, projMX);
		gl.glUniform1f(objShader.GetUniformLocation("radius"), 1.0f);
		gl.glUniform1f(objShader.GetUniformLocation("starFlux"), (float) pSys.GetStarFlux());
		gl.glUniform1f(objShader.GetUniformLocation("azi"), 0.0f);
		gl.glUniform1i(objShader.GetUniformLocation("isSun"), 1);

		double a = pSys.GetLimbDarkCoeff(0);
		double b = pSys.GetLimbDarkCoeff(1);
		int m = pSys.GetLimbDarkModel().ordinal();

		gl.glUniform1i(objShader.GetUniformLocation("limbDarkModel"), m);
		gl.glUniform2f(objShader.GetUniformLocation("limbDarkCoeffs"), (float) a, (float) b);

		gl.glDrawArrays(GL4.GL_POINTS, 0, 1);
		gl.glBindTexture(GL4.GL_TEXTURE_2D, 0);
	}

	/**
	 * The planet radius becomes Rp/Rs in the same star-radius units. With renderPlanetOnly set,
	 * the planet is placed at the origin, while relPos still carries the position relative to the
	 * star at the current phase.
	 */
	protected void renderPlanet(GL4 gl, FloatBuffer projMX, boolean renderPlanetOnly)
	{
		gl.glActiveTexture(GL4.GL_TEXTURE0);
		pSys.EnablePlanetTexture(gl);
		gl.glUniform1i(objShader.GetUniformLocation("tex"), 0);

		double scale = 1.0 / pSys.GetStarRadius();
		gl.glUniformMatrix4fv(objShader.GetUniformLocation("projMX"), 1, false, projMX);

		double radius = pSys.GetPlanetRadius() * scale;
		if (renderPlanetOnly)
		{
			gl.glUniform3f(objShader.GetUniformLocation("position"), 0.0f, 0.0f, 0.0f);
		}
		else
		{
			gl.glUniform3fv(objShader.GetUniformLocation("position"), 1, pSys.GetPlanetPosition(pSys.GetPhi(), scale));
		}

		gl.glUniform1f(objShader.GetUniformLocation("radius"), (float) radius);
		gl.glUniform1f(objShader.GetUniformLocation("azi"), 0.0f);
		gl.glUniform1f(objShader.GetUniformLocation("starFlux"), (float) pSys.GetStarFlux());
		gl.glUniform1i(objShader.GetUniformLocation("isSun"), 0);

		gl.glUniform1f(objShader.GetUniformLocation("planetAlbedo"), (float) pSys.GetPlanetAlbedo());

		double a = pSys.GetLimbDarkCoeff(0);
		double b = pSys.GetLimbDarkCoeff(1);
		int m = pSys.GetLimbDarkModel().ordinal();

		gl.glUniform1i(objShader.GetUniformLocation("limbDarkModel"), m);
		gl.glUniform2f(objShader.GetUniformLocation("limbDarkCoeffs"), (float) a, (float) b);

		float[] relPos = {0.0f, 0.0f, 0.0f};
		pSys.GetRelPosition(pSys.GetPhi(), scale, relPos);
		gl.glUniform3fv(objShader.GetUniformLocation("relPos"), 1, relPos, 0);

		gl.glDrawArrays(GL4.GL_POINTS, 0, 1);
		gl.glBindTexture(GL4.GL_TEXTURE_2D, 0);
	}
}
