/*
 * JUnit tests that check TransitLightcurve geometry and timing functions, and PlanetarySystem flux
 * results, against fixed reference values within set tolerances. Each test sets the US locale
 * before printing. testFlux calls the three setters on the object from getInstance before it reads
 * CalcFmax and CalcFmin.
 */
package hda.mpia.astro.transit;

import java.util.Locale;

import org.junit.Assert;
import org.junit.Test;

import quaradex.java.hda.Astro;

public class LightcurveTests 
{
	@Test
	public void testMinIncl()
	{
		// The US locale makes printf use a decimal point in the output.
		Locale.setDefault(Locale.US);		
		double Rs = 7.650588000000001e8;
		double a  = 5.983914828e10;
		// min_incl returns radians, so the result is converted to degrees before it is compared.
		double mi = TransitLightcurve.min_incl(Rs,a);
		System.out.printf("MinIncl: %f\n", Math.toDegrees(mi));
		Assert.assertEquals(89.267439, Math.toDegrees(mi), 1e-6);
	}

	@Test
	public void testGrazing()
	{
		Locale.setDefault(Locale.US);		
		double Rs = Astro.R_sun;
		double Rp = 8.57904e7;
		double a  = 7.479893535e9;
		// grazing writes its two results into this two-element array rather than returning them.
		double[] angle = { 0, 0 };
		TransitLightcurve.grazing(Rp,Rs,a,angle);
		System.out.printf("Grazing: %f %f\n", Math.toDegrees(angle[0]) ,Math.toDegrees(angle[1]));
		Assert.assertEquals(84.004339, Math.toDegrees(angle[0]), 1e-6);
		Assert.assertEquals(85.324392, Math.toDegrees(angle[1]), 1e-6);
	}
	
	
	@Test
	public void testTotalTransitTime()
	{
		Locale.setDefault(Locale.US);		
		double Rs = Astro.R_sun;
		double Rp = Astro.R_jup;
		double a  = 7.7790892764e11;
		double i  = Math.toRadians(90);
		double Ms = Astro.M_sun;
		double Mp = Astro.M_jup;
		
		// P is in days here, and the printout shows it in years.
		double P = Astro.orbital_period(Ms,Mp,a) / Astro.day_in_seconds;
		System.out.printf("Orbital period P = %f y\n",P/Astro.year_in_days);
		
		System.out.printf("Transit times:\n\t t_T = %f d\n\t t_F = %f d\n",
				TransitLightcurve.t_T(Rp,Rs,a,P,i),
				TransitLightcurve.t_F(Rp,Rs,a,P,i));
		
		// This P is checked in days, to within 1e-3 days.
		Assert.assertEquals(4328.4846, P, 1e-3);
		// t_T and t_F are given P in days, so their results are in days, as the printout labels
		// them.
		Assert.assertEquals(1.3584782, TransitLightcurve.t_T(Rp,Rs,a,P,i), 1e-6);
		Assert.assertEquals(1.1052309, TransitLightcurve.t_F(Rp,Rs,a,P,i), 1e-6);
	}
	
	@Test
	public void testFlux()
	{
		Locale.setDefault(Locale.US);
		
		double Rs = 7.956611519999999e8;
		double Rp = 9.6085248e7;
		double a  = 7.0310999229e9;
		double i  = Math.toRadians(90);
		double LimbDark = 1.0;
		
		PlanetarySystem psys = PlanetarySystem.getInstance();

		psys.SetStarParams(Rs, LimbDark);
		psys.SetPlanetParams(a, Rp, i);
		psys.SetPlanetAlbedo(0.3);
		
		System.out.printf("Fmax: %f  Fmin: %f\n", psys.CalcFmax(), psys.CalcFmin());
		
		Assert.assertEquals(1.0029167, psys.CalcFmax(), 1e-7);
		Assert.assertEquals(0.9854167, psys.CalcFmin(), 1e-7);
		// With these radii, (Rp/Rs)² ≈ 0.12076² ≈ 0.014583, which matches 1 − 0.9854167.
		Assert.assertEquals(1.0 - psys.CalcFmin(), TransitLightcurve.delta_F(Rp, Rs), 1e-12);
	}

}
