/*
 * Places an object on a circular orbit of radius dist and gives its 3D position for an orbital
 * angle phi in radians. The circle lies in the xy-plane and is tilted about the y axis by a matrix
 * that SetInclination rebuilds, so every position uses the current inclination.
 */
package hda.mpia.astro.transit;

import com.jogamp.common.nio.Buffers;

import java.nio.FloatBuffer;

public class SpaceObject
{
	private double dist;
	private double radius;
	private double incl;
	private double rotMatrix[][];
	
	//---------------------------------------------------------------------------
	public SpaceObject()
	{
		this(0,1,0);
	}

	//---------------------------------------------------------------------------
	public SpaceObject(double dist, double radius, double incl)
	{
		this.dist = dist;
		this.radius = radius;
		this.incl = incl;
		this.rotMatrix = new double[3][3];
		// The matrix is allocated on the line above, before this call fills it.
		SetInclination(incl);
	}

	public double GetDist() 
	{
		return dist;
	}

	public void SetDist(double dist)
	{
		this.dist = dist;
	}

	public double GetRadius() 
	{
		return radius;
	}

	public void SetRadius(double radius)
	{
		this.radius = radius;
	}
	
	public double GetInclination()
	{
		return incl;
	}
	
	public void GetPosition(double phi, float pos[])
	{
		double x = dist*Math.cos(phi);
		double y = dist*Math.sin(phi);
		double z = 0;
		
		MVMultf(rotMatrix,x,y,z,pos);
	}
	
	public FloatBuffer GetPosition(double phi)
	{
		float pos[] = new float[3];
		GetPosition(phi,pos);
		// Returns a newly allocated direct float buffer that holds the three coordinates.
		return Buffers.newDirectFloatBuffer(pos);
	}
	
	public FloatBuffer GetPosition(double phi, double scale)
	{
		float pos[] = new float[3];
		GetPosition(phi,pos);
		for (int i=0; i<3; i++)
			pos[i] *= scale;
		return Buffers.newDirectFloatBuffer(pos);
	}
	
	public void SetInclination(double incl)
	{
		this.incl = incl;
		// Rotation about y by pi/2 minus incl. With incl = pi/2 the orbit stays in the xy-plane;
		// with incl = 0, cos gives 0 and sin gives 1, so (dist,0,0) maps to (0,0,-dist).
		rotMatrix[0][0] = Math.cos((Math.PI/2)-incl);
		rotMatrix[0][1] = 0;
		rotMatrix[0][2] = Math.sin((Math.PI/2)-incl);
		rotMatrix[1][0] = 0;
		rotMatrix[1][1] = 1;
		rotMatrix[1][2] = 0;
		rotMatrix[2][0] = -Math.sin((Math.PI/2)-incl);
		rotMatrix[2][1] = 0;
		rotMatrix[2][2] = Math.cos((Math.PI/2)-incl);
	}
	
	protected void MVMult(double D1[][],double v[])
	{
		// The input is copied first because v is overwritten with the result row by row.
		double u[] = { v[0], v[1], v[2] };
		
		// v = D1*u
		for (int y=0; y<3; y++)
		{
			v[y] = 0;
			for (int x=0; x<3; x++)
				v[y] += D1[y][x]*u[x];
		}
	}
	
	protected void MVMultf(double D1[][],double vx, double vy, double vz, float pos[])
	{
		pos[0] = (float) (D1[0][0]*vx + D1[0][1]*vy + D1[0][2]*vz);
		pos[1] = (float) (D1[1][0]*vx + D1[1][1]*vy + D1[1][2]*vz);
		pos[2] = (float) (D1[2][0]*vx + D1[2][1]*vy + D1[2][2]*vz);
	}
	
}
