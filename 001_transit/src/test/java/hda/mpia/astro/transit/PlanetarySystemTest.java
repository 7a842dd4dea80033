/*
 * Checks PlanetarySystem on its own: where the planet lies for a given azimuth and inclination,
 * when a transit is reported, and which limb-darkening coefficients each model shows. Before each
 * test the shared instance is reset to a star of radius Rs and flux 1 with a planet of 0.1 Rs at
 * 10 Rs seen edge-on, since other tests may have changed it.
 */
package hda.mpia.astro.transit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import hda.mpia.astro.transit.PlanetarySystem.LimbDarkModel;

public class PlanetarySystemTest
{
	private final PlanetarySystem pSys = PlanetarySystem.getInstance();
	private final double Rs = 7.0e8;
	private final double d = 10 * Rs;

	@Before
	public void setSystem()
	{
		pSys.SetStarParams(Rs, 1.0);
		pSys.SetPlanetParams(d, 0.1 * Rs, Math.toRadians(90));
	}

	@Test
	public void testPositionsFollowAzimuthAndInclination()
	{
		float[] rel = new float[3];
		// edge-on: the orbit lies in the x-y plane
		assertArrayEquals(new float[] { 10, 0, 0 }, array(pSys.GetPlanetPosition(0, 1 / Rs)), 1e-5f);
		assertArrayEquals(new float[] { 0, 10, 0 }, array(pSys.GetPlanetPosition(Math.PI / 2, 1 / Rs)), 1e-5f);
		pSys.GetRelPosition(Math.PI / 2, 1 / Rs, rel);
		// At the same azimuth the relative position is the negative of the planet's position.
		assertArrayEquals(new float[] { 0, -10, 0 }, rel, 1e-5f);
		// face-on: the orbit turns into the y-z plane
		pSys.SetPlanetInclination(0);
		assertArrayEquals(new float[] { 0, 0, -10 }, array(pSys.GetPlanetPosition(0, 1 / Rs)), 1e-5f);
		// Face-on, the projected distance stays at d for any azimuth, here checked at 0 and, in
		// star radii, at π/3.
		assertEquals(d, pSys.CalcProjDist(0), 1e-3 * d);
		assertEquals(10, pSys.CalcProjDist(Math.PI / 3, 1 / Rs), 1e-4);
	}

	@Test
	public void testTransitNeedsOverlapInProjection()
	{
		assertEquals(0, pSys.CalcProjDist(0), 1e-6 * Rs);
		assertTrue(pSys.IsTransit(0));
		// the far side overlaps in projection too
		assertTrue(pSys.IsTransit(Math.PI));
		assertFalse(pSys.IsTransit(Math.PI / 2));
		// impact parameter 1.05 Rs: inside Rs + Rp, and 1.15 Rs: outside
		pSys.SetPlanetInclination(Math.acos(1.05 / 10));
		assertTrue(pSys.IsTransit(0));
		pSys.SetPlanetInclination(Math.acos(1.15 / 10));
		assertFalse(pSys.IsTransit(0));
		assertFalse(pSys.IsTransit(Math.PI));
	}

	@Test
	public void testLimbDarkCoefficientsByModel()
	{
		// Slots 0..3 get 0.1..0.4; the 9.0 for index 4 must never appear.
		for (int i = 0; i < 4; i++)
			pSys.SetLimbDarkCoeff(i, 0.1 * (i + 1));
		pSys.SetLimbDarkCoeff(4, 9.0);

		// By model ordinal, how many coefficients GetLimbDarkCoeff returns; indices past that, and
		// -1 and 4, read 0.
		int[] visible = { 4, 1, 2, 4 };
		for (LimbDarkModel m : LimbDarkModel.values())
		{
			pSys.SetLimbDarkModel(m);
			for (int i = -1; i <= 4; i++)
			{
				double expected = (i >= 0 && i < visible[m.ordinal()]) ? 0.1 * (i + 1) : 0.0;
				assertEquals(m + " " + i, expected, pSys.GetLimbDarkCoeff(i), 1e-12);
			}
		}

		// The shortcut setters switch the model as well as storing the coefficients.
		pSys.SetLimbDarkLinear(0.6);
		assertEquals(LimbDarkModel.Linear, pSys.GetLimbDarkModel());
		assertEquals(0.6, pSys.GetLimbDarkCoeff(0), 0);
		pSys.SetLimbDarkQuadratic(0.3, 0.25);
		assertEquals(LimbDarkModel.Quadratic, pSys.GetLimbDarkModel());
		assertEquals(0.25, pSys.GetLimbDarkCoeff(1), 0);
	}

	private static float[] array(java.nio.FloatBuffer fb)
	{
		float[] a = new float[fb.capacity()];
		// Absolute read from index 0, so the buffer's position does not matter.
		fb.get(0, a);
		return a;
	}
}
