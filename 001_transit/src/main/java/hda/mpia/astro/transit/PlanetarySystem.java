package hda.mpia.astro.transit;

import com.jogamp.opengl.GL3;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureIO;

import java.io.File;
import java.io.IOException;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;

/**
 * Lazily created singleton that owns exactly one star and one planet. Every caller shares this
 * state through getInstance().
 */
public class PlanetarySystem {

	/**
	 * Limb darkening model
	 */
	public enum LimbDarkModel {
		None, Linear, Quadratic, Pow24
	};

	private static PlanetarySystem instance = null;

	private String starFilename = "resources/star.png";
	private Texture starImage = null;
	private SpaceObject star = null;

	private String planetFilename = "resources/planet.png";
	private Texture planetImage = null;
	private SpaceObject planet = null;

	// Flux from the star (unobscurred)
	private double starFlux = 1.;

	// Planet azimuth
	private double planetAzimuth = 0.;

	// The planet's albedo
	private double planetAlbedo = 0.3;

	// Limb darkening coefficients and its model
	private DoubleBuffer limbDarkCoeffs;
	private LimbDarkModel limbDarkModel = LimbDarkModel.Pow24;

	// Flux in the camera
	private float viewFlux = 0.f;

	private PlanetarySystem() {
		star = new SpaceObject();
		planet = new SpaceObject();

		// The texture files need a complete path
		String basePath = System.getProperty("user.dir");
		// Paths are resolved against the working directory once, at construction. Changing
		// "user.dir" later does not move them.
		starFilename = basePath + "/" + starFilename;
		planetFilename = basePath + "/" + planetFilename;

		// Default limb darkening coefficients
		limbDarkCoeffs = DoubleBuffer.allocate(4);
		limbDarkCoeffs.put(0, 0.1);
		limbDarkCoeffs.put(1, 0.01);
		limbDarkCoeffs.put(2, 0f);
		limbDarkCoeffs.put(3, 0f);
	}

	public static PlanetarySystem getInstance() {
		if (instance == null)
			instance = new PlanetarySystem();
		return instance;
	}

	/**
	 * Calculate the maximum flux value when the planet is behind the star
	 * 
	 * @return the value of the brightest star flux
	 */
	public double CalcFmax() {
		return CalcFmax(starFlux);
	}

	/**
	 * Calculate the maximum flux value when the planet is behind the star
	 * 
	 * @return the value of the brightest star flux
	 */
	public double CalcFmax(double Fsun) {
		// Ratio of planet to star radius. A star radius of 0 makes it infinite or NaN.
		double rf = planet.GetRadius() / star.GetRadius();
		// Reflected light adds albedo * 2/3 * rf^2 of the star flux. For example, rf = 0.1 and
		// albedo 0.3 give Fsun * 1.002.
		return Fsun * (1. + planetAlbedo * 2. / 3. * rf * rf);
	}

	/**
	 * Calculate the minimum flux value when the planet obscures the star
	 * 
	 * @return the value of the darkest star flux
	 */
	public double CalcFmin() {
		return CalcFmin(starFlux);
	}

	/**
	 * Calculate the minimum flux value when the planet obscures the star
	 * 
	 * @return the value of the darkest star flux
	 */
	public double CalcFmin(double Fsun) {
		// Same radius ratio as in CalcFmax, with the same behaviour for a star radius of 0.
		double rf = planet.GetRadius() / star.GetRadius();
		// The full planet disk blocks rf^2 of the star. For example, rf = 0.1 gives Fsun * 0.99.
		// With rf above 1 the result goes negative.
		return Fsun * (1. - rf * rf);
	}

	/**
	 * Calculate the distance between the planet and the star center in the y-z
	 * plane
	 * 
	 * @param phi
	 *            the azimuth angle of the planet
	 * @return the projected planet-star center distance.
	 */
	public double CalcProjDist(double phi) {
		return CalcProjDist(phi, 1.);
	}

