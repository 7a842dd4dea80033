/*
 * Static helpers for printing float buffers, component differences, a floored modulo, an
 * OpenGL-style orthographic matrix in column-major order and a binary dump of flux images.
 */
package hda.mpia.astro.transit;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.FloatBuffer;

public class Utilities
{
	public static void PrintFBuffer(FloatBuffer fb, String format, PrintStream ps)
	{
		for (int i=0; i<fb.capacity(); i++) ps.printf(format, fb.get(i));
		ps.println();
	}

	public static void PrintFBuffer(FloatBuffer fb, String format)
	{
		PrintFBuffer(fb, format, System.out);
	}

	public static void PrintFBuffer(FloatBuffer fb)
	{
		PrintFBuffer(fb, "%f ", System.out);
	}

	/**
	 * Fills pos with p1 − p2 component by component; if the three lengths differ, it returns false
	 * and leaves pos untouched.
	 */
	public static boolean CalcRelPos(FloatBuffer p1, FloatBuffer p2, float[] pos)
	{
		if (p1.capacity() != p2.capacity() || p1.capacity() != pos.length)	return false;
		for (int i = 0; i < p1.capacity(); i++) pos[i] = p1.get(i) - p2.get(i);
		return true;
	}

	/**
	 * The result takes the sign of m: fmod(-1, 360) gives 359, whereas Java's % gives -1.
	 */
	public static double fmod(double x, double m)
	{
		return x - Math.floor(x/m)*m;
	}

	/**
	 * Prints four consecutive entries per row, so for a column-major matrix each printed row is
	 * one column.
	 */
	public static void PrintProjMX(FloatBuffer matrix)
	{
		if (matrix.capacity() < 16) return;
		for (int y = 0; y < 4; y++)
		{
			for (int x = 0; x < 4; x++)
			{
				  int num = y * 4 + x;
				  float val = matrix.get(num);
				  System.out.printf("%8.4f ", val);
			}
			System.out.println();
		}
	}

	/**
	 * Writes width and height as big-endian ints, then every float of the backing array regardless
	 * of position. This requires an array-backed buffer. I/O errors are only printed.
	 */
	public static void WriteFluxTex(String filename, FloatBuffer buf,
											 int width, int height)
	{
		System.out.printf("Write flux file: %s\n", filename);
		try (FileOutputStream fos = new FileOutputStream(filename);
			 DataOutputStream dos = new DataOutputStream(fos))
		{
			dos.writeInt(width);
			dos.writeInt(height);
			for (float f : buf.array()) dos.writeFloat(f);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same layout as glOrtho, with the translation in entries 12 to 14: l = -1.2, r = 1.2 gives
	 * 2/2.4 ≈ 0.833 in entry 0.
	 */
	public static void SetOrthoMatrix(float l, float r, float b, float t, float n, float f, FloatBuffer matrix)
	{
		float[] om = {2.0f / (r - l),   0.0f,               0.0f,                0.0f,
				      0.0f,                 2.0f / (t - b), 0.0f,                0.0f,
				      0.0f,                 0.0f,               -2.0f / (f - n),     0.0f,
				      -(r + l) / (r - l),   -(t + b) / (t - b), -(f + n) / (f - n),  1.0f};

		for (int i = 0; i < 16; i++) matrix.put(i, om[i]);
	}
}
