package quaradex.java.hda;

/**
 * Physical constants in SI units with helpers for unit conversion and orbits. The helpers do no
 * checks, so negative, zero or NaN input passes straight through.
 */
public class Astro 
{
   public final static double  c             = 2.99792458e8;    //*< speed of light (m/s)
   public final static double  AU            = 1.495978707e11;  //*< astronomical unit (m)
   public final static double  pc            = 3.08567758147e16;//*< parsec (m)
   public final static double  G             = 6.67384e-11;     //*< newton's constant (m^3/(kg s^2))   

   public final static double  L_sun         = 3.8460e+26;      //*< L_sun luminosity of the sun (W)
   public final static double  M_sun         = 1.9891e+30;      //*< M_sun mass of the sun (kg)
   public final static double  R_sun         = 6.95508e+8;      //*< radius of the sun (m)
   public final static double  M_jup         = 1.8987e+27;      //*< M_jup mass of Jupiter (kg)
   public final static double  R_jup         = 7.1492e+7;       //*< R_jup radius of Jupiter
   public final static double  M_earth       = 5.9742e+24;      //*< M_earth mass of the earth (kg)
   public final static double  R_earth       = 6.378136e+6;     //*< radius of the earth (m)
   
   public final static double  g0            = 9.80665;         //*< earth's mean gravity
   
   public final static double  year_in_days  = 365.2425;        //*< mean number of days for a year
   public final static double  day_in_seconds = 86400.;         //*< number of seconds in a day
   
   /// Convert value from meters into AU.
   /// \param val  the value to be converted
   /// \return val in AU.
   public static double meter_to_au( double val )
   {
      // Example: 1.495978707e11 m gives 1.0.
      return val/AU; 
   }
   
   /// Convert value from meters into light seconds.
   /// \param val  the value to be converted
   /// \return val in light seconds.
   public static double meter_to_ls( double val )
   {
      // Example: one AU, 1.495978707e11 m, gives about 499.0 light seconds.
      return val/c; 
   }
 
   /// Convert value from meters into ly.
   /// \param val  the value to be converted
   /// \return val in light years.
   public static double meter_to_ly( double val )
   {
      // Derived from ly_to_meter so the two conversions stay exact inverses.
      double  ly = ly_to_meter(1.0);
      return val/ly; 
   }
   
   /// Convert value from meters to parsec.
   /// \param val  the value to be converted
   /// \return val in parsec.
   public static double meter_to_pc( double val )
   {
      return val/pc; 
   }
   
   
   /// Convert value from light seconds into meters.
   /// \param val  the value to be converted
   /// \return val in meters.
   public static double ls_to_meter( double val )
   {
      return val * c; 
   }

   /// Convert value from light year into meters.
   /// \param val  the value to be converted
   /// \return val in meters.
   public static double ly_to_meter( double val )
   {
      // 60*60*24 equals day_in_seconds. One light year is 2.99792458e8 * 86400 * 365.2425, about
      // 9.4605e15 m.
      return val * c*60*60*24*year_in_days; 
   }

   /// Compute orbital period for a two-body system.
   /// \param Ms  mass of the star
   /// \param Mp  mass of the planet (or test particle)
   /// \param a   semi-major axis
   /// \return P  orbital period
   public static double orbital_period( double Ms, double Mp, double a)
   {
      double pi = Math.PI;
      double a3 = Math.pow(a, 3.0);
      // Kepler's third law, P^2 = 4 pi^2 a^3 / (G (Ms+Mp)). With masses in kg and a in m the
      // result is in seconds. For a = AU, Ms = M_sun, Mp = M_earth it gives about 3.16e7 s,
      // roughly one year.
      double P2 = 4*pi*pi*(a3)/(G*(Ms+Mp));
      return Math.sqrt(P2);
   }
}