	/**
	 * Calculate the distance between the planet and the star center in the y-z
	 * plane
	 * 
	 * @param phi
	 *            the azimuth angle of the planet
	 * @param scale
	 *            the scale factor for drawing the planet
	 * @return the projected planet-star center distance.
	 */
	public double CalcProjDist(double phi, double scale) {
		// The scale is applied to y and z after the unscaled relative position is computed, so the
		// result is scale times the unscaled distance.
		float rpos[] = new float[3];
		GetRelPosition(phi, rpos);
		double y = rpos[1] * scale;
		double z = rpos[2] * scale;
		// The x component is dropped, so only the separation in the y-z plane counts.
		return Math.sqrt(y * y + z * z);
	}

	/**
	 * Determines whether the planet transits the star
	 * 
	 * @param phi
	 *            the azimuth angle of the planet
	 * @return true if the planet is in an orbit that will occult the star and
	 *         false otherwise
	 */
	public boolean IsTransit(double phi) {
		// The distance uses only y and z, so a planet on the far side of the star also returns
		// true.
		double pd = CalcProjDist(phi);
		// The comparison is strict, so disks that exactly touch do not count as a transit.
		if (pd < star.GetRadius() + planet.GetRadius())
			return true;
		return false;
	}

	/**
	 * Set the azimuthal angle for the planet
	 * 
	 * @param phi
	 *            the new azimuth
	 */
	public void SetPhi(double phi) {
		// Writes the same field as SetPlanetAzimuth. The position methods ignore it and take phi
		// as an argument.
		planetAzimuth = phi;
	}
	
	/**
	 * Get the azimuthal angle for the planet
	 * 
	 * @return the planet azimuth
	 */
	public double GetPhi() {
		return planetAzimuth;
	}

	/**
	 * Get the planet position relative to the star
	 * 
	 * @param phi
	 *            the azimuth angle of the planet
	 * @param relPos
	 *            a 3-dim array for the relative position (x,y,z)
	 * @return true upon success, otherwise false
	 */
	public boolean GetRelPosition(double phi, float[] relPos) {
		FloatBuffer planetPos = planet.GetPosition(phi);
		// The star is always sampled at phi 0, so its position stays fixed while the planet moves.
		FloatBuffer starPos = star.GetPosition(0); // the star is not moving
		return Utilities.CalcRelPos(starPos, planetPos, relPos);
	}

	/**
	 * Get the planet position relative to the star
	 * 
	 * @param phi
	 *            the azimuth angle of the planet
	 * @param scale
	 *            the scale factor for drawing the planet
	 * @param relPos
	 *            a 3-dim array for the relative position (x,y,z)
	 * @return true upon success, otherwise false
	 */
	public boolean GetRelPosition(double phi, double scale, float[] relPos) {
		FloatBuffer planetPos = planet.GetPosition(phi, scale);
		FloatBuffer starPos = star.GetPosition(0, scale);
		return Utilities.CalcRelPos(starPos, planetPos, relPos);
	}

	/**
	 * Disables the texture on the planet
	 * 
	 * @param gl
	 *            the OpenGL object to use
	 */
	public void DisablePlanetTexture(GL3 gl) {
		// The texture is null until LoadTextures succeeds. Before that, this and the other
		// enable/disable methods do nothing.
		if (planetImage != null)
			planetImage.disable(gl);
	}

	/**
	 * Disables the texture on the star
	 * 
	 * @param gl
	 *            the OpenGL object to use
	 */
	public void DisableStarTexture(GL3 gl) {
		if (starImage != null)
			starImage.disable(gl);
	}

	/**
	 * Enables the texture on the planet
	 * 
	 * @param gl
	 *            the OpenGL object to use
	 */
	public void EnablePlanetTexture(GL3 gl) {
		if (planetImage != null) {
			// The texture is bound before it is enabled, so the enable applies to this texture's
			// target.
			planetImage.bind(gl);
			planetImage.enable(gl);
		}
	}

	/**
	 * Enables the texture on the star
	 * 
	 * @param gl
	 *            the OpenGL object to use
	 */
	public void EnableStarTexture(GL3 gl) {
		if (starImage != null) {
			starImage.bind(gl);
			starImage.enable(gl);
		}
	}

