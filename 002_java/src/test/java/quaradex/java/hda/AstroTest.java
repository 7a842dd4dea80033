package quaradex.java.hda;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AstroTest 
{
   @Test
   public void testUnitConversions()
   {
      assertEquals( 1.0, Astro.meter_to_au( 1.495978707e11 ), 1e-15 );
      // light needs about 499.005 s for one AU
      assertEquals( 499.00478, Astro.meter_to_ls( Astro.AU ), 1e-5 );
      assertEquals( 2.99792458e8 * 3.0, Astro.ls_to_meter( 3.0 ), 1e-6 );
      // one light year, c * 365.2425 d; a parsec is 3.2616 of them
      assertEquals( 9.460536207e15, Astro.ly_to_meter( 1.0 ), 1e6 );
      assertEquals( 3.2616308, Astro.meter_to_ly( Astro.pc ), 1e-7 );
      assertEquals( 2.0, Astro.meter_to_pc( 2.0 * 3.08567758147e16 ), 1e-15 );
   }

   @Test
   public void testOrbitalPeriod()
   {
      // the Earth: one year within 0.1%
      double P = Astro.orbital_period( Astro.M_sun, Astro.M_earth, Astro.AU ) / Astro.day_in_seconds;
      assertEquals( Astro.year_in_days, P, 0.365 );
      // Kepler's third law: four times the distance, eight times the period
      double P4 = Astro.orbital_period( Astro.M_sun, Astro.M_earth, 4.0 * Astro.AU ) / Astro.day_in_seconds;
      assertEquals( 8.0 * P, P4, 1e-9 * P4 );
   }
}
