package hda.mpia.astro.transit;

/**
 * Formulae for different transiting cases.
 */
public class TransitLightcurve
{
	/**
	 * Transit depth $\Delta F$ for flat-bottom model.
	 * @param Rp Radius of planet.
	 * @param Rs Radius of star.
	 * @return Transit depth $\Delta F$.
	 */
	public static double delta_F(double Rp, double Rs)
	{
		return Math.pow(Rp / Rs, 2.0);
	}

	/**
	 * Total duration of transit $t_T$ for flat-bottom model.
	 * @param Rp Radius of planet.
	 * @param Rs Radius of star.
	 * @param a  Semimajor axis of planetary orbit.
	 * @param P  Orbital period
	 * @param i  Inclination of orbit.
	 * @return Total duration of transit $t_T$ for flat-bottom model.
	 */
	public static double t_T(double Rp, double Rs, double a, double P, double i)
	{
		// All angles are in radians. f3 is sin^2(i). If the orbit misses the stellar disk, the
		// radicand is negative and the result is NaN.
		double ci = Math.cos(i);
		double f1 = 1.0 + Rp/Rs;
		double f2 = a/Rs*ci;
		double f3 = 1.0 - ci*ci;
		double lhs = Rs/a * Math.sqrt((f1*f1 - f2*f2)/f3);
		return P/Math.PI * Math.asin(lhs);
	}

	/**
	 * Duration of flat part of transit $t_F$ for flat-bottom model.
	 * @param Rp Radius of planet.
	 * @param Rs Radius of star.
	 * @param a  Semimajor axis of planetary orbit.
	 * @param P  Orbital period
	 * @param i  Inclination of orbit.
	 * @return Duration of flat part of transit $t_F$ for flat-bottom model.
	 */
	public static double t_F(double Rp, double Rs, double a, double P, double i)
	{
		double ci = Math.cos(i);
		// If the planet is never fully inside the disk (grazing), fm^2 < fa^2 and the result is
		// NaN.
		double fm = 1.0 - Rp/Rs;
		double fp = 1.0 + Rp/Rs;
		double fa = a/Rs*ci;
		double lhs = Math.sqrt(fm*fm - fa*fa)/Math.sqrt(fp*fp - fa*fa);
		double stT = Math.sin(t_T(Rp, Rs, a, P, i)*Math.PI/P);
		return P/Math.PI * Math.asin(lhs*stT);
	}

	/**
	 * Minimum inclination for a transiting object
	 * orbiting a star with radius $R_s$ at distance $a$.
	 * @param Rs Radius of star.
	 * @param a  Distance between star and planet.
	 * @return Minimum inclination.
	 */
	public static double min_incl(double Rs, double a)
	{
		// NaN when a < Rs.
		return Math.acos(Rs/a);
	}

	/**
	 * Grazing transit angles.
	 * @param Rp Radius of planet.
	 * @param Rs Radius of star.
	 * @param a  Distance between star and planet.
	 * @param angle Grazing angles.
	 */
	public static void grazing(double Rp, double Rs, double a, double[] angle)
	{
		if (angle.length < 2) return;
		// angle[0] is the smallest inclination with any overlap; angle[1] is the smallest with the
		// planet fully inside the disk, and it is the larger of the two. An array shorter than 2
		// is left untouched.
		angle[0] = Math.acos((Rs+Rp)/a);
		angle[1] = Math.acos((Rs-Rp)/a);
	}
}