	/**
	 * Get the coefficients of the limb darkening model
	 * 
	 * @param idx
	 *            the coefficient index
	 * @return the requested limb darkening coefficient or 0 for an invalid index
	 */
	public double GetLimbDarkCoeff(int idx) {
		// Stored coefficients beyond the active model are hidden. Linear exposes only index 0,
		// Quadratic exposes 0 and 1, and None and Pow24 expose 0 to 3.
		if (isLDCValid(idx))
			return limbDarkCoeffs.get(idx);
		return 0.0;
	}

	/**
	 * Get which limb darkening model is used:
	 * 
	 * @return the limb darkening model used
	 */
	public LimbDarkModel GetLimbDarkModel() {
		return limbDarkModel;
	}

	/**
	 * Get the albedo (broadband reflectivity) of the planet:
	 * 
	 * @return the planet albedo
	 */
	public double GetPlanetAlbedo() {
		return planetAlbedo;
	}

	/**
	 * Get the planet azimuth
	 * 
	 * @return the value of the azimuth
	 */
	public double GetPlanetAzimuth() {
		return planetAzimuth;
	}

	/**
	 * Get the planet's distance
	 * 
	 * @return the value of the distance
	 */
	public double GetPlanetDistance() {
		return planet.GetDist();
	}

	/**
	 * Get the planet's inclination
	 * 
	 * @return the value of the inclination
	 */
	public double GetPlanetInclination() {
		return planet.GetInclination();
	}

	/**
	 * Get the planet position
	 * 
	 * @param phi
	 *            the azimuth angle for calculating the position
	 * @return pos the planet position in 3D space
	 */
	public FloatBuffer GetPlanetPosition(double phi) {
		return planet.GetPosition(phi);
	}

	/**
	 * Get the planet position
	 * 
	 * @param phi
	 *            the azimuth angle for calculating the position
	 * @param scale
	 *            the scale factor for drawing the planet
	 * @return pos the planet position in 3D space
	 */
	public FloatBuffer GetPlanetPosition(double phi, double scale) {
		return planet.GetPosition(phi, scale);
	}

	/**
	 * Get the planet radius
	 * 
	 * @return the value of the radius
	 */
	public double GetPlanetRadius() {
		return planet.GetRadius();
	}

	/**
	 * Get the star's flux
	 * 
	 * @return the value of the flux
	 */
	public double GetStarFlux() {
		return starFlux;
	}

	/**
	 * Get the star's position
	 * 
	 * @param phi
	 *            the azimuth angle for calculating the position
	 * @return pos the star position in 3D space
	 */
	public FloatBuffer GetStarPosition(double phi) {
		return star.GetPosition(phi);
	}

	/**
	 * Get the star's position
	 * 
	 * @param phi
	 *            the azimuth angle for calculating the position
	 * @param scale
	 *            the scale factor for drawing the star
	 * @return pos the star position in 3D space
	 */
	public FloatBuffer GetStarPosition(double phi, double scale) {
		return star.GetPosition(phi, scale);
	}

	/**
	 * Get the star's radius
	 * 
	 * @return the value of the radius
	 */
	public double GetStarRadius() {
		return star.GetRadius();
	}

	/**
	 * Set the current view flux
	 * 
	 * @param flux
	 *            the current flux value
	 */
	public void SetViewFlux(float flux) {
		// Stored as a float, so GetViewFlux returns the value widened back to double at float
		// precision.
		viewFlux = flux;
	}

	/**
	 * Get the current view flux
	 * 
	 * @return the current flux
	 */
	public double GetViewFlux() {
		return viewFlux;
	}

	/**
	 * Loads the star and planet textures from their files
	 * 
	 * @throws IOException
	 *             if a texture file cannot be read
	 */
	public void LoadTextures() throws IOException {
		// TextureIO needs a current OpenGL context. If the planet load throws, the star texture
		// has already been replaced.
		starImage = TextureIO.newTexture(new File(starFilename), false);
		planetImage = TextureIO.newTexture(new File(planetFilename), false);
	}

	/**
	 * Sets the limb darkening model
	 * 
	 * @param ldm
	 *            the limb darkening model to set
	 */
	public void SetLimbDarkModel(LimbDarkModel ldm) {
		limbDarkModel = ldm;
	}

