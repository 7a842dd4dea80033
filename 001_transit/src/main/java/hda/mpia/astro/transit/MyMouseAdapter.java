/*
 * Turns drags on the GL canvas into orbit changes in the shared PlanetarySystem: the left button
 * moves the planet's azimuth and the right button its inclination, each followed by a GUI update
 * and a repaint. The press records the button and the position, and the release clears the button.
 */
package hda.mpia.astro.transit;

import com.jogamp.opengl.awt.GLCanvas;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

public class MyMouseAdapter extends MouseAdapter implements MouseMotionListener 
{
	private final double MOUSE_AZI_STEP_FAC  = 0.002;
	private final double MOUSE_INCL_STEP_FAC = 0.001;	
	private GLCanvas canvas = null;
	private JTransitMethod main = null;
	private PlanetarySystem pSys = null;
	
	//-----------------------------------------------
	// transformation stuff
	private int button = 0;
	private int[] mouseLastPos = new int[2];
	
	public MyMouseAdapter(GLCanvas canvas, JTransitMethod main)
	{
		this.canvas = canvas;
		this.main   = main;
		pSys = PlanetarySystem.getInstance();
	}
	
	@Override
	public void mouseDragged(MouseEvent e) 
	{
		int dx = e.getX() -mouseLastPos[0];
		int dy = e.getY() -mouseLastPos[1];
		
		int mod = e.getModifiers();		
						
		if (button == MouseEvent.BUTTON1)
		{
			double azi = pSys.GetPlanetAzimuth();
			// A 50-pixel drag adds 0.1 to the azimuth, or 0.01 when the modifier text is exactly
			// Shift with the left button.
			double dazi = dx*MOUSE_AZI_STEP_FAC;
			if ( MouseEvent.getMouseModifiersText(mod).compareTo("Shift+Button1")==0 )
				dazi *= 0.1;
			azi += dazi;
			pSys.SetPlanetAzimuth(azi);
			
			main.UpdatePlanetGUI();
			canvas.repaint();
		}
		else if (button == MouseEvent.BUTTON3)
		{
			double incl = pSys.GetPlanetInclination();
			// Subtracting makes an upward drag, which has a negative dy, raise the inclination by
			// 0.001 per pixel.
			incl -= dy * MOUSE_INCL_STEP_FAC;
			pSys.SetPlanetInclination(incl);
			
			main.UpdatePlanetGUI();
			canvas.repaint();
		}		
				
		// Storing the position after each event makes dx and dy the change since the last event,
		// not the total since the press.
		mouseLastPos[0] = e.getX();
		mouseLastPos[1] = e.getY();
		super.mouseDragged(e);
	}

	@Override
	public void mousePressed(MouseEvent e) 
	{
		this.button = e.getButton();
		mouseLastPos[0] = e.getX();
		mouseLastPos[1] = e.getY();
		super.mousePressed(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) 
	{
		this.button = 0;
		super.mouseReleased(e);
	}

}