	/**
	 * Sets the linear limb darkening model with parameter u
	 * 
	 * @param u
	 *            the linear limb darkening parameter
	 */
	public void SetLimbDarkLinear(double u) {
		// Coefficient 1 is left as it was. If the model is later switched to Quadratic, that old
		// value becomes visible again.
		limbDarkModel = LimbDarkModel.Linear;
		limbDarkCoeffs.put(0, u);
	}

	/**
	 * Sets the quadratic limb darkening model with parameters a and b
	 * 
	 * @param a
	 *            the first parameter
	 * @param b
	 *            the second parameter
	 */
	public void SetLimbDarkQuadratic(double a, double b) {
		limbDarkModel = LimbDarkModel.Quadratic;
		limbDarkCoeffs.put(0, a);
		limbDarkCoeffs.put(1, b);
	}

	/**
	 * Set the coefficients of the limb darkening model
	 * 
	 * @param idx
	 *            the coefficient index
	 * @param val
	 *            the new coefficient
	 */
	public void SetLimbDarkCoeff(int idx, double val) {
		// This checks only the buffer capacity, not the active model. A value stored here can stay
		// hidden by GetLimbDarkCoeff until the model changes.
		if (idx >= 0 && idx < limbDarkCoeffs.capacity())
			limbDarkCoeffs.put(idx, val);
	}

	/**
	 * Set the planet's broadband reflectivity (albedo)
	 * 
	 * @param albedo
	 *            the value to set
	 */
	public void SetPlanetAlbedo(double albedo) {
		planetAlbedo = albedo;
	}

	/**
	 * Set the planet's azimuth
	 * 
	 * @param azimuth
	 *            the value to set
	 */
	public void SetPlanetAzimuth(double azimuth) {
		planetAzimuth = azimuth;
	}

	/**
	 * Set the planet's distance
	 * 
	 * @param dist
	 *            the value to set
	 */
	public void SetPlanetDistance(double dist) {
		planet.SetDist(dist);
	}

	/**
	 * Set the planet's inclination
	 * 
	 * @param incl
	 *            the value to set
	 */
	public void SetPlanetInclination(double incl) {
		planet.SetInclination(incl);
	}

	/**
	 * Set the planet's radius
	 * 
	 * @param radius
	 *            the value to set
	 */
	public void SetPlanetRadius(double radius) {
		planet.SetRadius(radius);
	}

	/**
	 * Set the planet's parameter
	 * 
	 * @param dist
	 *            the planet distance to set
	 * @param radius
	 *            the planet radius to set
	 * @param incl
	 *            the planet inclination to set
	 */
	public void SetPlanetParams(double dist, double radius, double incl) {
		planet.SetDist(dist);
		planet.SetRadius(radius);
		planet.SetInclination(incl);
	}

	/**
	 * Set the star's flux
	 * 
	 * @param flux
	 *            the value to set
	 */
	public void SetStarFlux(double flux) {
		starFlux = flux;
	}

	/**
	 * Set the star's radius
	 * 
	 * @param radius
	 *            the value to set
	 */
	public void SetStarRadius(double radius) {
		star.SetRadius(radius);
	}

	/**
	 * Set the star's parameter
	 * 
	 * @param radius
	 *            the radius to set
	 * @param flux
	 *            the flux to set
	 */
	public void SetStarParams(double radius, double flux) {
		star.SetRadius(radius);
		starFlux = flux;
	}

	//
	// Help function
	//

	/**
	 * Tests whether the limb darkening coefficient is available
	 * 
	 * @param idx
	 *            the coefficient index
	 * @return true upon success to get the specific parameter
	 */
	private boolean isLDCValid(int idx) {
		boolean isOK = (idx >= 0 && idx < limbDarkCoeffs.capacity());
		// The model only narrows the range allowed by capacity, which is 4.
		switch (this.limbDarkModel) {
		case None:
			break;
		case Linear:
			isOK &= (idx < 1);
			break;
		case Quadratic:
			isOK &= (idx < 2);
			break;
		case Pow24:
			break;
		}
		return isOK;
	}
}
